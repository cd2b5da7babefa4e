import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;

public class WorldModel 
{
	// A structure for storing the info about a seen feature
	public class Measurement
	{
		public int m_Id;
		public double m_Bearing; // Radians
		public double m_Range;   // Meters
	}
	
	// A structure for storing the info about a feature
	private class Landmark
	{
		public int m_Id;
		public double m_X;
		public double m_Y;
		public double m_Bearing;  // Radians
		public double m_Range;    // Meters
		public boolean m_InFOV; 
		public boolean m_Visible;
		public double m_AngleWidth;  // Radians
	}
	
	private Landmark[] m_Landmarks = null;
	/**
	 * Seeded from the clock, so measurement noise differs from run to run.
	 */
	private Random m_RandGen = new Random(System.currentTimeMillis());
	private double m_LandmarkDiam = 0.1;  // Landmarks are specified by x-y coordinates, but we want
	                                      // to see them as having some size, here it is specified
	private boolean m_ReduceRangeByLandmarkRadius; // Should the seen landmark range be set to be that to the
		                                           // edge of the landmark. The alternative is to set it to be
		                                           // the distance to the center of the landmark.
	private boolean m_KnownAssociations = true; //If true each measurement comes with the ID of its landmark as read
	                                            //from the file. If false each visible landmark is returned
	                                            //with an ID of -1.
	
	public WorldModel()
	{
	   m_ReduceRangeByLandmarkRadius = false;
	}
	
	public void setLandmarkDiameter( double diam ) 
	{
		m_LandmarkDiam = diam; 
	}
	
	public void setReduceRangeByLandmarkRadius( boolean val )
	{
		m_ReduceRangeByLandmarkRadius = val;
	}
	
	public void setUseKnownAssosiations( boolean val )
	{
		m_KnownAssociations = val;
		System.out.println( "m_KnownAssociations=" + m_KnownAssociations );
	}
	
	// Returns true if success
	public boolean readLandmarksFromFile( String fileName ) 
	{
		try {
			File file = new File(fileName);
			BufferedReader reader1 = new BufferedReader(new FileReader(file));
			int totalLM = 0;
			String line = null;
			while (( line = reader1.readLine() ) != null) totalLM++;
			reader1.close();
			
			BufferedReader reader = new BufferedReader(new FileReader(file));			
			// The first pass counted every line, including blank and '#' lines, so this can be
			// larger than the landmark count. It is trimmed below.
			m_Landmarks = new Landmark[totalLM]; // We don't know the final size yet, will have to copy over later
			int numRead = 0;
			int lineNum = 0;
			while(( line = reader.readLine() ) != null) {
				lineNum++;
				String s = line.trim(); // Get rid of white space before/after string
				  // Ignore blank lines and commented out lines
				if( s.length() == 0 ) continue;
				// Splitting on a single space means runs of spaces give empty tokens. The first
				// token is never empty because the line was trimmed and is non-empty.
				String[] sarr = s.split(" "); // Separate by space - we assume each item separated by
					// single space
				if( sarr[0].trim().charAt(0) == '#' ) continue; // Commented out line
					
				// It's not a commented out line, so get the mapped state from it
				m_Landmarks[numRead] = new Landmark();
				// The first two parsed values become x and y.
				double[] args = Utils.getDoubleArguments( sarr, 2 );
				try {
					m_Landmarks[numRead].m_Id = Integer.valueOf(sarr[0]);
				} catch (NumberFormatException ex) {
					args = null; // an id that is not an integer fails the line like a bad coordinate
				}
				if (args == null) {
					System.err.println("WorldModel: Failed to parse line " + lineNum + " of landmark file \"" + fileName +"\"" );
				    // Any bad line discards the whole map, so a partial map is never kept.
				    m_Landmarks = null;
				    reader.close();
				    return false;
				}
				m_Landmarks[numRead].m_X = args[0];
				m_Landmarks[numRead].m_Y = args[1];
				
				numRead++;
			}
			// An empty file gives totalLM 0 and numRead 0. It skips this block and returns true
			// with a zero-length array. A file with only blank or '#' lines fails here instead.
			if (numRead < totalLM) 
			{
				if (numRead == 0) 
				{
					m_Landmarks = null;
					System.err.println("WorldModel: Failed to read landmark file \"" + fileName + "\"");
					reader.close();
					return false;
				}
				Landmark[] temp = new Landmark[numRead];
				for( int i = 0; i < numRead; i++ ) temp[i] = m_Landmarks[i];
				m_Landmarks = temp;
			}
			System.out.println("Read " + numRead + " landmarks from \"" + fileName + "\"");
			reader.close();
			return true;
		}
		catch( FileNotFoundException ex ) {
			ex.printStackTrace();
			m_Landmarks = null;
			return false;
		}
		catch (IOException ex) {
			m_Landmarks = null;
			ex.printStackTrace();
			return false;
		}
	}
	
