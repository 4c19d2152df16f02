package com.solsatra.android.GAND.GloftMOTR;

/**
 * Solver constraint built by ConstraintSolver from one manifold.
 */
public final class Contact
{
  public Body bodyA;
  public Body bodyB;
  public ContactBatch batch;
  public Vec2 normal = new Vec2();
  public int pointCount;
  public float friction;
  public float restitution;
  public PointConstraint[] points = new PointConstraint[] { new PointConstraint(), new PointConstraint() };
}
