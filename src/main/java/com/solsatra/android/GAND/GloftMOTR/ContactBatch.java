package com.solsatra.android.GAND.GloftMOTR;

/**
 * Contact manifold: up to two points sharing one normal, which points from objectA to objectB.
 */
public final class ContactBatch
{
  public Vec2 normal = new Vec2();
  public int pointCount;
  public ManifoldPoint[] points = new ManifoldPoint[] { new ManifoldPoint(), new ManifoldPoint() };
}
