package com.solsatra.android.GAND.GloftMOTR;

/**
 * 3 component vector
 */
public final class Vector3
{
	/**
	 * first coordinate
	 */
	public float coordX;
	
	/**
	 * second coordinate
	 */
	public float coordY;
	
	/**
	 * third coordinate
	 */
	public int coordZ;
}
