/*
 * Checks landmark loading and measurement. The demo should print six landmarks and measure them
 * from (1, 9) with occlusion. A sensor should see a landmark only within its field of view and
 * range and when no nearer landmark hides it. The tests also cover unknown ids, ranges cut at the
 * landmark edge, and refusal of maps with a bad line or no landmarks.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldModelTest {
	@TempDir
	Path dir;

	@Test
	void mainMeasuresTheShippedMapWithOcclusion() {
		String out = Capture.stdout(() -> WorldModel.main(new String[0]));
		StringBuilder ids = new StringBuilder();
		for (String line : out.split("\n")) {
			// Three-token lines not starting with "id=" are taken as measurements whose first
			// token is the landmark id.
			if (line.split(" ").length == 3 && !line.startsWith("id="))
				ids.append(line.split(" ")[0]);
		}
		assertEquals(6, out.split("id=", -1).length - 1, out);
		// From (1, 9) landmark 4 at (1, 5) hides landmark 5 at (1, 1).
		assertEquals("12346", ids.toString(), out);
	}

	/**
	 * Landmarks 7 (10, 0), 1 (5, 0), 5 (4, -2), 6 (8, -4), 2 (0, 5) and 3 (20, 1) are measured
	 * from the origin facing +x, with a ±π/4 field of view, 10 m range and no noise.
	 */
	private WorldModel.Measurement[] measure(WorldModel world) throws Exception {
		Path map = dir.resolve("map.txt");
		Files.writeString(map, "# id x y\n7 10 0\n1 5 0\n\n5 4 -2\n6 8 -4\n2 0 5\n3 20  1\n");
		assertTrue(world.readLandmarksFromFile(map.toString()));
		SensorModel sensor = new SensorModel();
		sensor.setSensorNoise(0, 0);
		sensor.m_AngFOV = Math.PI / 2;
		sensor.m_MaxRange = 10;
		return world.getMeasurements(new Pose(0, 0, 0), sensor);
	}

	@Test
	void fieldOfViewRangeAndOcclusionDecideWhatIsSeen() throws Exception {
		WorldModel.Measurement[] m = measure(new WorldModel());
		// Only 1 and 5 are seen: 7 lies behind 1 and 6 behind 5 on the same bearings, 2 is at
		// bearing π/2 outside the view, and 3 is 20 m away.
		assertEquals(2, m.length);
		assertEquals(1, m[0].m_Id);
		assertEquals(0.0, m[0].m_Bearing, 1e-12);
		assertEquals(5.0, m[0].m_Range, 1e-12);
		assertEquals(5, m[1].m_Id);
		assertEquals(Math.atan2(-2, 4), m[1].m_Bearing, 1e-12);
		// Discs at (5, 0) and (10, 0.2) lie 0.02 rad apart, more than the sum of their half-widths.
		Files.writeString(dir.resolve("apart.txt"), "1 5 0\n2 10 0.2\n");
		WorldModel world = new WorldModel();
		assertTrue(world.readLandmarksFromFile(dir.resolve("apart.txt").toString()));
		// The same check uses the overload taking x, y and theta and a default sensor.
		assertEquals(2, world.getMeasurements(0, 0, 0, new SensorModel()).length);
	}

	@Test
	void unknownAssociationsAndRangeToTheLandmarkEdge() throws Exception {
		WorldModel world = new WorldModel();
		world.setUseKnownAssosiations(false);
		world.setLandmarkDiameter(0.2);
		world.setReduceRangeByLandmarkRadius(true);
		WorldModel.Measurement[] m = measure(world);
		assertEquals(-1, m[0].m_Id);
		// With a 0.2 diameter, landmark 1 at 5 m is measured to its edge, 5 - 0.1 = 4.9.
		assertEquals(4.9, m[0].m_Range, 1e-12);
	}

	@Test
	void aMapWithABadLineOrNoLandmarksIsRefused() throws Exception {
		WorldModel world = new WorldModel();
		Files.writeString(dir.resolve("bad.txt"), "1 2 3\n2 4 x\n");
		assertFalse(world.readLandmarksFromFile(dir.resolve("bad.txt").toString()));
		Files.writeString(dir.resolve("empty.txt"), "# nothing\n\n");
		assertFalse(world.readLandmarksFromFile(dir.resolve("empty.txt").toString()));
		// With no map read successfully, getMeasurements returns null instead of an empty array.
		assertNull(world.getMeasurements(0, 0, 0, new SensorModel()));
	}
}
