import java.util.Random;

public class DiffDriveRobotModel {

	/* ===================== Odometry ===================== */

	public class Odometry {
		/**
		 * Simulation time of the last odometry update.
		 */
		public double m_Time; //!< Odometry time in [s]
		public Pose m_Pose; //!< Robot pose in odometry coords
		public long m_EncR; //!< Number of ticks in right encoder
		public long m_EncL; //!< Number of ticks in left encoder
	};

	/* ===================== Properties ===================== */

	/// Simulation time in [s]
	private double m_Time;

	/// Ground truth pose of robot
	private Pose m_TruePose = null;
	/// Pose of the sensor relative to the robot
	private Pose m_SensorPoseR = null;

	/// Unit-less integrator variables for encoder counters to avoid under-resultion
	private double m_ImagEncR, m_ImagEncL;
	/// Current true speeds
	private double m_CurrSpeedV, m_CurrSpeedW;

	/// Odometry variables
	private Odometry m_Odom = null;

	/// True/real radius of right wheel
	private double m_RadiusR;
	/// True/real radius of left wheel
	private double m_RadiusL;
	/// True/real wheel base size
	private double m_WheelBase;

	/// Nominal/standard radius of right wheel
	private double m_NomRadiusR;
	/// Nominal/standard radius of left wheel
	private double m_NomRadiusL;
	/// Nominal/standard wheel base size
	private double m_NomWheelBase;

	/// When \c true, #m_RadiusR, m_RadiusL & #m_WheelBase are used to calculate
	/// the simulated trajectory of the ground truth and for simulating the
	/// encoder increments. When \c false, instead #m_NomRadiusR,#m_NomRadiusL & #m_NomWheelBase
	/// are used.
	private boolean m_UseTrueWheelParamsForWheelSpeeds;

	/// Number of encoder ticks per one full rotation of wheels
	private int m_EncTicksPerRev;

	/// Max tranlatory/Straight line speed in [m/s]
	private double m_MaxV;
	/// Max rotational speed in [rad/s]
	private double m_MaxW;

	/// Max tranlatory/Straight line acceleration in [m/s^2]
	private double m_MaxAccV;
	/// Max rotational acceleration in [rad/s^2]
	private double m_MaxAccW;

	/// Std deviation of additive noise for translational acceleration in [m/s^2]
	private double m_AddNoiseStdAccV;
	/// Std deviation of additive noise for rotational acceleration in [rad/s^2]
	private double m_AddNoiseStdAccW;

	/// Std deviation of multiplicative noise for translational acceleration control
	/// 1 means that the nominal actual accel. can become 1+noise times larger or smaller.
	private double m_MultNoiseStdAccV;
	/// Std deviation of multiplicative noise for rotational acceleration control
	/// 1 means that the nominal actual accel. can become 1+noise times larger or smaller.
	private double m_MultNoiseStdAccW;

	/// Internal simulation time step in [s] used for updating the true pose
	private double m_MotionDT;

	/// Number of internal simulation steps per call of setRefSpeedsAndUpdate()
	private int m_NumMotionStepPerCtrlCmd;

	/// Random generator
	private Random m_RandGen = null;

	/* ===================== Methods ===================== */

	public DiffDriveRobotModel() {
		m_TruePose = new Pose();
		m_SensorPoseR = new Pose();
		// m_Odom and its pose must exist before zeroOdometry() at the end of the constructor.
		m_Odom = new Odometry();
		m_Odom.m_Pose = new Pose();
		// Seeded from the clock, so noisy runs differ between executions.
		m_RandGen = new Random(System.currentTimeMillis());

		m_Time = 0;
		m_RadiusR = 0.1;
		m_RadiusL = 0.1;
		m_WheelBase = 0.35;

		m_NomRadiusR = m_RadiusR;
		m_NomRadiusL = m_RadiusL;
		m_NomWheelBase = m_WheelBase;

		m_MaxAccV = 0.5;
		m_MaxAccW = 0.5;
		m_MaxV = 1.0;
		m_MaxW = 0.5;
		m_EncTicksPerRev = 2048;

		setSimMeasTimeStep(0.200);

		m_AddNoiseStdAccV = 0;
		m_AddNoiseStdAccW = 0;
		m_MultNoiseStdAccV = 0;
		m_MultNoiseStdAccW = 0;

		m_CurrSpeedV = 0;
		m_CurrSpeedW = 0;

		zeroOdometry();
	}

