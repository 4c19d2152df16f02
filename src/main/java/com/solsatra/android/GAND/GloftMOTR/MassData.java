package com.solsatra.android.GAND.GloftMOTR;

/**
 * Mass, local center of mass and rotational inertia about the body origin.
 */
public final class MassData
{
  public float mass;
  /**
   * Allocated here, so center is never null on a new instance.
   */
  public Vec2 center = new Vec2();
  public float inertia;
}
