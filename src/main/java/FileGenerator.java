import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/*
 * Runs the robot simulation with settings read from a config file and writes odometry,
 * true pose and landmark measurements to a log file.
 *
 */

public class FileGenerator {
	private DiffDriveRobotModel m_Robot = null;			// the robot model
	private SensorModel m_Sensor = null;				// the sensor model
	private MotionCtrl  m_Ctrl = null;
	private WorldModel  m_World = null;

	private boolean		m_OutputTruePose;			// if true we output the true pose otherwise we just set it to zero
	public BufferedWriter   m_Writer = null;

	/**
	 * Trajectory modes
	 */
	public static final int TARGET_MODE_STANDSTILL = 0;
	public static final int TARGET_MODE_GOTOXY     = 1;
	public static final int TARGET_MODE_TURNTO     = 2;
	public static final int TARGET_MODE_JUMPTO     = 3;

	/**
	 * One trajectory step. Which fields are used depends on m_Mode: standstill uses m_NumIters,
	 * go-to-xy uses x, y and m_Tol, turn-to uses theta and m_Tol, and jump-to uses x, y and theta.
	 * Unused fields keep their zero defaults.
	 */
	private class Target extends Pose  {

		public int m_Mode;
		public double m_Tol;
		public int m_NumIters;

	}

	/**
	 * Targets in file order. This is null when no trajectory has been read, when parsing failed,
	 * or when the file held only blank and comment lines. generateFile refuses to run while it is
	 * null.
	 */
	private Target[] m_Targets;

	public  FileGenerator() {

		m_Robot  = new DiffDriveRobotModel();
		m_Sensor = new SensorModel();
		m_Ctrl   = new MotionCtrl(m_Robot);
		m_World  = new WorldModel();
		m_OutputTruePose = true;
	}

	/**
	 * Configures the robot by reading map and trajectory files and setting the
	 * state of variables
	 *
	 *@param  settings   The new settings
	 *@return            true if success
	 */
	private boolean setup(ExperimentSettings settings)
	{

		// Read the map file
		if (!m_World.readLandmarksFromFile(settings.m_MapFilename)) {
			System.err
			.println("Could not read map file \"" + settings.m_MapFilename
					+ "\" specified in setting " + " file "	+ settings.m_SourceFilename);
			return false;
		}

		// Read the trajectory file
		if (!readTrajectoryFile(settings.m_TrajFilename)) {
			System.err
			.println("Could not read trajectory file \"" + settings.m_TrajFilename
					+ "\" specified in setting " + " file "	+ settings.m_SourceFilename);
			return false;
		}

		// Both files have been read by this point. A trajectory with no targets still counts as
		// success here and prints 0.
		System.out.println("Configured with trajectory with " + (m_Targets == null ? 0 : m_Targets.length) + " targets");


		m_OutputTruePose = settings.m_OutputTruePose;

		// Set the initial robot pose in world coordinates
		m_Robot.resetTruePose(settings.m_InitRobotPoseW);

		// Set the sensor pose in robot frame
		m_Robot.setSensorPose(settings.m_SensorPoseR);

		// Set the robot kinematic parameters
		m_Robot.configKinematics(settings.m_WheelRadR_True,
				settings.m_WheelRadL_True,
				settings.m_WheelBase_True,
				settings.m_WheelRadR_Model,
				settings.m_WheelRadL_Model,
				settings.m_WheelBase_Model);

		m_Robot.setUseTrueWheelParamsForWheelSpeeds(settings.m_UseTrueWheelParamsForWheelSpeeds);
		// Set wheel encoder resolution.
		m_Robot.setEncoderResolution(settings.m_EncoderTicksPerRev);

		// Set maximum allowed translational and rotational speeds of robot.
		m_Robot.setMaxSpeeds(settings.m_RobotMaxSpeedV,
				settings.m_RobotMaxSpeedW);

		// Set maximum allowed translational and rotational accelerations of robot.
		m_Robot.setMaxAccelerations(settings.m_RobotMaxAccV,
				settings.m_RobotMaxAccW);

		// Set sigmas of acceleration noise.
		m_Robot.setAccelerationNoise(settings.m_RobotAddNoiseStdAccV,
				settings.m_RobotAddNoiseStdAccW,
				settings.m_RobotMultNoiseStdAccV,
				settings.m_RobotMultNoiseStdAccW);

		m_Robot.setSimMeasTimeStep(settings.m_SimMeasTimeStep);

		// Configure the sensor model
		m_Sensor.m_AngFOV       = settings.m_SensorAngFOV;
		m_Sensor.m_MaxRange = settings.m_SensorMaxRange;
		m_Sensor.setSensorNoise(settings.m_SensorNoiseStdBearing,
				settings.m_SensorNoiseStdRange);
		m_Sensor.setSensorBias(settings.m_SensorBiasBearing,
				settings.m_SensorBiasRange);

		// Configure motion controller
		m_Ctrl.setMaxSpeeds(settings.m_CtrlMaxSpeedV, settings.m_CtrlMaxSpeedW);
		m_Ctrl.setCtrlGainTrans(settings.m_CtrlGainTrans);
		m_Ctrl.setCtrlGainRot(settings.m_CtrlGainRot);
		m_Ctrl.setSpeedReductionAngleFactor(settings.m_CtrlSpeedRedAngFactor);

		m_World.setLandmarkDiameter(settings.m_LandmarkDiameter);
		m_World.setReduceRangeByLandmarkRadius(settings.m_ReduceRangeByLandmarkRadius);

		// Known Assosiations
		m_World.setUseKnownAssosiations(settings.m_KnownAssociations);


		// Done with setup!
		return true;
	}