	public void printLandmarkList()
	{
		if (m_Landmarks == null) return;
		for( int i = 0; i < m_Landmarks.length; i++ )
		{
			if( m_Landmarks[i] == null ) continue;
			System.out.println( "id=" + m_Landmarks[i].m_Id + " x=" + m_Landmarks[i].m_X + " y=" + m_Landmarks[i].m_Y ); 
		}
	}
	
	// Input: x, y, and theta - robot pose
	//        SensorModel contains the various parameters relating to how the sensor works.
	// Output: null if no landmarks are visible
	//         otherwise an array of measurements of the visible landmarks
	//         (visibility based on field of view, range and occlusion). 
	public Measurement[] getMeasurements(double x, double y, double theta, SensorModel sensorModel)
	{
		if( m_Landmarks == null ) return null;

		// Compute the true range/bearing to the landmark and the angle-width of the landmark
		for( int i = 0; i < m_Landmarks.length; i++ ) {
			m_Landmarks[i].m_Range = Math.hypot( m_Landmarks[i].m_Y-y, m_Landmarks[i].m_X-x );
			// With the radius removed, the range goes negative when the pose lies inside a
			// landmark.
			if( m_ReduceRangeByLandmarkRadius ) m_Landmarks[i].m_Range = m_Landmarks[i].m_Range - (m_LandmarkDiam / 2.0);
			m_Landmarks[i].m_Bearing = angleDiffRad( Math.atan2( m_Landmarks[i].m_Y-y, m_Landmarks[i].m_X-x ), theta );
			// Guards the division below when the pose sits on the landmark. A zero width means the
			// landmark takes no part in occlusion.
			if( m_Landmarks[i].m_Range < 1.0e-6 )
			{
				m_Landmarks[i].m_AngleWidth = 0.0;
			}
			else
			{
				// Full angular width of the disc. For example, diameter 0.1 at range 5 gives
				// 2*atan(0.01), about 0.02 rad.
				double wid = Math.atan( (m_LandmarkDiam/m_Landmarks[i].m_Range) / 2.0 );
				m_Landmarks[i].m_AngleWidth = 2.0 * wid;
			}
		}
		
		// Compute visibility and return null if no landmarks are visible
		int numVis = updateVisibility( x, y, theta, sensorModel ); // Returns # of visible
		// Callers get null, never an empty array, when nothing is seen. An empty map also ends
		// here.
		if( numVis == 0 ) return null;
						
		int index = 0;
		Measurement[] ret = new Measurement[numVis];
		for( int j = 0; j < m_Landmarks.length; j++ )
		{
			if( m_Landmarks[j].m_Visible )
			{
				if( index >= numVis )
				{
					System.err.println("WorldModel: Should only have found " + numVis + " visible, found more, skipping");
					break;
				}
				ret[index] = new Measurement();
				if( m_KnownAssociations )
				{
					ret[index].m_Id = m_Landmarks[j].m_Id;
				}
				else
				{
					ret[index].m_Id = -1; // Unknown association, return with an ID of -1
				}
				// Noise is added after the visibility test and the bearing is not re-wrapped. A
				// returned bearing may fall outside (-pi, pi], and a range may be negative.
				ret[index].m_Bearing = m_Landmarks[j].m_Bearing + sensorModel.m_BiasBearing + 
				                            (sensorModel.m_NoiseStdBearing * m_RandGen.nextGaussian());
				ret[index].m_Range = m_Landmarks[j].m_Range + sensorModel.m_BiasRange + 
	                                          (sensorModel.m_NoiseStdRange * m_RandGen.nextGaussian());
				index += 1;
			}
		}
		// A mismatch discards all measurements rather than returning a partly filled array.
		if( index != numVis )
		{
			System.err.println("WorldModel: Logic error, did not find all measurements");
			return null;
		}
		return ret;
	}
	
