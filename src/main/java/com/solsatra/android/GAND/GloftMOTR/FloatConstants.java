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
	private static float screenScale = MathUtil.getPi();

	/**
	 * base unit multiplier
	 */
	private static float unitScale = MathUtil.identity(1.0f);

	/**
	 * adjusted aspect ratio
	 */
	private static float aspectScale = MathUtil.identity(1.0f);

	// ------------------------------------------------------------

	/**
	 * rough value of 'slop' in UI units
	 */
	public static final float touchSlop = MathUtil.identity(0.005f) * unitScale;

	/**
	 * angle step in radians
	 */
	public static final float angleStepRad = MathUtil.identity(2.0f) / MathUtil.identity(180.0f) * screenScale;

	/**
	 * speed modifier
	 */
	public static final float speedFactor = MathUtil.identity(1.0f) * unitScale / aspectScale;

	/**
	 * drag speed
	 */
	public static final float dragSpeed = MathUtil.identity(0.2f) * unitScale;

	/**
	 * maximum rate of turns, in radians
	 */
	public static final float maxTurnRate = MathUtil.identity(8.0f) / MathUtil.identity(180.0f) * screenScale;

	/**
	 * movement smoothing factor
	 */
	public static final float smoothing = MathUtil.identity(0.2f);

	/**
	 * minimum movement speed
	 */
	public static final float minSpeed = MathUtil.identity(0.5f) * aspectScale;

	/**
	 * motion sensor tilt factor
	 */
	public static final float tiltFactor = MathUtil.identity(0.01f) * unitScale / aspectScale;

	/**
	 * accelerometer factor
	 */
	public static final float accelFactor = MathUtil.identity(2.0f) / MathUtil.identity(180.0f) / aspectScale;

	/**
	 * additional handling offset applied to drag events
	 */
	public static final float maxOffset = MathUtil.identity(8.0f) * touchSlop;

	/**
	 * potential field border size
	 */
	public static final float borderSize = MathUtil.identity(36.0f);

	/**
	 * potential field border size squared
	 */
	public static final float borderSizeSq = borderSize * borderSize;

	/**
	 * the max distance from the center where all objects belong
	 */
	public static final float maxDistance = MathUtil.identity(250.0f);

	/**
	 * max distance squared
	 */
	public static final float maxDistanceSq = maxDistance * maxDistance;

}