	/**
	 * Creates or truncates the file. On failure m_Writer stays null, so measureAndWriteLine
	 * refuses to write.
	 */
	private boolean openOutputFile(String fileName)
	{
		try {

			FileWriter fstream = new FileWriter(fileName);
			m_Writer = new BufferedWriter(fstream);
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			m_Writer = null;
			return false;
		}
		return true;


	}

	/**
	 * Closing flushes the buffered lines to disk. m_Writer is reset to null even if close fails,
	 * so later writes are refused rather than sent to a closed stream.
	 */
	private void closeOutputFile()
	{

		try {

			if (m_Writer != null)
				m_Writer.close();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
		m_Writer = null;
	}


	/**
	 * Writes one space-separated record: time, odometry x y theta, right and left encoder values,
	 * true pose x y theta (or 0 0 0), the measurement count N, then N triples of id, bearing and
	 * range. With two landmarks in view a line has 6 + 3 + 1 + 6 = 16 fields. Returns false
	 * without writing if no file is open.
	 */
	private boolean measureAndWriteLine()
	{

		if (m_Writer == null) {
			System.err.println("FileGenerator: You need to call openFile before measureAndWriteLine\n");
			return false;
		}


		/*-----------------------------------------------------------*/
		/*                 MEASUREMENTS                              */
		/*-----------------------------------------------------------*/

		// Measure, which landmarks are in sensors FOV

		// Passing sensor pose to world, where it is used to work out which landmarks are in range and what are their bearings and ranges.

		WorldModel.Measurement[] sensorMeasurements;

		// Measurements are taken from getSensorPoseTrue(), so the odometry columns written below
		// play no part in which landmarks are reported.
		sensorMeasurements = m_World.getMeasurements(m_Robot.getSensorPoseTrue(),m_Sensor);

		/*-----------------------------------------------------------*/
		/*                 WRITE RESULTS TO FILE                     */
		/*-----------------------------------------------------------*/

		try {
			// Write odometry and encoder data to a file
			m_Writer.write(m_Robot.getTime() + " "
					+ m_Robot.getOdometry().m_Pose.getX() + " "
					+ m_Robot.getOdometry().m_Pose.getY() + " "
					+ m_Robot.getOdometry().m_Pose.getTheta() + " "
					+ m_Robot.getOdometry().m_EncR + " "
					+ m_Robot.getOdometry().m_EncL);

			// The zeros keep the column layout the same whether or not the true pose is hidden, so
			// every file parses the same way.
			if (m_OutputTruePose)
				m_Writer.write(" " + m_Robot.getTruePose().getX() + " "
						+ m_Robot.getTruePose().getY() + " "
						+ m_Robot.getTruePose().getTheta());
			else
				m_Writer.write(" 0 0 0");

			if (sensorMeasurements != null) {

				m_Writer.write(" " + sensorMeasurements.length);
				for (int i = 0; i < sensorMeasurements.length; i++)
					m_Writer.write(" " + sensorMeasurements[i].m_Id + " "
							+ sensorMeasurements[i].m_Bearing + " "
							+ sensorMeasurements[i].m_Range);
			} else {
				System.err.println("null pointer for measurements");
				// A null result is logged as zero measurements, so the count field is always
				// present.
				m_Writer.write(" 0");
			}
			m_Writer.write("\n");

		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Read the trajectory file
	 *
	 *@param  fileName  the file name
	 *@return           true if success
	 */
	private boolean readTrajectoryFile(String fileName)
	{
		// Makes two passes over the file: the first counts every line to size m_Targets, the
		// second parses. Each target line is a mode followed by its values: "0 n", "1 x y tol", "2
		// theta tol" or "3 x y theta". Unknown integer modes are stored and later skipped by
		// generateFile.
		int curLine = 0;

		try {
			// First we need to find out the number of lines
			File f = new File(fileName);
			// Create a stream to read the lines of text
			BufferedReader in = new BufferedReader(new FileReader(f));
			String line;

			// Read the lines one by one
			while ((line = in.readLine()) != null) {
				curLine++;

			}
			in.close();

			int nLines = curLine;
			// This is an upper bound only, since blank and comment lines are counted too.
			m_Targets = new Target[nLines];

			// Now read and parse it
			in = new BufferedReader(new FileReader(f));
			curLine = 0;

			int nTargets = 0;

			// Read the lines one by one
			while ((line = in.readLine()) != null) {
				curLine++;

				// Remove leading and trailing whitespace
				line = line.trim();

				// check if the line is empty or just whitespace
				if (line.length() == 0) {
					continue;
				}

				// Skip comment lines starting with #
				if (line.charAt(0) == '#') {
					continue;
				}

				// Now split it into the tokens separated by space (might be
				// multiple)
				String[] tokens = line.split(" ");
				// Splitting on a single space leaves empty tokens for repeated spaces, which the
				// Utils parsers skip. tokens[0] is never empty because the line is trimmed and
				// non-empty. Only spaces separate tokens: a tab after the mode stays inside
				// tokens[0] and makes Integer.valueOf throw.
				tokens[0] = tokens[0].trim();

				try {

					m_Targets[nTargets] = new Target();
					// A mode that is not an integer throws and rejects the whole file in the catch
					// below.
					m_Targets[nTargets].m_Mode = Integer.valueOf(tokens[0]);

					boolean err = false;
					if (m_Targets[nTargets].m_Mode == TARGET_MODE_STANDSTILL) {
						int iTemp[] = Utils.getIntArguments(tokens, 1);
						if (iTemp != null)
							m_Targets[nTargets].m_NumIters = iTemp[0];
						else {
							System.err
							.println("FileGenerator:  failed to parse line "
									+ curLine + " from file \"" + fileName
									+ "\"\n");
							err = true;
						}
					} else if (m_Targets[nTargets].m_Mode == TARGET_MODE_GOTOXY) {
						// Values beyond the required count are ignored.
						double dTemp[] = Utils.getDoubleArguments(tokens, 3);
						if (dTemp != null) {
							m_Targets[nTargets].setX(dTemp[0]);
							m_Targets[nTargets].setY(dTemp[1]);
							m_Targets[nTargets].m_Tol = dTemp[2];
						} else
							err = true;
					} else if (m_Targets[nTargets].m_Mode == TARGET_MODE_TURNTO) {
						double dTemp[] = Utils.getDoubleArguments(tokens, 2);
						if (dTemp != null) {
							m_Targets[nTargets].setTheta(dTemp[0]);
							m_Targets[nTargets].m_Tol = dTemp[1];
						} else
							err = true;
					} else if (m_Targets[nTargets].m_Mode == TARGET_MODE_JUMPTO) {
						double dTemp[] = Utils.getDoubleArguments(tokens, 3);

						if (dTemp != null) {
							m_Targets[nTargets].setX(dTemp[0]);
							m_Targets[nTargets].setY(dTemp[1]);
							m_Targets[nTargets].setTheta(dTemp[2]);
						} else
							err = true;

					}
					if (err) {
						System.err.println("FileGenerator:  failed to parse line "
								+ curLine + " from file \"" + fileName + "\"\n");
						// One bad line discards every target parsed so far.
						m_Targets = null;
						in.close();
						return false;
					}
					nTargets++;

				} catch (Exception e) {
					System.err
					.println("FileGenerator: Exception when  reading trajectory file \""
							+ fileName + "\"" + " on line " + curLine);
					System.err.println("Exception: " + e.getMessage());
					m_Targets = null;
					in.close();
					return false;
				}
			}
			in.close();

			System.out.println("File had " + nLines + " lines and found " + nTargets + " targets");

			// Trims the array to the parsed count. For example, 10 lines with 3 comments and 1
			// blank give 6 targets. An empty file skips this block and leaves a zero-length array,
			// so generateFile then writes only the initial line.
			if (nTargets < nLines)
			{
				// A file of only blank or comment lines is reported as success with no targets,
				// which generateFile then rejects.
				if (nTargets == 0) // we failed to find any targets
				{
					m_Targets = null;
					return true;
				}

				Target temp[] = new Target[nTargets];
				for (int i = 0; i < nTargets; i++)
				{
					temp[i] =   m_Targets[i];

				}
				m_Targets = temp;
			}
		} catch (Exception e) {
			System.err
			.println("FileGenerator: Exception when  reading trajectory  file \""
					+ fileName + "\"");
			System.err.println("Exception: " + e.getMessage());
			m_Targets = null;
			return false;
		}

		return true;

	}


	/**
	 * Runs the trajectory in simulation and writes one log line per
	 * simulation step to the given file
	 */
	public boolean generateFile(ExperimentSettings settings, String fileName)
	{

		// Setup runs before the output file is opened, so a bad map or trajectory never creates
		// the output file.
		if (!setup(settings)) {
			return false;
		}

		if (!openOutputFile(fileName)) {
			return false;

		}
		// Make everything ready to run

		if (m_Targets ==  null )
		{

			System.err.println("FileGenerator::generateFile no trajectory specified, cannot make any measurements\n");
			closeOutputFile();
			return false;
		}

		// Run the simulation loop
		m_Robot.fullSimulationReset();
		System.out.print( "Setting initial true pose to " );
		settings.m_InitRobotPoseW.print();
		// Applied after fullSimulationReset so the run starts from the configured initial pose,
		// whatever the reset leaves behind.
		m_Robot.resetTruePose(settings.m_InitRobotPoseW);

		// Write an initial line
		measureAndWriteLine();
		// Each target writes one line per simulation step, after the initial line. A standstill
		// target always takes at least one step, even with m_NumIters of zero or less.
		for (int iTarget = 0; iTarget < m_Targets.length; iTarget++)
		{
			boolean bAchievedTarget = false;
			int nIters = 0;
			if (m_Targets[iTarget].m_Mode == TARGET_MODE_STANDSTILL)
			{

				System.err.println("Standing still for " + m_Targets[iTarget].m_NumIters + " iteraitons");
			}
			else if (m_Targets[iTarget].m_Mode == TARGET_MODE_GOTOXY)
			{

				System.err.println("Going to x=" + m_Targets[iTarget].getX() + ", y=" + m_Targets[iTarget].getY() + " with tolerance " + m_Targets[iTarget].m_Tol + "m");
			}
			else if (m_Targets[iTarget].m_Mode == TARGET_MODE_TURNTO)
			{
				System.err.println("Turning to theta=" + m_Targets[iTarget].getTheta() + " with tolerance " + m_Targets[iTarget].m_Tol + "rad");
			}
			else if (m_Targets[iTarget].m_Mode == TARGET_MODE_JUMPTO)
			{


				System.err.println("Jumping to x=" + m_Targets[iTarget].getX() + ", y=" + m_Targets[iTarget].getY() + ", theta=" + m_Targets[iTarget].getTheta());

			}
			else
			{
				// Unknown modes are skipped without stepping the simulation or writing a line.
				System.err.println("WARNING\nWARNING Not handling target mode " + m_Targets[iTarget].m_Mode + " skipping it\n" + "WARNING");
				continue;
			}
			// Main Loop
			while (bAchievedTarget == false)
			{

				// Move forwards in time, only for standstill or the two control laws
				nIters++;

				if (m_Targets[iTarget].m_Mode == TARGET_MODE_STANDSTILL)
				{
					m_Robot.setRefSpeedsAndUpdate(0.0, 0.0);
					if (nIters >= m_Targets[iTarget].m_NumIters) // we have finished standstill
						bAchievedTarget = true;
				}
				else if (m_Targets[iTarget].m_Mode == TARGET_MODE_GOTOXY)
				{

					// Passing false makes the controller steer on the true pose. The loop has no
					// step limit, so a tolerance the controller cannot reach never ends the
					// target.
					if (m_Ctrl.ctrlGotoXY(m_Targets[iTarget].getX(), m_Targets[iTarget].getY(), m_Targets[iTarget].m_Tol, false) == true)
						bAchievedTarget = true;
				}
				else if (m_Targets[iTarget].m_Mode == TARGET_MODE_TURNTO)
				{

					if (m_Ctrl.ctrlTurnTo(m_Targets[iTarget].getTheta(), m_Targets[iTarget].m_Tol, false) == true)
						bAchievedTarget = true;
				}
				else if (m_Targets[iTarget].m_Mode == TARGET_MODE_JUMPTO)
				{

					// Sets the true pose in one step without commanding any speeds.
					m_Robot.resetTruePose(new Pose(m_Targets[iTarget].getX(), m_Targets[iTarget].getY(), m_Targets[iTarget].getTheta()));
					bAchievedTarget = true;
				}

				// Write a line from the current sensor and odometry data to a file
				measureAndWriteLine();

			}

		}

		// Needed to flush the buffered writer; without it the tail of the log can be lost.
		closeOutputFile();
		return true;


	}

	/**
	 * Accepts "-c file" and "-e file" in any order, and the -e file is read after the -c file into
	 * the same settings object. Any other argument, or an option without a value, prints usage and
	 * exits with 1.
	 */
	public static void main(String args[]) {


		String configFile = "";
		String specificFile = "";
		// Parse the command line arguments
		int i = 0;
		while (i < args.length) {

			// Check for options
			if (i < args.length - 1 && args[i].equals("-c")) {
				// -c experiment config file
				configFile = args[i + 1];
				i += 2;
			}
			else 	if (i < args.length - 1 && args[i].equals("-e")) {
				// -e additional settings file
				specificFile = args[i + 1];
				i += 2;

			} else {
				System.out.println("Command line args: -c configfile");
				System.exit(1);
			}
		}

		FileGenerator fg = new FileGenerator();
		ExperimentSettings s = new ExperimentSettings();
		if (!s.readFromFile(configFile)) {
			System.err.println("Failed to read file \"" + configFile + "\"");
			System.exit(1);
		}
		if (specificFile.length() > 0 ) // also read the specific file
		{
			if (!s.readFromFile(specificFile)) {
				System.err.println("Failed to read file \"" + specificFile + "\"");
				System.exit(1);
			}
		}
		s.print();

		// The output file name comes from the settings, not the command line.
		if (!fg.generateFile(s, s.m_OutFilename))
			System.exit(1);

	}
}