	/**
	 * Sets the time step of the simulation/measurements.
	 * Internally, a smaller value might be used for finer integration.  
	 */
	public void setSimMeasTimeStep(double timeStep) {
		m_NumMotionStepPerCtrlCmd = 10;
		// Example: 0.2 s gives 0.02 s per step, above 0.01, so 20 steps of 0.01 s are used. 0.05 s
		// keeps 10 steps of 0.005 s. The rounded count is always at least 10 here, since timeStep
		// exceeds 0.1 s.
		m_MotionDT = timeStep / m_NumMotionStepPerCtrlCmd;

		if (m_MotionDT > 0.01) {
			// Use enough internal steps so that each one is about 10 ms:
			m_NumMotionStepPerCtrlCmd = (int) (timeStep / 0.01 + 0.5);
			m_MotionDT = timeStep / m_NumMotionStepPerCtrlCmd;
		}
		System.err.println("DiffDriveRobotModel: Simulation step set to " + timeStep + "s (internal sim step "
				+ m_MotionDT + "s)");
	}

	/**
	 * Use this to set the kinematic/geometric parameters of the robot
	 * 
	 * \param in_RadiusR Middle of right wheel protector to center of ground contact patch of wheel [m]
	 * \param in_RadiusL Middle of left wheel protector to center of ground contact patch of wheel [m]
	 * \param in_WheelBase Distance of the two ground contact patches of the wheels (Distance of the two "#in_RadiusR"/"#in_RadiusL" points) [m]
	 * \param NomRadiusR \copydoc m_NomRadiusR
	 * \param NomRadiusL \copydoc m_NomRadiusL
	 * \param NomWheelBase \copydoc m_NomWheelBase
	 */
	public void configKinematics(double in_RadiusR, double in_RadiusL, double in_WheelBase, double NomRadiusR,
			double NomRadiusL, double NomWheelBase) {
		m_RadiusR = in_RadiusR;
		m_RadiusL = in_RadiusL;
		m_WheelBase = in_WheelBase;
		m_NomRadiusR = NomRadiusR;
		m_NomRadiusL = NomRadiusL;
		m_NomWheelBase = NomWheelBase;
	}

	/// Set the resolution of the emulated digital wheel encoders
	public void setEncoderResolution(int EncTicksPerRev) {
		m_EncTicksPerRev = EncTicksPerRev;
	}

	public void setUseTrueWheelParamsForWheelSpeeds(boolean UseTrueWheelParamsForWheelSpeeds) {
		m_UseTrueWheelParamsForWheelSpeeds = UseTrueWheelParamsForWheelSpeeds;
	}

	/// Set the maximum speed (translational and rotational)
	public void setMaxSpeeds(double in_MaxV, double in_MaxW) {
		m_MaxV = in_MaxV;
		m_MaxW = in_MaxW;
	}

	/// Set the maximum acceleration (translational and rotational)
	public void setMaxAccelerations(double in_MaxAccV, double in_MaxAccW) {
		m_MaxAccV = in_MaxAccV;
		m_MaxAccW = in_MaxAccW;
	}

	/**
	 * Use this to set the acceleration noise
	 * 
	 * \param in_AddNoiseStdAccV \copydoc m_AddNoiseStdAccV
	 * \param in_AddNoiseStdAccW \copydoc m_AddNoiseStdAccW
	 * \param in_MultNoiseStdAccV \copydoc m_MultNoiseStdAccV
	 * \param in_MultNoiseStdAccW \copydoc m_MultNoiseStdAccW
	 */
	public void setAccelerationNoise(double in_AddNoiseStdAccV, double in_AddNoiseStdAccW, double in_MultNoiseStdAccV,
			double in_MultNoiseStdAccW) {
		m_AddNoiseStdAccV = in_AddNoiseStdAccV;
		m_AddNoiseStdAccW = in_AddNoiseStdAccW;
		m_MultNoiseStdAccV = in_MultNoiseStdAccV;
		m_MultNoiseStdAccW = in_MultNoiseStdAccW;
	}

