/*
 * A simple proportional controller for differential drive robots.
 *
 */
public class MotionCtrl {
	private DiffDriveRobotModel m_Robot;
	private double m_MaxV = 0.5; // maximum forwards / backwards speed
	private double m_MaxW = 0.5; // maximum rotational speed
	/**
	 * The default of 20 degrees is about 0.349 rad. It serves as the standard deviation of the
	 * gaussian speed reduction in ctrlGotoXY.
	 */
	private double m_SpeedRedAngFactor = 20.0 * Math.PI / 180.0; // the angle
																 // in
																 // radians
																 // where the
																 // translational
																 // speed is
																 // almost
																 // zero

	private double m_GainRotPerAngErr;
	private double m_GainTransPerDistErr;

	/**
	 *Constructor for the motionCtrl object
	 *
	 *@param  robot  The robot model
	 */
	public MotionCtrl(DiffDriveRobotModel robot) {
		m_GainRotPerAngErr = 1.0;
		m_GainTransPerDistErr = 1.0;
		m_Robot = robot;

	}
	/**
	 *Sets the maximum allowed translational and rotational speeds that are used
	 *(imposed) by the controller
	 *
	 *@param  maxV  The new maximum translational speed in meters per second
	 *@param  maxW  The new maximum rotation speed in radians per second
	 */
	public void setMaxSpeeds(double maxV, double maxW)
	{
		m_MaxV = maxV;
		m_MaxW = maxW;
	}

	public void setCtrlGainTrans(double k) {
		m_GainTransPerDistErr = k;
	}

	public void setCtrlGainRot(double k) {
		m_GainRotPerAngErr = k;
	}

	public void setSpeedReductionAngleFactor(double factor)
	{
		m_SpeedRedAngFactor = factor;
	}

	/**
	 * Drives the robot towards goalX, goalY while turning it to face that point.
	 *
	 *@param  goalX        the goal position X in meters
	 *@param  goalY        the goal position Y in meters
	 *@param  tol          the tolerance of the goal
	 *@param  useOdometry  if true the odometry pose is used, otherwise the true pose
	 *@return              true if target has been achieved within the +/-tol
	 */

	public boolean ctrlGotoXY(double goalX, double goalY, double tol,boolean useOdometry) {

		double distErr;
		double angErr;

		if (m_Robot == null) {
			System.err.println("MotionCtrl: robot is null!!!\n");
			return false;
		}

		if (useOdometry)  {

			DiffDriveRobotModel.Odometry odom = m_Robot.getOdometry();
			// The heading error is the bearing to the goal minus the current heading, wrapped to
			// (-pi, pi] so the robot always turns the short way.
			distErr = Math.hypot(goalY - odom.m_Pose.getY(), goalX - odom.m_Pose.getX() );
			angErr = angleDiffRad(Math.atan2(goalY - odom.m_Pose.getY(), goalX - odom.m_Pose.getX()),odom.m_Pose.getTheta());
		}
		else {
			Pose truePose = m_Robot.getTruePose();
			distErr = Math.hypot(goalY - truePose.getY(),
					goalX - truePose.getX() );
			angErr = angleDiffRad(Math.atan2(goalY - truePose.getY(),
					goalX - truePose.getX()),
					truePose.getTheta());

		}

		double w,v;

		// Do the proportional control
		w = m_GainRotPerAngErr * angErr;

		// translational speed drops off as a gaussian of the angle error
		double k = -0.5 / Math.pow(m_SpeedRedAngFactor,2);
		// Example with gains of 1 and the default factor: at 2 m and 20 degrees of heading error,
		// v = 2 * exp(-0.5) ≈ 1.21, which is then capped to m_MaxV. At 40 degrees the factor falls
		// to exp(-2) ≈ 0.14, so the robot mostly turns before it drives.
		v = m_GainTransPerDistErr * distErr * Math.exp(k * angErr * angErr);

		// cap speeds
		if (v > m_MaxV)
			v = m_MaxV;
		// With a non-negative gain v cannot be negative, so only the upper cap applies to it; w is
		// capped both ways.
		if (w > m_MaxW)
			w = m_MaxW;
		else  if (w < -m_MaxW)
			w = -m_MaxW;

		// set the new speeds as the required speeds
		m_Robot.setRefSpeedsAndUpdate(v, w);

		// Success depends on distance alone; the final heading is not checked. The speed command
		// for this step has already been sent, even on the call that returns true.
		return (distErr < tol);
	}

