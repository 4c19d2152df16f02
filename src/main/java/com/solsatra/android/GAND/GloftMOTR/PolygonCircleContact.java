package com.solsatra.android.GAND.GloftMOTR;

/**
 * Contact of a polygon (objectA) and a circle (objectB).
 */
public final class PolygonCircleContact extends ContactPair
{
  /**
   * Static scratch vectors are shared by every instance, so collide must not run on two threads at
   * once.
   */
  private static Vec2 center = new Vec2();
  private static Vec2 localCenter = new Vec2();
  private static Vec2 local = new Vec2();
  private static Vec2 point = new Vec2();

  PolygonCircleContact(SceneObject polygon, SceneObject circle)
  {
    super(polygon, circle);
  }

  final void collide(ContactBatch manifold, Transform xfA, Transform xfB)
  {
    PolygonObject polygon = (PolygonObject) this.objectA;
    ShapeObject circle = (ShapeObject) this.objectB;
    // Reset first, so every early return leaves an empty manifold.
    manifold.pointCount = 0;
    Transform.mul(center, xfB, circle.center);
    // The circle center is moved into the polygon's local frame, where vertices and normals are
    // defined.
    Transform.mulTranspose(localCenter, xfA, center);
    float radius = circle.radius;
    int count = polygon.vertexCount;
    // The edge of least penetration.
    int normalIndex = 0;
    float separation = -Float.MAX_VALUE;
    for (int i = 0; i < count; ++i)
    {
      localCenter.subtractInto(local, polygon.vertices[i]);
      float s = Vec2.dot(polygon.normals[i], local);
      // The center is farther than the radius outside this edge, so the shapes cannot touch.
      if (s > radius)
      {
        return;
      }
      if (s > separation)
      {
        separation = s;
        normalIndex = i;
      }
    }
    // A separation below epsilon also covers a center lying on an edge.
    if (separation < FloatConstants.epsilon)
    {
      // The center is inside the polygon.
      Matrix22.mul(manifold.normal, xfA.rotation, polygon.normals[normalIndex]);
      point.x = center.x - radius * manifold.normal.x;
      point.y = center.y - radius * manifold.normal.y;
      manifold.pointCount = 1;
      setPoint(manifold.points[0], point, separation - radius, normalIndex, xfA, xfB);
      return;
    }
    // Nearest point of that edge to the center: a vertex or a point inside the edge.
    Vec2 v1 = polygon.vertices[normalIndex];
    // After the last vertex, the index wraps to vertex 0 to close the polygon.
    Vec2 v2 = polygon.vertices[normalIndex + 1 < count ? normalIndex + 1 : 0];
    float ex = v2.x - v1.x;
    float ey = v2.y - v1.y;
    float length = MathUtil.sqrt(ex * ex + ey * ey);
    // A zero-length edge produces no contact.
    if (length < FloatConstants.epsilon)
    {
      return;
    }
    ex /= length;
    ey /= length;
    float u = (localCenter.x - v1.x) * ex + (localCenter.y - v1.y) * ey;
    int key;
    if (u <= 0.0F)
    {
      local.set(v1);
      // Keys from 0x100 up mark vertex features and plain indices mark edge interiors. Example:
      // vertex 2 gives 0x102, and the inside of edge 2 gives 2.
      key = 0x100 + normalIndex;
    }
    else if (u >= length)
    {
      local.set(v2);
      key = 0x100 + (normalIndex + 1 < count ? normalIndex + 1 : 0);
    }
    else
    {
      local.set(v1.x + u * ex, v1.y + u * ey);
      key = normalIndex;
    }
    // local becomes the vector from the nearest polygon point to the circle center.
    localCenter.subtractInto(local, local);
    float dist = local.normalize();
    if (dist > radius)
    {
      return;
    }
    // The normal points from the polygon toward the circle and is rotated into world space.
    Matrix22.mul(manifold.normal, xfA.rotation, local);
    // The contact point lies on the circle's surface, on the side facing the polygon.
    point.x = center.x - radius * manifold.normal.x;
    point.y = center.y - radius * manifold.normal.y;
    manifold.pointCount = 1;
    setPoint(manifold.points[0], point, dist - radius, key, xfA, xfB);
  }
}