	/// Reset the ground truth pose to a new pose
	public void resetTruePose(final Pose resetPose) {
		m_TruePose.setPose(resetPose);
	}

	/// Set the position of the sensor in robot coordinates
	public void setSensorPose(final Pose in_SensorPoseR) {
		m_SensorPoseR.setPose(in_SensorPoseR);
	}

	/// Reset the odometry pose and the encoder counters to zero
	public void zeroOdometry() {
		// Both the fractional and integer counters are cleared together. Clearing only one would
		// make the next tick increment jump by the old count.
		m_ImagEncR = 0;
		m_ImagEncL = 0;
		m_Odom.m_Pose.setPose(0., 0., 0.);
		m_Odom.m_EncR = 0;
		m_Odom.m_EncL = 0;
	}

	public void fullSimulationReset() {
		resetTruePose(new Pose());
		zeroOdometry();
		m_CurrSpeedV = 0;
		m_CurrSpeedW = 0;
		// Sensor pose, kinematics, limits and noise settings are kept.
		m_Time = 0;
	}

	public double getTime() {
		return m_Time;
	}

	/// Ground truth pose of robot
	public Pose getTruePose() {
		// The live internal object is returned. Later updates change it, and changes by the caller
		// change the simulation.
		return m_TruePose;
	}

	/// Odoemtry moement since last call to zeroOdometry()
	public Odometry getOdometry() {
		// The live internal object is returned and is updated in place by setRefSpeedsAndUpdate().
		return m_Odom;
	}

	/// Get the sensor pose in robot coordinates
	public Pose getSensorPoseRobot() {
		return m_SensorPoseR;
	}

	/// Get the observed sensor pose in odometry coordinates
	public Pose getSensorPoseOdom() {
		return new Pose(m_Odom.m_Pose.compound(m_SensorPoseR));
	}

	/// Get the true/real sensor pose in world coordinates
	public Pose getSensorPoseTrue() {
		return new Pose(m_TruePose.compound(m_SensorPoseR));
	}

	/// See setMaxSpeeds()
	public double getMaxSpeedTrans() {
		return m_MaxV;
	}

	public double getMaxSpeedRot() {
		return m_MaxW;
	}

	/// See setMaxAccelerations()
	public double getMaxAccelerationTrans() {
		return m_MaxAccV;
	}

	public double getMaxAccelerationRot() {
		return m_MaxAccW;
	}