	/**
	 * Turns the robot, so it faces the pointing direction angle. tol is the
	 * tolerance of the pointing direction error in radians, under which the
	 * target is considered to be successfully achieved
	 *
	 *@param  angle        target pointing direction in radians
	 *@param  tol          angle target tolerance in radians
	 *@param  useOdometry  if true the odometry pose is used, otherwise the true pose
	 *@return              true if target has been achieved within the +/- tol
	 */

	public boolean ctrlTurnTo(double angle, double tol,boolean useOdometry) {
		double angErr;
		if (m_Robot == null) {
			System.err.println("MotionCtrl: robot is null!!!\n");
			return false;
		}


		if (useOdometry) 
			angErr = angleDiffRad(angle,m_Robot.getOdometry().m_Pose.getTheta());
		else
			angErr = angleDiffRad(angle,m_Robot.getTruePose().getTheta());

		double w;


		// Do the proportional control
		w = m_GainRotPerAngErr * angErr;

		// cap speeds
		if (w > m_MaxW)
			w = m_MaxW;
		else  if (w < -m_MaxW)
			w = -m_MaxW;

		// set the new speeds as the required speeds
		m_Robot.setRefSpeedsAndUpdate(0.0, w);

		// The comparison is strict, so a tolerance of zero never succeeds.
		return (Math.abs(angErr) < tol);
	}

	/**
	 * Returns the angle difference a - b wrapped into (-pi, pi]
	 */
	private double angleDiffRad(double a, double b) {
		// Example: a = 3.0 and b = -3.0 give 6.0, which wraps to 6.0 - 2pi ≈ -0.283. A difference
		// of exactly -pi maps to +pi.
		double diff = a - b;
		while (diff <= -Math.PI)
			diff += 2.0 * Math.PI;
		while (diff > Math.PI)
			diff -= 2.0 * Math.PI;
		return diff;
	}


	public static void main(String[] args) {



		// The true right wheel radius is slightly larger than the modelled one
		DiffDriveRobotModel robot = new DiffDriveRobotModel();
		// The true right wheel radius is 0.101 against 0.100 modelled, so odometry drifts from the
		// true pose during the run.
		robot.configKinematics(0.101,	0.100, 0.35,		0.100, 0.100,0.35);

		MotionCtrl mTest = new MotionCtrl(robot);

		double []xs = {5.0,5.0,0.0,0.0};
		double []ys = {0.0,5.0,5.0,0.0};
		System.out.println("" + robot.getTime() + " " +
				robot.getOdometry().m_Pose.getX() + " " + robot.getOdometry().m_Pose.getY() + " " + robot.getOdometry().m_Pose.getTheta() +
				" " + robot.getOdometry().m_EncR +" " + robot.getOdometry().m_EncL +
				" " + robot.getTruePose().getX() + " " + robot.getTruePose().getY() + " " + robot.getTruePose().getTheta());

		for (int i = 0; i < 1; i++)
		{
			System.err.println("Heading for x=" + xs[i] + " y=" + ys[i] );
			while (mTest.ctrlGotoXY(xs[i], ys[i],0.5, false) == false) {
				System.out.println("" + robot.getTime() + " " +
						robot.getOdometry().m_Pose.getX() + " " + robot.getOdometry().m_Pose.getY() + " " + robot.getOdometry().m_Pose.getTheta() +
						" " + robot.getOdometry().m_EncR +" " + robot.getOdometry().m_EncL +
						" " + robot.getTruePose().getX() + " " + robot.getTruePose().getY() + " " + robot.getTruePose().getTheta());
			}
		}

	}
}
