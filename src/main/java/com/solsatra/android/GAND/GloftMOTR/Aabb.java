package com.solsatra.android.GAND.GloftMOTR;

/**
 * Axis-aligned box.
 */
public final class Aabb
{
  public Vec2 lower = new Vec2();
  public Vec2 upper = new Vec2();

  public final boolean overlaps(Aabb b)
  {
    return !(b.lower.x > this.upper.x || b.lower.y > this.upper.y || this.lower.x > b.upper.x || this.lower.y > b.upper.y);
  }
}
