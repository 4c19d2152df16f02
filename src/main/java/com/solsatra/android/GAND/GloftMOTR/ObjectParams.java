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
	 * initial position
	 */
	public float positionX;
	public float positionY;

	/**
	 * object density
	 */
	public float density;

	/**
	 * belongs to category bits
	 */
	public int maskBits;

	/**
	 * masked out by these bits
	 */
	public int categoryBits;

	/**
	 * group index. Non-zero if connected to other objects.
	 */
	public int groupIndex;

	/**
	 * set to true if the object/group is hidden
	 */
	public boolean hidden;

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
		positionX = MathUtil.identity(0.2f);
		positionY = 0.0f;
		density = 0.0f;
		groupIndex = 1;
		maskBits = 0xFFFF;
		categoryBits = 0;
		hidden = false;
	}

}