	/// Main simulator function: update the robot pose at a regular pace, including enforcement of motion constraints,
	/// robot kinematics, calculation of odometry, etc. 
	/// 	\param refV	Ref. translational speed for the next simulation step (in [m/s])
	/// 	\param refW	Ref. rotational speed for the next simulation step (in [rad/s])
	/// \return The time the current pose corresponds to
	public double setRefSpeedsAndUpdate(double refV, double refW) {
		final double step = m_MotionDT; // Internal step increment

		// Repeat this loop to increase temporal resolution of the simulation:
		for (int i = 0; i < m_NumMotionStepPerCtrlCmd; i++) {
			// Time advances first, so m_Odom.m_Time is the end time of the step just integrated.
			m_Time += step;

			double wheelSpeedR;
			double wheelSpeedL;

			{
				// Compute the individual wheel speeds from the GT speeds resulting from motion accel. limits:
				if (m_UseTrueWheelParamsForWheelSpeeds) {
					// The commanded speeds become wheel speeds using the true or the nominal
					// geometry. The true pose below always uses the true geometry, so with nominal
					// parameters here, differing radii make the real motion deviate from the
					// command.
					wheelSpeedR = (m_CurrSpeedV + m_WheelBase * m_CurrSpeedW / 2) / m_RadiusR;
					wheelSpeedL = (m_CurrSpeedV - m_WheelBase * m_CurrSpeedW / 2) / m_RadiusL;
				} else {
					wheelSpeedR = (m_CurrSpeedV + m_NomWheelBase * m_CurrSpeedW / 2) / m_NomRadiusR;
					wheelSpeedL = (m_CurrSpeedV - m_NomWheelBase * m_CurrSpeedW / 2) / m_NomRadiusL;
				}
			}

			double incrEncR = 0;
			double incrEncL = 0;
			// "m_EncTicksPerRev" is the number of ticks per 2*PI:
			final double EncCpr = 1.0 * m_EncTicksPerRev / (2 * Math.PI); // Correction factor due to number of 
																	// encoder ticks per revolution:
			{
				// Compute new encoder ticks (incremental):

				// Compute encoder ticks increments:
				incrEncR = step * wheelSpeedR * EncCpr;
				incrEncL = step * wheelSpeedL * EncCpr;

				// Compute encoder ticks:
				m_ImagEncR += incrEncR;
				m_ImagEncL += incrEncL;

			}
			// Update odometry with encoder increments:
			{
				long incrEncTicksR = 0;
				long incrEncTicksL = 0;

				// We must add new "integer" ticks to the imaginary real time ones so the long-term accumulated error->0
				{
					final long old_EncR_odo = m_Odom.m_EncR;
					final long old_EncL_odo = m_Odom.m_EncL;

					// Casting the accumulated fractional count, rather than each increment, keeps
					// the long-term tick error below one tick. Summing truncated increments would
					// lose up to one tick per step. This relies on m_ImagEncR/L and
					// m_Odom.m_EncR/L being zeroed together.
					incrEncTicksR = (long) m_ImagEncR - old_EncR_odo;
					incrEncTicksL = (long) m_ImagEncL - old_EncL_odo;

					m_Odom.m_EncR = (long) (m_ImagEncR);
					m_Odom.m_EncL = (long) (m_ImagEncL);
				}

				// Estimate odometry variation:
				// (Using here the nominal robot parameters)
				double odo_Incr_DIST_Local;
				double odo_Incr_DPHI_Local;
				double DIST_cR;
				double DIST_cL;

				{
					// Odometry always converts ticks back to distance with the nominal radii and
					// wheel base. Any mismatch with the true values shows up as odometry drift.
					DIST_cR = incrEncTicksR / EncCpr * m_NomRadiusR;
					DIST_cL = incrEncTicksL / EncCpr * m_NomRadiusL;

					odo_Incr_DIST_Local = (DIST_cR + DIST_cL) / 2;  // Eb.l= R * (DIST_cR+DIST_cL)/2;
					odo_Incr_DPHI_Local = (DIST_cR - DIST_cL) / m_NomWheelBase; // Eb.phi= R/L * (DIST_cR-DIST_cL);
				}

				// Update odometry:
				// ---------------------
				{
					// Heading is taken at the middle of the step, so arcs are integrated more
					// accurately than with the start heading.
					final double new_th_odo = m_Odom.m_Pose.getTheta() + odo_Incr_DPHI_Local / 2;
					m_Odom.m_Pose.setX(m_Odom.m_Pose.getX() + odo_Incr_DIST_Local * Math.cos(new_th_odo));
					m_Odom.m_Pose.setY(m_Odom.m_Pose.getY() + odo_Incr_DIST_Local * Math.sin(new_th_odo));
					m_Odom.m_Pose.setTheta(m_Odom.m_Pose.getTheta() + odo_Incr_DPHI_Local);
				}

				// Timestamp of the odometry:
				m_Odom.m_Time = m_Time;
			}

			// Update the true pose:
			// ---------------------
			{
				// true translational and rotational speeds resulting from the wheel speeds:
				double trueSpeedV = (wheelSpeedR * m_RadiusR + wheelSpeedL * m_RadiusL) / 2.;
				// Example from main(): at 0.5 m/s with nominal wheel speed 5 rad/s, radii 0.101
				// and 0.1 give (0.505-0.5)/0.35, about 0.0143 rad/s of true rotation. Odometry
				// sees equal ticks and stays straight.
				double trueSpeedW = (wheelSpeedR * m_RadiusR - wheelSpeedL * m_RadiusL) / m_WheelBase;

				// Update true pose:
				{
					// Same midpoint heading integration as the odometry, here with the true
					// speeds.
					final double new_th_true = m_TruePose.getTheta() + step * trueSpeedW / 2;

					m_TruePose.setX(m_TruePose.getX() + step * trueSpeedV * Math.cos(new_th_true));
					m_TruePose.setY(m_TruePose.getY() + step * trueSpeedV * Math.sin(new_th_true));
					m_TruePose.setTheta(m_TruePose.getTheta() + step * trueSpeedW);
				}
			}

			// Normalize the angles to  +-PI
			limitAnglesToPlusMinusPI();

			// Comptue current speeds:
			calcNewSpeed(refV, refW, step);
		}
		return m_Time;
	}

