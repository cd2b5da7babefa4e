/*
 * Exercises the settings reader on files written to a temporary directory. A file is applied over
 * the built-in defaults, skipping comments and blank lines. Flag keywords are checked against
 * their own rules. A second file read into the same object changes only the keywords it names.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExperimentSettingsTest {
	@TempDir
	Path dir;

	/**
	 * Returns the path as a string because readFromFile takes a file name.
	 */
	private String write(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		return file.toString();
	}

	@Test
	void mainPrintsTheFileOnTopOfTheDefaults() throws Exception {
		// Leading spaces before a keyword are accepted, and a filename containing a space is cut
		// at its first token, so the map comes back as "my".
		String file = write("s.txt", "# comment\n\n  MAPFILENAME  my map.txt\nINITIAL_ROBOTPOSE 1 2 0.5\nSENSOR_MAX_RANGE 7\n");
		String out = Capture.stdout(() -> ExperimentSettings.main(new String[] { "-f", file }));
		assertTrue(out.contains("m_MapFilename=\"my\""), out);
		assertTrue(out.contains("m_InitRobotPoseW: x=1.0 y=2.0 theta=0.5"), out);
		assertTrue(out.contains("m_SensorMaxRange=7.0m"), out);
		// Keywords absent from the file keep their defaults, here the trajectory file and the true
		// wheel base.
		assertTrue(out.contains("m_TrajFilename=\"traj1.txt\""), out);
		assertTrue(out.contains("m_WheelBase_True=0.35m"), out);
	}

	@Test
	void flagKeywordsFollowTheirOwnRules() throws Exception {
		ExperimentSettings s = new ExperimentSettings();
		// The flags do not share one rule: a bare KNOWN_ASSOCIATIONS clears it, while a bare
		// REDUCE_RANGE_MEAS_BY_LANDMARK_RADIUS after a 1 leaves it set; a value of 2 sets the
		// wheel-speed flag, and a following non-number leaves it unchanged.
		assertTrue(s.readFromFile(write("a.txt", "KNOWN_ASSOCIATIONS\nOUTPUT_TRUEPOSE 0\n"
				+ "USE_TRUE_WHEEL_PARAMS_FOR_WHEEL_SPEEDS 2\nUSE_TRUE_WHEEL_PARAMS_FOR_WHEEL_SPEEDS x\n"
				+ "REDUCE_RANGE_MEAS_BY_LANDMARK_RADIUS 1\nREDUCE_RANGE_MEAS_BY_LANDMARK_RADIUS\n")));
		assertFalse(s.m_KnownAssociations); // missing value turns it off
		assertFalse(s.m_OutputTruePose);
		assertTrue(s.m_UseTrueWheelParamsForWheelSpeeds); // bad value keeps the last one
		assertTrue(s.m_ReduceRangeByLandmarkRadius);
	}

	@Test
	void aSecondFileChangesOnlyItsOwnKeywords() throws Exception {
		ExperimentSettings s = new ExperimentSettings();
		assertTrue(s.readFromFile(write("c.txt", "WHEEL_RADIUS_R_TRUE 0.2\nOUTFILENAME first.txt\nCTRL_GAIN_ROT 3\n")));
		// CTRL_GAIN_ROT with two values takes the first and ignores the second.
		assertTrue(s.readFromFile(write("e.txt", "OUTFILENAME second.txt\nCTRL_GAIN_ROT 1 2\n")));
		assertEquals("second.txt", s.m_OutFilename);
		assertEquals(1.0, s.m_CtrlGainRot);
		assertEquals(0.2, s.m_WheelRadR_True);
		assertEquals(0.1, s.m_WheelRadR_Model); // the model radius does not follow the true one
		// A nonexistent path gives false instead of an exception.
		assertFalse(s.readFromFile(dir.resolve("missing.txt").toString()));
	}
}
