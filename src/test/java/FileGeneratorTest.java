/*
 * Runs the log generator end to end on small map and trajectory files in a temporary directory,
 * with sensor noise zeroed so that measurements are exact. Each test reads the log back and checks
 * its field layout, the flags that hide the true pose or landmark ids, and which settings change a
 * turn on the spot. Malformed inputs must be refused without creating a log. A missing map must be
 * reported with the settings file name, and as a separate program it must exit with status 1.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileGeneratorTest {
	@TempDir
	Path dir;

	private Path out() {
		return dir.resolve("log.txt");
	}

	/** Writes the map, trajectory and settings files and reads the settings as main does. */
	private ExperimentSettings settings(String map, String traj, String extra) throws Exception {
		Files.writeString(dir.resolve("map.txt"), map);
		Files.writeString(dir.resolve("traj.txt"), traj);
		Path file = dir.resolve("settings.txt");
		// The extra text comes last, so a test can override an earlier keyword, as the missing-map
		// test does with MAPFILENAME.
		Files.writeString(file, "MAPFILENAME " + dir.resolve("map.txt") + "\nTRAJFILENAME " + dir.resolve("traj.txt")
				+ "\nSENSOR_NOISESTD_BEARING 0\nSENSOR_NOISESTD_RANGE 0\n" + extra);
		ExperimentSettings s = new ExperimentSettings();
		assertTrue(s.readFromFile(file.toString()));
		return s;
	}

	private List<String> run(String traj, String extra) throws Exception {
		// Landmark 1 sits at (3, 0) and landmark 2 at (0, 3), so from the origin both are at range
		// 3, at bearings 0 and π/2.
		ExperimentSettings s = settings("1 3 0\n2 0 3\n", traj, extra);
		assertTrue(new FileGenerator().generateFile(s, out().toString()));
		return Files.readAllLines(out());
	}

	@Test
	void generateFileWritesOneLinePerStep() throws Exception {
		// The trajectory includes a comment line and a blank line, which must be skipped.
		List<String> lines = run("# stand, jump, turn, go\n0 2\n\n3 1 0 0\n2 0.5 0.05\n1 2 0.5 0.2\n", "");
		// Fields are time, three odometry pose values, two encoder counts, the true pose, the
		// measurement count, then id, bearing and range per landmark.
		assertEquals("0.0 0.0 0.0 0.0 0 0 0.0 0.0 0.0 2 1 0.0 3.0 2 " + Math.PI / 2 + " 3.0", lines.get(0));
		// The third line is at 0.4 s, two 0.2 s steps, and everything after its time equals the
		// first line, so standing changes only the clock.
		assertEquals(0.4, Double.parseDouble(lines.get(2).split(" ")[0]), 1e-9);
		assertEquals(lines.get(0).substring(3), lines.get(2).substring(lines.get(2).indexOf(' ')));
		// The jump moves the true pose alone, within the same time step.
		assertTrue(lines.get(3).startsWith(lines.get(2).split(" ")[0] + " 0.0 0.0 0.0 0 0 1.0 0.0 0.0 2 1 0.0 2.0 2 "),
				lines.get(3));
		for (String line : lines) {
			String[] f = line.split(" ");
			// Every line has ten fixed fields plus three per measurement, whatever the count.
			assertEquals(10 + 3 * Integer.parseInt(f[9]), f.length, line);
		}
		String[] last = lines.get(lines.size() - 1).split(" ");
		assertTrue(Long.parseLong(last[4]) > 0 && Long.parseLong(last[5]) > 0);
		// After the final segment both encoders have counted forward and the true position lies
		// within 0.3 m of (2, 0.5).
		assertEquals(0, Math.hypot(2 - Double.parseDouble(last[6]), 0.5 - Double.parseDouble(last[7])), 0.3);
	}

	@Test
	void hiddenTruePoseAndUnknownAssociations() throws Exception {
		List<String> lines = run("0 1\n", "OUTPUT_TRUEPOSE 0\nKNOWN_ASSOCIATIONS 0\n");
		assertEquals(2, lines.size());
		// With the true pose hidden, its fields are written as integer zeros, and with unknown
		// associations each id becomes -1.
		assertTrue(lines.get(1).endsWith(" 0 0 0 2 -1 0.0 3.0 -1 " + Math.PI / 2 + " 3.0"), lines.get(1));
	}

	@Test
	void rotationAccelerationNoiseComesFromItsOwnSetting() throws Exception {
		// A turn on the spot, whose log under default settings is the baseline for the other two
		// runs.
		String turn = "2 1.0 0.01\n";
		List<String> quiet = run(turn, "");
		// Translational noise has nothing to act on while turning on the spot.
		assertEquals(quiet, run(turn, "ROBOT_ACC_NOISESTD_MULT_V 0.5\n"));
		// A lower rotational gain makes the same turn take longer.
		assertTrue(run(turn, "CTRL_GAIN_ROT 0.2\n").size() > quiet.size());
	}

	@Test
	void aBadMapOrTrajectoryRefusesTheRunAndWritesNoLog() throws Exception {
		// Each pair is a map and a trajectory, one of which holds a non-numeric token or a line
		// the generator refuses.
		String[][] cases = { { "1 3 0\n2 x 3\n", "0 1\n" }, { "1 3 0\n", "1 2\n" }, { "1 3 0\n", "0 1\nx 1\n" },
				{ "a 3 0\n", "0 1\n" } };
		for (String[] c : cases) {
			ExperimentSettings s = settings(c[0], c[1], "");
			assertFalse(new FileGenerator().generateFile(s, out().toString()));
			// No log may be left behind; the message names the failing case.
			assertFalse(Files.exists(out()), c[0] + c[1]);
		}
	}

	@Test
	void aMissingMapIsReportedWithTheSettingsFileName() throws Exception {
		// The map written here is empty, and the later MAPFILENAME line points at a file that does
		// not exist.
		ExperimentSettings s = settings("", "0 1\n", "MAPFILENAME " + dir.resolve("nomap.txt") + "\n");
		String err = Capture.stderr(() -> assertFalse(new FileGenerator().generateFile(s, out().toString())));
		// The text is matched exactly, double space included.
		assertTrue(err.contains("specified in setting  file " + dir.resolve("settings.txt")), err);
		assertFalse(Files.exists(out()));
		// Run as a program, the failure gives exit status 1.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "FileGenerator", "-c", dir.resolve("settings.txt").toString())
				.redirectErrorStream(true).start();
		// Error output is merged into standard output and read completely before waiting, so the
		// child cannot block on a full pipe.
		String printed = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor(), printed);
	}
}
