package com.solsatra.android.GAND.GloftMOTR;

/**
 * Motion of a body over one step: center and angle at its start (center0, angle0) and now.
 */
public final class BodyState
{
  public Vec2 localCenter = new Vec2();
  public Vec2 center0 = new Vec2();
  public Vec2 center = new Vec2();
  public float angle0;
  public float angle;
  public float t0;
}
