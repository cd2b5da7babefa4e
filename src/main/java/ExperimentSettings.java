/*
 * Holds every parameter of a simulation run: file names, initial pose, timing, true and modelled
 * wheel geometry, actuation limits and noise, controller gains, and sensor noise and limits. The
 * constructor fills in a complete set of defaults, so every field has a usable value before any
 * file is read. readFromFile then overwrites only the fields whose keywords appear in a settings
 * file, and print dumps the current values to standard output. The two Pose fields are created
 * once and then changed in place by setPose, so anything holding a reference to them sees later
 * file values. main is a small test driver: it builds the defaults, loads the file named by -f,
 * and prints the result.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class ExperimentSettings{
    /**
     * Stays "NO_FILE" until readFromFile opens a file; once set, it keeps that path even if
     * parsing later fails.
     */
    public String m_SourceFilename = null;

    // Input/output files
    public String m_MapFilename = null;
    public String m_TrajFilename = null;
    public String m_OutFilename = null;

    // Initialization parameters
    public Pose m_InitRobotPoseW = null;

    // Measurements and data association
    public double m_SimMeasTimeStep;  // s
    public boolean m_KnownAssociations;

    // Output parameters
    public boolean m_OutputTruePose;

    // Robot model
    public double m_WheelRadR_True;  // m
    public double m_WheelRadL_True;  // m
    public double m_WheelBase_True;  // m
    public double m_WheelRadR_Model;  // m, may be different than what the robot uses (can be used for odometry error)
    public double m_WheelRadL_Model;  // m, may be different than what the robot uses (can be used for odometry error)
    public double m_WheelBase_Model;  // m, may be different than what the robot uses (can be used for odometry error)
    public boolean m_UseTrueWheelParamsForWheelSpeeds;  // If true, then the true wheel params are used to compute the desired wheel speeds, otherwise wheel model params are used
    public int m_EncoderTicksPerRev;

    // Robot actuation parameters
    public double m_RobotMaxSpeedV;  // m/s
    public double m_RobotMaxSpeedW;  // rad/s
    public double m_RobotMaxAccV;  // m/s/s
    public double m_RobotMaxAccW;  // rad/s/s
    public double m_RobotMultNoiseStdAccV;  // rate
    public double m_RobotMultNoiseStdAccW;  // rate
    public double m_RobotAddNoiseStdAccV;  // m/s
    public double m_RobotAddNoiseStdAccW;  // rad/s

    // Controller parameters
    public double m_CtrlMaxSpeedV;  // m/s
    public double m_CtrlMaxSpeedW;  // rad/s
    public double m_CtrlGainTrans;  // (m/s)/(m), decelerate to match the desired speed using this prop. control gain
    public double m_CtrlGainRot;  // (rad/s)/(rad), prop. control for rotation
    public double m_CtrlSpeedRedAngFactor;  // If control error angle is large, slow down translational velocity, this factor of error angle [rad]

    // Sensor model parameters
    public Pose m_SensorPoseR = null;
    public double m_SensorNoiseStdBearing;  // rad
    public double m_SensorNoiseStdRange;  // m
    public double m_SensorBiasBearing;  // rad
    public double m_SensorBiasRange;  // m
    public double m_SensorAngFOV;  // rad
    public double m_SensorMaxRange;  // m

    // Other parameters
    public double m_LandmarkDiameter;
    public boolean m_ReduceRangeByLandmarkRadius;


    /**
     * Defaults that apply to every parameter the settings file does not mention.
     */
    public ExperimentSettings(){
	m_SourceFilename = "NO_FILE";

	m_MapFilename = "map1.txt";
	m_TrajFilename = "traj1.txt";
	m_OutFilename = "simoutput.txt";

	// Created here rather than left null because readFromFile updates it through setPose and print
	// dereferences it.
	m_InitRobotPoseW = new Pose();  // Initial position

	m_SimMeasTimeStep = 0.2;  // s
	m_KnownAssociations = true;

	m_OutputTruePose = true;

	m_WheelRadR_True = 0.1;  // m
	m_WheelRadL_True = 0.1;  // m
	m_WheelBase_True = 0.35;  // m
	// The model values start equal to the true values, so there is no odometry error unless the
	// settings file sets the *_MODEL or *_TRUE keys to different values.
	m_WheelRadR_Model = m_WheelRadR_True;
	m_WheelRadL_Model = m_WheelRadL_True;
	m_WheelBase_Model = m_WheelBase_True;
	m_UseTrueWheelParamsForWheelSpeeds = false;
	m_EncoderTicksPerRev = 2048;

	m_RobotMaxSpeedV = 1.0;  // m/s
	m_RobotMaxSpeedW = 0.5;  // rad/s
	m_RobotMaxAccV = 0.5;  // m/s/s
	m_RobotMaxAccW = 0.5;  // rad/s/s
	m_RobotMultNoiseStdAccV = 0.0;  // rate
	m_RobotMultNoiseStdAccW = 0.0;  // rate
	m_RobotAddNoiseStdAccV = 0.0;  // m/s
	m_RobotAddNoiseStdAccW = 0.0;  // rad/s

	m_CtrlMaxSpeedV = 0.5;  // m/s
	m_CtrlMaxSpeedW = 0.5;  // rad/s
	m_CtrlGainTrans = 1.0;  // (m/s)/(m), decelerate to match the desired speed using this prop. control gain
	m_CtrlGainRot = 1.0;  // (rad/s)/(rad), prop. control for rotation
	// Default is 20 degrees, about 0.349 rad; a value from the file is stored as given, in
	// radians, with no degree conversion.
	m_CtrlSpeedRedAngFactor = 20.0 * Math.PI / 180.0;  // If control error angle is large, slow down translational velocity, this factor of error angle [rad]

	m_SensorPoseR = new Pose();
	// 0.5 degree is about 0.00873 rad; as with every angle here, a value read from the file must
	// already be in radians.
	m_SensorNoiseStdBearing = 0.5 * Math.PI / 180.0;  // 0.5 deg [rad]
	m_SensorNoiseStdRange = 0.01;  // 0.01 m
	m_SensorBiasBearing = 0.0;  // [rad]
	m_SensorBiasRange = 0.0;  // [m]
	// A full circle, so no bearing is excluded by field of view unless the file narrows it.
	m_SensorAngFOV = 2 * Math.PI;  // 2*PI
	m_SensorMaxRange = 100.0;  // m
	m_LandmarkDiameter = 0.1;  // m
	m_ReduceRangeByLandmarkRadius = false;
    }

    /**
     * Prints each value with its unit glued on and no space; m_SourceFilename is not printed. The
     * two Pose fields must be non-null, which holds unless a caller has reassigned them.
     */
    public void print(){
	System.out.println("====================== Settings ======================");

	System.out.println("m_MapFilename=\"" + m_MapFilename + "\"");
	System.out.println("m_TrajFilename=\"" + m_TrajFilename + "\"");
	System.out.println("m_OutFilename=\"" + m_OutFilename + "\"");

	System.out.print("m_InitRobotPoseW: ");
	m_InitRobotPoseW.print();

	System.out.println("m_SimMeasTimeStep=" + m_SimMeasTimeStep + "s");
	System.out.println("m_KnownAssociations=" + m_KnownAssociations);

	System.out.println("m_OutputTruePose=" + m_OutputTruePose);

	System.out.println("m_WheelRadR_True=" + m_WheelRadR_True + "m");
	System.out.println("m_WheelRadL_True=" + m_WheelRadL_True + "m");
	System.out.println("m_WheelBase_True=" + m_WheelBase_True + "m");
	System.out.println("m_WheelRadR_Model=" + m_WheelRadR_Model + "m");
	System.out.println("m_WheelRadL_Model=" + m_WheelRadL_Model + "m");
	System.out.println("m_WheelBase_Model=" + m_WheelBase_Model + "m");
	System.out.println("m_UseTrueWheelParamsForWheelSpeeds=" + m_UseTrueWheelParamsForWheelSpeeds);
	System.out.println("m_EncoderTicksPerRev=" + m_EncoderTicksPerRev);
	System.out.println("m_RobotMaxSpeedV=" + m_RobotMaxSpeedV + "m/s");
	System.out.println("m_RobotMaxSpeedW=" + m_RobotMaxSpeedW + "rad/s");
	System.out.println("m_RobotMaxAccV=" + m_RobotMaxAccV + "m/s/s");
	System.out.println("m_RobotMaxAccW=" + m_RobotMaxAccW + "rad/s/s");
	System.out.println("m_RobotMultNoiseStdAccV=" + m_RobotMultNoiseStdAccV);
	System.out.println("m_RobotMultNoiseStdAccW=" + m_RobotMultNoiseStdAccW);
	System.out.println("m_RobotAddNoiseStdAccV=" + m_RobotAddNoiseStdAccV + "m/s");
	System.out.println("m_RobotAddNoiseStdAccW=" + m_RobotAddNoiseStdAccW + "rad/s");

	System.out.println("m_CtrlMaxSpeedV=" + m_CtrlMaxSpeedV + "m/s");
	System.out.println("m_CtrlMaxSpeedW=" + m_CtrlMaxSpeedW + "rad/s");
	System.out.println("m_CtrlSpeedRedAngFactor=" + m_CtrlSpeedRedAngFactor + "rad");
	System.out.println("m_CtrlGainTrans=" + m_CtrlGainTrans + "(m/s)/(m)");
	System.out.println("m_CtrlGainRot=" + m_CtrlGainRot + "(rad/s)/(rad)");

	System.out.print("m_SensorPoseR: ");
	m_SensorPoseR.print();
	System.out.println("m_SensorNoiseStdBearing=" + m_SensorNoiseStdBearing + "rad");
	System.out.println("m_SensorNoiseStdRange=" + m_SensorNoiseStdRange + "m");
	System.out.println("m_SensorBiasBearing=" + m_SensorBiasBearing + "rad");
	System.out.println("m_SensorBiasRange=" + m_SensorBiasRange + "m");
	System.out.println("m_SensorAngFOV=" + m_SensorAngFOV + "rad");
	System.out.println("m_SensorMaxRange=" + m_SensorMaxRange + "m");
	System.out.println("m_LandmarkDiameter=" + m_LandmarkDiameter + "m");
	System.out.println("m_ReduceRangeByLandmarkRadius=" + m_ReduceRangeByLandmarkRadius);

	System.out.println("====================== End ======================");
    }

    /**
     * Parses one "KEYWORD value..." entry per line and returns true only if the whole file was
     * read and closed. Any exception, such as a missing file or a read error, is caught and gives
     * false; fields assigned before the failure keep their new values. Keywords that match no
     * branch are ignored, and if a keyword appears more than once, the last line wins.
     */
    public boolean readFromFile(String filename){
	File file;
	BufferedReader br;
	String line, tokens[];
	double dargs[];
	int iargs[];

	try{
	    file = new File(filename);
	    br = new BufferedReader(new FileReader(file));
	    // Recorded as soon as the file opens, before any line is parsed.
	    m_SourceFilename = filename;
	    while((line=br.readLine())!=null){
		// Trimming first lets indented comments and lines of only whitespace be skipped by the
		// next two checks.
		line = line.trim();
		if(line.length() == 0){  // skip empty line
		    continue;
		}
		if(line.charAt(0) == '#'){  // skip comment
		    continue;
		}
		// Splits on a single space, so two spaces in a row produce an empty token; those tokens
		// are passed unchanged to the Utils argument helpers.
		tokens = line.split(" ");  // split on space
		String ptypeStr = tokens[0].trim();

		if(ptypeStr.equals("OUTFILENAME")){
		    // A null result leaves the current value, usually the constructor default, in place.
		    String outFN = Utils.getStringArgument(tokens);
		    if(outFN != null){
			m_OutFilename = outFN;
		    }
		}
		else if(ptypeStr.equals("MAPFILENAME")){
		    String mapFN = Utils.getStringArgument(tokens);
		    if(mapFN != null){
			m_MapFilename = mapFN;
		    }
		}
		else if(ptypeStr.equals("TRAJFILENAME")){
		    String pathFN = Utils.getStringArgument(tokens);
		    if(pathFN != null){
			m_TrajFilename = pathFN;
		    }
		}
		else if(ptypeStr.equals("SIM_MEAS_TIMESTEP")){
		    // A null result, for example from a missing or unparsable number, leaves the field
		    // unchanged; every double-valued key below follows this rule.
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_SimMeasTimeStep = dargs[0];
		    }
		}
		else if(ptypeStr.equals("KNOWN_ASSOCIATIONS")){
		    // Unlike USE_TRUE_WHEEL_PARAMS_FOR_WHEEL_SPEEDS and
		    // REDUCE_RANGE_MEAS_BY_LANDMARK_RADIUS, an unparsable argument here forces false
		    // instead of keeping the default. Any nonzero integer means true, e.g.
		    // "KNOWN_ASSOCIATIONS 2" gives true and "KNOWN_ASSOCIATIONS 0" gives false.
		    iargs = Utils.getIntArguments(tokens, 1);
		    if((iargs != null) && (iargs[0] != 0)){
			m_KnownAssociations = true;
		    }
		    else{
			m_KnownAssociations = false;
		    }
		}
		else if(ptypeStr.equals("OUTPUT_TRUEPOSE")){
		    // Same rule as KNOWN_ASSOCIATIONS: a missing argument turns the flag off.
		    iargs = Utils.getIntArguments(tokens, 1);
		    if((iargs != null) && (iargs[0] != 0)){
			m_OutputTruePose = true;
		    }
		    else{
			m_OutputTruePose = false;
		    }
		}
		else if(ptypeStr.equals("INITIAL_ROBOTPOSE")){
		    // Needs all three numbers; they go to setPose in file order, changing the existing
		    // Pose object rather than replacing it.
		    dargs = Utils.getDoubleArguments(tokens, 3);
		    if(dargs != null){
			m_InitRobotPoseW.setPose(dargs[0], dargs[1], dargs[2]);
		    }
		}
		else if(ptypeStr.equals("WHEEL_RADIUS_R_TRUE")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_WheelRadR_True = dargs[0];
		    }
		}
		else if(ptypeStr.equals("WHEEL_RADIUS_L_TRUE")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_WheelRadL_True = dargs[0];
		    }
		}
		else if(ptypeStr.equals("WHEEL_BASE_TRUE")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_WheelBase_True = dargs[0];
		    }
		}
		else if(ptypeStr.equals("WHEEL_RADIUS_R_MODEL")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_WheelRadR_Model = dargs[0];
		    }
		}
		else if(ptypeStr.equals("WHEEL_RADIUS_L_MODEL")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_WheelRadL_Model = dargs[0];
		    }
		}
		else if(ptypeStr.equals("WHEEL_BASE_MODEL")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_WheelBase_Model = dargs[0];
		    }
		}
		else if(ptypeStr.equals("USE_TRUE_WHEEL_PARAMS_FOR_WHEEL_SPEEDS")){
		    iargs = Utils.getIntArguments(tokens, 1);
		    if(iargs != null){
			// A null result keeps the previous value, and any nonzero integer means true.
			m_UseTrueWheelParamsForWheelSpeeds = ((iargs[0]!=0) ? true : false);
		    }
		}
		else if(ptypeStr.equals("ENCODER_TICK_PER_REV")){
		    // The keyword is spelled ENCODER_TICK_PER_REV, so files must use that exact form.
		    iargs = Utils.getIntArguments(tokens, 1);
		    if(iargs != null){
			m_EncoderTicksPerRev = iargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_MAX_SPEED_V")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotMaxSpeedV = dargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_MAX_SPEED_W")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotMaxSpeedW = dargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_MAX_ACC_V")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotMaxAccV = dargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_MAX_ACC_W")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotMaxAccW = dargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_ACC_NOISESTD_ADD_V")){
		    // In the keyword the ADD/MULT part comes after NOISESTD, while the field name puts
		    // Add/Mult before NoiseStd; ADD keys set the m_RobotAddNoise fields and MULT keys set
		    // the m_RobotMultNoise fields.
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotAddNoiseStdAccV = dargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_ACC_NOISESTD_ADD_W")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotAddNoiseStdAccW = dargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_ACC_NOISESTD_MULT_V")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotMultNoiseStdAccV = dargs[0];
		    }
		}
		else if(ptypeStr.equals("ROBOT_ACC_NOISESTD_MULT_W")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_RobotMultNoiseStdAccW = dargs[0];
		    }
		}
		else if(ptypeStr.equals("CTRL_MAX_SPEED_V")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_CtrlMaxSpeedV = dargs[0];
		    }
		}
		else if(ptypeStr.equals("CTRL_MAX_SPEED_W")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_CtrlMaxSpeedW = dargs[0];
		    }
		}
		else if(ptypeStr.equals("CTRL_GAIN_TRANS")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_CtrlGainTrans = dargs[0];
		    }
		}
		else if(ptypeStr.equals("CTRL_GAIN_ROT")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_CtrlGainRot = dargs[0];
		    }
		}
		else if(ptypeStr.equals("CTRL_SPEEDRED_ANGFACTOR")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_CtrlSpeedRedAngFactor = dargs[0];
		    }
		}
		else if(ptypeStr.equals("SENSOR_POSE")){
		    // Same three-argument handling as INITIAL_ROBOTPOSE, applied to the sensor's pose.
		    dargs = Utils.getDoubleArguments(tokens, 3);
		    if(dargs != null){
			m_SensorPoseR.setPose(dargs[0], dargs[1], dargs[2]);
		    }
		}
		else if(ptypeStr.equals("SENSOR_NOISESTD_BEARING")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_SensorNoiseStdBearing = dargs[0];
		    }
		}
		else if(ptypeStr.equals("SENSOR_NOISESTD_RANGE")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_SensorNoiseStdRange = dargs[0];
		    }
		}
		else if(ptypeStr.equals("SENSOR_BIAS_BEARING")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_SensorBiasBearing = dargs[0];
		    }
		}
		else if(ptypeStr.equals("SENSOR_BIAS_RANGE")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_SensorBiasRange = dargs[0];
		    }
		}
		else if(ptypeStr.equals("SENSOR_ANG_FOV")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_SensorAngFOV = dargs[0];
		    }
		}
		else if(ptypeStr.equals("SENSOR_MAX_RANGE")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_SensorMaxRange = dargs[0];
		    }
		}
		else if(ptypeStr.equals("LANDMARK_DIAMETER")){
		    dargs = Utils.getDoubleArguments(tokens, 1);
		    if(dargs != null){
			m_LandmarkDiameter = dargs[0];
		    }
		}
		else if(ptypeStr.equals("REDUCE_RANGE_MEAS_BY_LANDMARK_RADIUS")){
		    // Nonzero turns the reduction on; an unparsable argument keeps the current setting.
		    iargs = Utils.getIntArguments(tokens, 1);
		    if(iargs != null){
			m_ReduceRangeByLandmarkRadius = (iargs[0]!=0) ? true : false;
		    }
		}
	    }
	    // Reached only after every line has been handled; an exception from any line skips both
	    // the close and the true return.
	    br.close();
	    return true;
	}
	catch(Exception e){
	}
	return false;
    }


    //====================================================================
    // Test
    //====================================================================
    public static void main(String args[]){
	// Accepts exactly "-f filename" pairs. Any other argument, or a trailing "-f" with nothing
	// after it, prints the usage line and exits with status 1. For "-f a -f b", the later name b
	// is used.
	ExperimentSettings settings;
	String filename;

	filename = "";
	for(int i=0; i<args.length; i++){
	    if((i<args.length-1) && (args[i].equals("-f"))){
		i = i+1;
		filename = args[i];
	    }
	    else{
		System.out.println("Command line args: -f filename");
		System.exit(1);
	    }
	}
	// Running with no arguments leaves filename empty and ends here with status 1.
	if(filename.equals("")){
	    System.err.println("You need to specify a filename with the -f option\n");
	    System.exit(1);
	}

	settings = new ExperimentSettings();
	// The boolean result is not checked, so an unreadable file still leads to print, which then
	// shows the constructor defaults.
	settings.readFromFile(filename);
	settings.print();
    }
}
