package com.solsatra.android.GAND.GloftMOTR;

/**
 * Circle object (type 2).
 */
public final class ShapeObject extends SceneObject
{
  public float radius;
  public Vec2 center = new Vec2();
  private static Vec2 tmpA = new Vec2();
  private static Vec2 tmpB = new Vec2();

  public ShapeObject(ObjectParams params)
  {
    super(params);
    this.type = 2;
    CircleParams circle = (CircleParams) params;
    this.radius = circle.radius;
    this.center.set(circle.center);
  }

  public final void computeAabb(Aabb output, Transform xf)
  {
    // The box is the circle's world center widened by the radius on every side.
    Transform.mul(tmpA, xf, this.center);
    output.lower.set(tmpA.x - this.radius, tmpA.y - this.radius);
    output.upper.set(tmpA.x + this.radius, tmpA.y + this.radius);
  }

  public final void computeSweptAabb(Aabb output, Transform xf1, Transform xf2)
  {
    Transform.mul(tmpA, xf1, this.center);
    Transform.mul(tmpB, xf2, this.center);
    // Covers the circle at both transforms. For example, centers (0,0) and (4,0) with radius 1
    // give (−1,−1) to (5,1).
    output.lower.set(Math.min(tmpA.x, tmpB.x) - this.radius, Math.min(tmpA.y, tmpB.y) - this.radius);
    output.upper.set(FloatMath.max(tmpA.x, tmpB.x) + this.radius, FloatMath.max(tmpA.y, tmpB.y) + this.radius);
  }

  public final void computeMass(MassData massData)
  {
    // Mass = density·π·r². For example, density 2 and radius 1 give 2π.
    massData.mass = this.density * MathUtil.getPi() * this.radius * this.radius;
    massData.center.set(this.center);
    // Inertia about the body origin.
    massData.inertia = massData.mass * (0.5F * this.radius * this.radius + Vec2.dot(this.center, this.center));
  }

  public final void updateSweepRadius(Vec2 localCenter)
  {
    // Farthest reach from localCenter. For example, center (3,4), localCenter (0,0) and radius 1
    // give 6.
    this.center.subtractInto(tmpA, localCenter);
    this.sweepRadius = tmpA.length() + this.radius;
  }
}
