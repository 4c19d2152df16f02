package com.solsatra.android.GAND.GloftMOTR;

/**
 * Convex polygon object (type 3), with outward edge normals and centroid in the body frame.
 */
public final class PolygonObject extends SceneObject
{
  public Vec2[] vertices;
  public Vec2[] normals;
  public Vec2 centroid = new Vec2();
  public int vertexCount;
  private static Vec2 tmpA = new Vec2();
  private static Vec2 tmpB = new Vec2();

  /**
   * Vertices must be counter-clockwise, with consecutive vertices distinct, for the normals to be
   * outward unit vectors.
   */
  private PolygonObject(ObjectParams params)
  {
    super(params);
    this.type = 3;
    PolygonParams polygon = (PolygonParams) params;
    this.vertexCount = polygon.vertexCount;
    this.vertices = new Vec2[this.vertexCount];
    this.normals = new Vec2[this.vertexCount];
    for (int i = 0; i < this.vertexCount; ++i)
    {
      // Copied, so later changes to the params do not move the polygon.
      this.vertices[i] = new Vec2(polygon.vertices[i].x, polygon.vertices[i].y);
    }
    for (int i = 0; i < this.vertexCount; ++i)
    {
      Vec2 next = this.vertices[i + 1 < this.vertexCount ? i + 1 : 0];
      next.subtractInto(tmpA, this.vertices[i]);
      this.normals[i] = new Vec2();
      Vec2.crossInto(this.normals[i], tmpA, 1.0F);
      this.normals[i].normalize();
    }
    MassData massData = new MassData();
    // Density 1 is used here only to get the centroid.
    computeMass(massData, 1.0F);
    this.centroid.set(massData.center);
  }

  public static PolygonObject obtain(ObjectParams params)
  {
    return new PolygonObject(params);
  }

  /**
   * Drops the links of a destroyed polygon.
   */
  public static void release(PolygonObject object)
  {
    object.next = null;
    object.body = null;
    object.userData = null;
  }

  public final void computeAabb(Aabb output, Transform xf)
  {
    // The bounds start inverted so the first vertex sets both. With no vertices they stay
    // inverted.
    output.lower.set(Float.MAX_VALUE, Float.MAX_VALUE);
    output.upper.set(-Float.MAX_VALUE, -Float.MAX_VALUE);
    for (int i = 0; i < this.vertexCount; ++i)
    {
      Transform.mul(tmpA, xf, this.vertices[i]);
      output.lower.set(Math.min(output.lower.x, tmpA.x), Math.min(output.lower.y, tmpA.y));
      output.upper.set(FloatMath.max(output.upper.x, tmpA.x), FloatMath.max(output.upper.y, tmpA.y));
    }
  }

  public final void computeSweptAabb(Aabb output, Transform xf1, Transform xf2)
  {
    // Allocates a new Aabb on every call.
    Aabb second = new Aabb();
    computeAabb(output, xf1);
    computeAabb(second, xf2);
    output.lower.set(Math.min(output.lower.x, second.lower.x), Math.min(output.lower.y, second.lower.y));
    output.upper.set(FloatMath.max(output.upper.x, second.upper.x), FloatMath.max(output.upper.y, second.upper.y));
  }

  public final void computeMass(MassData massData)
  {
    computeMass(massData, this.density);
  }

  /**
   * Sums the triangles (origin, v[i], v[i+1]) for area, center and inertia about the body
   * origin.
   */
  private void computeMass(MassData massData, float density)
  {
    float area = 0.0F;
    float cx = 0.0F;
    float cy = 0.0F;
    float inertia = 0.0F;
    for (int i = 0; i < this.vertexCount; ++i)
    {
      Vec2 e1 = this.vertices[i];
      Vec2 e2 = this.vertices[i + 1 < this.vertexCount ? i + 1 : 0];
      float d = Vec2.cross(e1, e2);
      float triangleArea = 0.5F * d;
      area += triangleArea;
      cx += triangleArea * (e1.x + e2.x) / 3.0F;
      cy += triangleArea * (e1.y + e2.y) / 3.0F;
      float intx2 = (e1.x * e1.x + e2.x * e1.x + e2.x * e2.x) / 12.0F;
      float inty2 = (e1.y * e1.y + e2.y * e1.y + e2.y * e2.y) / 12.0F;
      inertia += d * (intx2 + inty2);
    }
    massData.mass = density * area;
    // A degenerate polygon leaves center as it was instead of dividing by a near-zero area.
    if (area > FloatConstants.epsilon)
    {
      massData.center.set(cx / area, cy / area);
    }
    massData.inertia = density * inertia;
  }

  public final void updateSweepRadius(Vec2 localCenter)
  {
    // The farthest vertex from localCenter.
    this.sweepRadius = 0.0F;
    for (int i = 0; i < this.vertexCount; ++i)
    {
      this.vertices[i].subtractInto(tmpA, localCenter);
      this.sweepRadius = FloatMath.max(this.sweepRadius, tmpA.length());
    }
  }
}
