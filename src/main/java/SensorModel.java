/*
 * A simple range and bearing Sensor model used in robotics.
 *
 */
public class SensorModel {

	/**
	 * Sensors maximum field of view in radians.
	 */
	public double m_AngFOV;

	/**
	 * Sensor maximum range in meters
	 */
	public double m_MaxRange;

	/**
	 * Standard deviation of the measurement noise for bearings in rad
	 */
	public double m_NoiseStdBearing;


	/**
	 * Bias of the measurement for bearings in rad (add this to the reading)
	 */
	public double m_BiasBearing;

	/**
	 * Standard deviation of the measurement noise for ranges in meters.
	 */
	public double m_NoiseStdRange;

	/**
	 * Bias of the measurement for range in meters, (add this to the reading)
	 */
	public double m_BiasRange;

	/**
	 * Defaults are a full-circle field of view, 50 m range, 0.5 degrees of bearing noise (about
	 * 0.0087 rad), 1 cm of range noise and no bias. FileGenerator overwrites all of them in setup,
	 * assigning m_AngFOV and m_MaxRange directly.
	 */
	public SensorModel() {
		m_AngFOV = 2 * Math.PI;
		m_MaxRange = 50.0;
		m_NoiseStdBearing = 0.5*Math.PI/180.0;
		m_BiasBearing = 0.0;
		m_NoiseStdRange = 0.01;
		m_BiasRange = 0.0;
	}

	/**
	 * Sets the sensor zero-mean gaussian noise parameters for bearings in rad
	 * and ranges in meters
	 *
	 *@param  stdBearing  The new standard deviation for bearing in rad
	 *@param  stdRange    The new standard deviation for range in meters
	 */
	public void setSensorNoise(double stdBearing, double stdRange) {
		m_NoiseStdBearing = stdBearing;
		m_NoiseStdRange = stdRange;
	}

	/**
	 * Sets the sensor bias, which is simply added to the range and bearing returned by sensor, 
	 * it does not influence the noise itself
	 *
	 *@param  bearing  The bias to be applied to the bearing
	 *@param  range    The bias to be applied to the range
	 */
	public void setSensorBias(double bearing, double range) {
		m_BiasBearing = bearing;
		m_BiasRange = range;
	}

}
