package com.solsatra.android.GAND.GloftMOTR;

/**
 *         Glossary of commonly used terms and abbreviations:
 *         <p>
 *         <br>
 *         - Degrees - RADIANS*180/π <br>
 *         - Radians - DEGREES*π/180
 */
public final class FloatConstants
{

	/**
	 * Epsilon floating-point constant
	 */
	public static final float epsilon = MathUtil.identity(1.192092896e-07f);

	/**
	 * pi floating-point constant
	 */
	private static float pi = MathUtil.getPi();

	/**
	 * base unit multiplier
	 */
	private static float unitScale = MathUtil.identity(1.0f);

	/**
	 * time unit multiplier
	 */
	private static float timeScale = MathUtil.identity(1.0f);

	// ------------------------------------------------------------

	/**
	 * collision and constraint tolerance, in length units
	 */
	public static final float linearSlop = MathUtil.identity(0.005f) * unitScale;

	/**
	 * angular tolerance, in radians
	 */
	public static final float angularSlop = MathUtil.identity(2.0f) / MathUtil.identity(180.0f) * pi;

	/**
	 * approach speed below which contacts do not bounce
	 */
	public static final float velocityThreshold = MathUtil.identity(1.0f) * unitScale / timeScale;

	/**
	 * largest position correction in one step
	 */
	public static final float maxLinearCorrection = MathUtil.identity(0.2f) * unitScale;

	/**
	 * largest angle correction in one step, in radians
	 */
	public static final float maxAngularCorrection = MathUtil.identity(8.0f) / MathUtil.identity(180.0f) * pi;

	/**
	 * share of the contact overlap corrected in one position iteration
	 */
	public static final float baumgarte = MathUtil.identity(0.2f);

	/**
	 * time a body must rest before it sleeps
	 */
	public static final float timeToSleep = MathUtil.identity(0.5f) * timeScale;

	/**
	 * speed under which a body may sleep
	 */
	public static final float linearSleepTolerance = MathUtil.identity(0.01f) * unitScale / timeScale;

	/**
	 * angular speed under which a body may sleep
	 */
	public static final float angularSleepTolerance = MathUtil.identity(2.0f) / MathUtil.identity(180.0f) / timeScale;

	/**
	 * additional handling offset applied to drag events
	 */
	public static final float maxOffset = MathUtil.identity(8.0f) * linearSlop;

	/**
	 * largest linear speed
	 */
	public static final float maxLinearVelocity = MathUtil.identity(36.0f);

	/**
	 * largest linear speed squared
	 */
	public static final float maxLinearVelocitySq = maxLinearVelocity * maxLinearVelocity;

	/**
	 * largest angular speed
	 */
	public static final float maxAngularVelocity = MathUtil.identity(250.0f);

	/**
	 * largest angular speed squared
	 */
	public static final float maxAngularVelocitySq = maxAngularVelocity * maxAngularVelocity;

}
