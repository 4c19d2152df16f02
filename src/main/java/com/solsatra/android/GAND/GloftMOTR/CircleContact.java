package com.solsatra.android.GAND.GloftMOTR;

/**
 * Contact of two circles.
 */
public final class CircleContact extends ContactPair
{
  private static Vec2 centerA = new Vec2();
  private static Vec2 centerB = new Vec2();
  private static Vec2 point = new Vec2();

  CircleContact(SceneObject objectA, SceneObject objectB)
  {
    super(objectA, objectB);
  }

  final void collide(ContactBatch manifold, Transform xfA, Transform xfB)
  {
    ShapeObject a = (ShapeObject) this.objectA;
    ShapeObject b = (ShapeObject) this.objectB;
    manifold.pointCount = 0;
    Transform.mul(centerA, xfA, a.center);
    Transform.mul(centerB, xfB, b.center);
    float dx = centerB.x - centerA.x;
    float dy = centerB.y - centerA.y;
    float distSqr = dx * dx + dy * dy;
    float radiusSum = a.radius + b.radius;
    if (distSqr > radiusSum * radiusSum)
    {
      return;
    }
    float separation;
    if (distSqr < FloatConstants.epsilon)
    {
      separation = -radiusSum;
      manifold.normal.set(0.0F, 1.0F);
    }
    else
    {
      float dist = MathUtil.sqrt(distSqr);
      separation = dist - radiusSum;
      manifold.normal.set(dx / dist, dy / dist);
    }
    // The point lies halfway between the two surfaces.
    point.x = 0.5F * (centerA.x + a.radius * manifold.normal.x + centerB.x - b.radius * manifold.normal.x);
    point.y = 0.5F * (centerA.y + a.radius * manifold.normal.y + centerB.y - b.radius * manifold.normal.y);
    manifold.pointCount = 1;
    setPoint(manifold.points[0], point, separation, 0, xfA, xfB);
  }
}
