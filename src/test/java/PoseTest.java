/*
 * Checks pose compounding and inversion on one worked example, and that compounded headings wrap
 * into ±π.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PoseTest {
	private static void assertPose(double x, double y, double theta, Pose p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
		assertEquals(theta, p.getTheta(), 1e-9);
	}

	@Test
	void compoundAndInverseOfTheMainExample() {
		Pose p1 = new Pose(1, 2, Math.PI / 2);
		Pose p2 = new Pose(2, 3, 0);
		// Rotating (2, 3) by π/2 gives (-3, 2), and adding (1, 2) gives (-2, 4), with heading π/2.
		assertPose(-2, 4, Math.PI / 2, p1.compound(p2));
		// Compounding p1 with its inverse must give the identity pose.
		assertPose(-2, 1, -Math.PI / 2, p1.invCompound());
		assertPose(0, 0, 0, p1.compound(p1.invCompound()));
		String out = Capture.stdout(() -> Pose.main(new String[0]));
		assertTrue(out.contains("p1+p2: x=-2.0 y=4.0 theta=1.5707963267948966"), out);
	}

	@Test
	void compoundWrapsThetaIntoPlusMinusPi() {
		// π + π/2 = 3π/2 wraps to -π/2, and -π - π/2 wraps to π/2.
		assertPose(0, 0, -Math.PI / 2, new Pose(0, 0, Math.PI).compound(new Pose(0, 0, Math.PI / 2)));
		assertPose(0, 0, Math.PI / 2, new Pose(0, 0, -Math.PI).compound(new Pose(0, 0, -Math.PI / 2)));
	}
}
