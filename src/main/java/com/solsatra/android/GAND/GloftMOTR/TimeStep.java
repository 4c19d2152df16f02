package com.solsatra.android.GAND.GloftMOTR;

/**
 * One step of World.step: its length, its inverse and the solver iteration count
 */
public final class TimeStep
{
	/**
	 * step length
	 */
	public float dt;
	
	/**
	 * 1 / dt, or 0 for a zero step
	 */
	public float invDt;
	
	/**
	 * velocity and position iterations
	 */
	public int iterations;
}
