/*
 * A class for storing the pose of the robot or sensor, also handles geometric transformations.
 *
 */

public class Pose {

	public void setX(double m_X) {
		this.m_X = m_X;
	}

	public void setY(double m_Y) {
		this.m_Y = m_Y;
	}

	public void setPose(double x, double y, double theta) {
		setX(x);
		setY(y);
		setTheta(theta);
	}

	public void setPose(Pose pose) {
		setPose(pose.getX(), pose.getY(), pose.getTheta());
	}

	public void setTheta(double m_Theta) {
		this.m_Theta = m_Theta;
	}

	public double getX() {
		return m_X;
	}

	public double getY() {
		return m_Y;
	}

	public double getTheta() {
		return m_Theta;
	}

	private double m_X;
	private double m_Y;
	private double m_Theta;

	public Pose()
	{
		setX(0.0);
		setY(0.0);
		setTheta(0.0);
	}

	/**
	 * Copies the three values, so later changes to pose do not affect this one.
	 */
	public Pose(Pose pose)
	{
		setPose(pose.getX(), pose.getY(), pose.getTheta());
	}

	public Pose(double x, double y, double theta)
	{
		setPose(x,y,theta);
	}

	public void print()
	{
		System.out.println("x=" + m_X + " y=" + m_Y + " theta=" +m_Theta);
	}

	/**
	 * Returns this pose followed by control, with control given in this pose's frame: control's
	 * x,y are rotated by this theta and shifted by this position, and the headings add. With
	 * p1=(1,2,pi/2) and p2=(2,3,0) from main, x = 0-3+1 = -2, y = 2+0+2 = 4, theta = pi/2.
	 */
	public Pose compound(Pose control)
	{
		Pose res = new Pose();
		res.setX(control.getX() * Math.cos(getTheta()) - control.getY()
				* Math.sin(getTheta()) + getX());

		res.setY(control.getX() * Math.sin(getTheta()) + control.getY()
				* Math.cos(getTheta()) + getY());

		res.setTheta(getTheta() + control.getTheta());

		// Brings the summed heading back into [-pi, pi] by adding or subtracting 2pi, so 5pi/4
		// becomes -3pi/4; exactly pi or -pi is left as it is.
		while (res.getTheta() > Math.PI) {
			res.setTheta(res.getTheta() - 2.0 * Math.PI);
		}
		while (res.getTheta() < -Math.PI) {
			res.setTheta(res.getTheta() + 2.0 * Math.PI);
		}

		return res;
	}

	/**
	 * Returns the pose that, compounded onto this one, gives the origin: for p1=(1,2,pi/2) it
	 * gives (-2,1,-pi/2), and p1.compound of that is (0,0,0) up to rounding. The heading is only
	 * negated, not wrapped.
	 */
	public Pose invCompound()
	{
		Pose res = new Pose();
		res.setX(-getX() * Math.cos(getTheta()) - getY() * Math.sin(getTheta()));
		res.setY(getX() * Math.sin(getTheta()) - getY() * Math.cos(getTheta()));
		res.setTheta(-getTheta());
		return res;
	}

	public static void main(String[] args) {

		Pose pose1;
		Pose pose2;

		pose1 = new Pose(1, 2, Math.PI / 2);
		System.out.print("p1: "); pose1.print();
		pose2 = new Pose(2, 3, 0.0);
		System.out.print("p2: "); pose2.print();

		System.out.print("inv(p1): "); pose1.invCompound().print();
		System.out.print("inv(p2): "); pose2.invCompound().print();
		System.out.print("p1+p2: "); pose1.compound(pose2).print();
	}
}