	private void limitAnglesToPlusMinusPI() {
		while (m_Odom.m_Pose.getTheta() > Math.PI)
			m_Odom.m_Pose.setTheta(m_Odom.m_Pose.getTheta() - 2 * Math.PI);
		while (m_Odom.m_Pose.getTheta() < -Math.PI)
			m_Odom.m_Pose.setTheta(m_Odom.m_Pose.getTheta() + 2 * Math.PI);
		while (m_TruePose.getTheta() > Math.PI)
			m_TruePose.setTheta(m_TruePose.getTheta() - 2 * Math.PI);
		while (m_TruePose.getTheta() < -Math.PI)
			m_TruePose.setTheta(m_TruePose.getTheta() + 2 * Math.PI);
	}

	private void calcNewSpeed(double refV, double refW, double step) {
		// A robot that is stopped and commanded to stay stopped gets no noise, so it stays exactly
		// still.
		if (refV == 0 && refW == 0 && m_CurrSpeedV == 0 && m_CurrSpeedW == 0)
			return;

		// This is the acceleration needed to reach the reference within one step, clamped to the
		// limits. The noise added afterwards can push it past the limit, and only the speed caps
		// bound the result.
		double accv = (refV - m_CurrSpeedV) / step;
		if (accv < -m_MaxAccV)
			accv = -m_MaxAccV;
		if (accv > m_MaxAccV)
			accv = m_MaxAccV;

		double accw = (refW - m_CurrSpeedW) / step;
		if (accw < -m_MaxAccW)
			accw = -m_MaxAccW;
		if (accw > m_MaxAccW)
			accw = m_MaxAccW;

		// Apply multiplicative acceleration noise:
		accv += accv * m_MultNoiseStdAccV * m_RandGen.nextGaussian();
		accw += accw * m_MultNoiseStdAccW * m_RandGen.nextGaussian();

		// Apply additive acceleration noise:
		accv += m_AddNoiseStdAccV * m_RandGen.nextGaussian();
		accw += m_AddNoiseStdAccW * m_RandGen.nextGaussian();

		// Apply cmd vel. increment:
		m_CurrSpeedV += accv * step;
		m_CurrSpeedW += accw * step;

		// Cap speeds:
		if (m_CurrSpeedV > m_MaxV)
			m_CurrSpeedV = m_MaxV;
		else if (m_CurrSpeedV < -m_MaxV)
			m_CurrSpeedV = -m_MaxV;

		if (m_CurrSpeedW > m_MaxW)
			m_CurrSpeedW = m_MaxW;
		else if (m_CurrSpeedW < -m_MaxW)
			m_CurrSpeedW = -m_MaxW;
	}

	public static void main(String[] args) {
		DiffDriveRobotModel robot = new DiffDriveRobotModel();
		robot.configKinematics(0.101, 0.1, 0.35, 0.1, 0.1, 0.35);

		// 100 calls of 0.2 s give 20 s of straight-line command. The 1% larger true right radius
		// makes the true pose curve left while odometry stays straight.
		for (int i = 0; i < 100; i++) {
			robot.setRefSpeedsAndUpdate(0.5, 0);
			System.out.println("" + robot.getTruePose().getX() + " " + robot.getTruePose().getY() + " "
					+ robot.getTruePose().getTheta() + " " + robot.getOdometry().m_Pose.getX() + " "
					+ robot.getOdometry().m_Pose.getY() + " " + robot.getOdometry().m_Pose.getTheta());
		}

	}

}