	public Measurement[] getMeasurements(Pose pose, SensorModel sensorModel)
	{
		return getMeasurements(pose.getX(), pose.getY(), pose.getTheta(), sensorModel);
	}
	
	// This method goes through each entry (m_Visible/m_InFOV) and sets as appropriate. It also
	// returns the number that are visible.
	private int updateVisibility( double x, double y, double theta, SensorModel sensorModel )
	{
		if( m_Landmarks == null ) return 0;
		
		// Determine what's in-view and within max range
		for( int i = 0; i < m_Landmarks.length; i++ ) 
		{
			if((  Math.abs(m_Landmarks[i].m_Bearing) <= (sensorModel.m_AngFOV/2.0) ) && 
			   (  m_Landmarks[i].m_Range <= sensorModel.m_MaxRange )
			)
			{
				m_Landmarks[i].m_InFOV = true;
				m_Landmarks[i].m_Visible = true;
			}
			else
			{
				m_Landmarks[i].m_InFOV = false;
				m_Landmarks[i].m_Visible = false;
			}
		}
		
		// Determine occlusions
		for( int i = 0; i < m_Landmarks.length; i++ ) 
		{
			if( !m_Landmarks[i].m_Visible ) continue;
			for( int j = 0; j < m_Landmarks.length; j++ )
			{
				if( i == j ) continue;
				// Wrapped first so that landmarks either side of the +/-pi seam compare correctly.
				double bearBetween = Math.abs( angleDiffRad( m_Landmarks[i].m_Bearing, m_Landmarks[j].m_Bearing ) );
				// Two landmarks overlap when their bearing gap is below the sum of their half
				// angular widths.
				if( bearBetween < (m_Landmarks[i].m_AngleWidth + m_Landmarks[j].m_AngleWidth) / 2.0 )
				{
					// j's angular region overlaps with i's - now which is in front (in range)
					if( m_Landmarks[j].m_Range > m_Landmarks[i].m_Range ) // i is in front, j is occluded
						m_Landmarks[j].m_Visible = false;
					else 
					{
						m_Landmarks[i].m_Visible = false; // j is in front, i is occluded 
						// Once i is hidden, the rest of its comparisons are skipped. A landmark
						// already hidden still acts as j here, so it can hide others.
						break;
					}
				}
			}
		}
		
		// Return count of visible
		int numVis = 0;
		for( int i = 0; i < m_Landmarks.length; i++ ) 
		{
			if( m_Landmarks[i].m_Visible ) numVis += 1;
		}
		return numVis;
	}
	
	// Return an angle in -pi < angle <= pi
	private double angleDiffRad( double ang1, double ang2 )
	{
		// The loops bring any finite difference into range. For example, 3*pi/2 becomes -pi/2, and
		// -pi becomes pi.
		double diff = ang1 - ang2;
		while( diff > Math.PI ) diff -= (2.0 * Math.PI);
		while( diff <= -Math.PI ) diff += (2.0 * Math.PI);
		return diff;
	}
	
	public static void main( String[] args ) 
	{
		SensorModel sm = new SensorModel();
		WorldModel worldModel = new WorldModel();
		boolean readOK = worldModel.readLandmarksFromFile( "map1.txt" );
		if( !readOK ) System.exit(1);
		worldModel.printLandmarkList();
		Measurement[] meas = worldModel.getMeasurements(1.0, 9.0, -2.0, sm );
		if( meas != null )
		{
			for( int i = 0; i < meas.length; i++ )
				System.out.println( (meas[i].m_Id) + " " + meas[i].m_Bearing + " " + meas[i].m_Range );
		}
		else
		{
			System.out.println( "Found no measurements\n" );
		}
	}
}
