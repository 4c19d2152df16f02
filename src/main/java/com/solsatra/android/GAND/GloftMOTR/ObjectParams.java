package com.solsatra.android.GAND.GloftMOTR;

/**
 * Parameters for creating a scene object.
 */
public class ObjectParams
{
	/**
	 * Shape type
	 */
	public int type = 1;

	/**
	 * friction and restitution
	 */
	public float friction;
	public float restitution;

	/**
	 * object density
	 */
	public float density;

	/**
	 * masked out by these bits
	 */
	public int maskBits;

	/**
	 * group index. Non-zero if connected to other objects.
	 */
	public int groupIndex;

	/**
	 * belongs to category bits
	 */
	public int categoryBits;

	/**
	 * set to true if the object is a sensor: its contacts are not solved
	 */
	public boolean sensor;

	/**
	 * creates params with default values
	 */
	public ObjectParams()
	{
		// Defaults are set here. type keeps its initializer value of 1.
		reset();
	}

	/**
	 * resets to default values maintaining the previous type flag
	 */
	public final void reset()
	{
		// reset() leaves type unchanged, so params can be reused for the same kind of object.
		friction = MathUtil.identity(0.2f);
		restitution = 0.0f;
		density = 0.0f;
		categoryBits = 1;
		maskBits = 0xFFFF;
		groupIndex = 0;
		sensor = false;
	}

}
