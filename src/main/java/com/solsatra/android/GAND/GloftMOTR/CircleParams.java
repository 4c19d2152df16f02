package com.solsatra.android.GAND.GloftMOTR;

/**
 * Parameters of a circle object (type 2): radius and center in the body frame.
 */
public final class CircleParams extends ObjectParams
{
  public float radius = 1.0F;
  public Vec2 center = new Vec2();

  public CircleParams()
  {
    this.type = 2;
  }
}
