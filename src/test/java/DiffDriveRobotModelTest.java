/*
 * Checks the differential-drive robot model through its printed demo run and its step method,
 * which advances 0.2 s per call. The printed run should show the true pose curving left while
 * odometry stays on a straight line. Speed and acceleration limits should bound each step, and
 * encoder counts should follow wheel turns. A robot told to stop should stay exactly still even
 * with acceleration noise switched on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DiffDriveRobotModelTest {
	@Test
	void mainShowsTrueCurveAgainstStraightOdometry() {
		String[] lines = Capture.stdout(() -> DiffDriveRobotModel.main(new String[0])).split("\n");
		// The demo prints exactly 100 lines; fields 1 to 5 of the last line are true y, true
		// theta, then odometry x, y and theta.
		assertEquals(100, lines.length);
		String[] last = lines[99].trim().split(" ");
		assertTrue(Double.parseDouble(last[1]) > 1.0, lines[99]); // true y: curved left
		assertTrue(Double.parseDouble(last[2]) > 0.2, lines[99]); // true theta
		assertTrue(Double.parseDouble(last[3]) > 9.0, lines[99]); // odometry x
		assertEquals("0.0 0.0", last[4] + " " + last[5]); // odometry y and theta
	}

	@Test
	void limitsBoundTheMotionAndEncodersCountWheelTurns() {
		DiffDriveRobotModel robot = new DiffDriveRobotModel();
		robot.setRefSpeedsAndUpdate(1.0, 0);
		// 0.5 m/s/s for 0.2 s covers at most 0.5 * 0.5 * 0.2^2 = 0.01 m.
		assertTrue(robot.getTruePose().getX() <= 0.01 + 1e-12);
		for (int i = 0; i < 50; i++)
			robot.setRefSpeedsAndUpdate(5.0, 0);
		double x = robot.getTruePose().getX();
		robot.setRefSpeedsAndUpdate(5.0, 0);
		assertEquals(1.0 * 0.2, robot.getTruePose().getX() - x, 1e-9); // capped at 1 m/s
		x = robot.getTruePose().getX();
		// Expected ticks are the distance over the wheel circumference 2π·0.1 m times 2048 per
		// turn, e.g. 1 m gives 3259; the odometry x may differ by one tick's distance.
		long ticks = (long) (x / (2 * Math.PI * 0.1) * 2048);
		assertEquals(ticks, robot.getOdometry().m_EncR, 1);
		assertEquals(ticks, robot.getOdometry().m_EncL, 1);
		assertEquals(x, robot.getOdometry().m_Pose.getX(), 2 * Math.PI * 0.1 / 2048);
	}

	@Test
	void aStoppedRobotStaysExactlyStillDespiteNoise() {
		DiffDriveRobotModel robot = new DiffDriveRobotModel();
		robot.setAccelerationNoise(1, 1, 1, 1);
		for (int i = 0; i < 10; i++)
			robot.setRefSpeedsAndUpdate(0, 0);
		// Ten steps of 0.2 s move the clock to 2.0 s; the string comparison demands exact zeros,
		// not merely small values.
		assertEquals(2.0, robot.getTime(), 1e-9);
		assertEquals("0.0 0.0 0.0", robot.getTruePose().getX() + " " + robot.getTruePose().getY() + " "
				+ robot.getTruePose().getTheta());
		assertEquals(0, robot.getOdometry().m_EncR);
	}
}
