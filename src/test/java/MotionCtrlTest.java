/*
 * Checks the motion controller in two ways. Its demo run should start at rest at the origin and
 * end within 0.7 m of (5, 0). A turn from 3.0 to -3.0 rad should cross ±π instead of sweeping
 * through zero.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MotionCtrlTest {
	@Test
	void mainDrivesTheRobotToTheGoal() {
		String[] lines = Capture.stdout(() -> MotionCtrl.main(new String[0])).split("\n");
		assertEquals("0.0 0.0 0.0 0.0 0 0 0.0 0.0 0.0", lines[0].trim());
		String[] last = lines[lines.length - 1].trim().split(" ");
		assertEquals(9, last.length);
		double dist = Math.hypot(5.0 - Double.parseDouble(last[6]), Double.parseDouble(last[7]));
		assertTrue(dist < 0.7, lines[lines.length - 1]);
	}

	@Test
	void turnToTakesTheShortWayAcrossPi() {
		DiffDriveRobotModel robot = new DiffDriveRobotModel();
		robot.resetTruePose(new Pose(0, 0, 3.0));
		MotionCtrl ctrl = new MotionCtrl(robot);
		int steps = 0;
		// ctrlTurnTo returns true when done; each intermediate heading must stay at or beyond
		// ±3.0, since the short way is about 0.28 rad and the long way 6 rad.
		while (!ctrl.ctrlTurnTo(-3.0, 0.01, false)) {
			assertTrue(++steps < 100);
			double theta = robot.getTruePose().getTheta();
			assertTrue(theta >= 3.0 || theta <= -3.0, "turned the long way: " + theta);
		}
		assertEquals(-3.0, robot.getTruePose().getTheta(), 0.01);
		// Turning in place must leave x exactly zero.
		assertEquals(0.0, robot.getTruePose().getX(), 1e-12);
	}
}
