package com.solsatra.android.GAND.GloftMOTR;

/**
 * The fields are public and are filled in by the caller before the joint is built; the constructor
 * only sets the defaults.
 */
public final class DistanceJointDef extends ConstraintDef
{
  private static Vec2 compute_tmp = new Vec2();
  public Vec2 localAnchorA = null;
  public Vec2 localAnchorB = null;
  public float length = 0.0F;

  /**
   * Defaults are type 4, both anchors at the origin, and a rest length of 1.
   */
  public DistanceJointDef()
  {
    this.type = 4;
    this.localAnchorA = new Vec2(0.0F, 0.0F);
    this.localAnchorB = new Vec2(0.0F, 0.0F);
    this.length = MathUtil.identity(1.0F);
  }
}
