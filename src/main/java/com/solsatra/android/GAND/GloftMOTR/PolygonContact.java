package com.solsatra.android.GAND.GloftMOTR;

/**
 * Contact of two polygons: the edge of least penetration is the reference edge, the most
 * opposed edge of the other polygon is clipped against its sides.
 */
public final class PolygonContact extends ContactPair
{
  /**
   * Scratch state is static and shared by every call, so collide must run on one thread and never
   * re-enter itself.
   */
  private static Vec2 tmpA = new Vec2();
  private static Vec2 tmpB = new Vec2();
  private static Vec2 sideNormal = new Vec2();
  private static Vec2 frontNormal = new Vec2();
  private static Vec2 point = new Vec2();
  private static float[] inX = new float[2];
  private static float[] inY = new float[2];
  private static int[] inKey = new int[2];
  private static float[] midX = new float[2];
  private static float[] midY = new float[2];
  private static int[] midKey = new int[2];
  private static float[] outX = new float[2];
  private static float[] outY = new float[2];
  private static int[] outKey = new int[2];
  private static int[] edgeOut = new int[1];

  PolygonContact(SceneObject objectA, SceneObject objectB)
  {
    super(objectA, objectB);
  }

  final void collide(ContactBatch manifold, Transform xfA, Transform xfB)
  {
    PolygonObject polyA = (PolygonObject) this.objectA;
    PolygonObject polyB = (PolygonObject) this.objectB;
    manifold.pointCount = 0;
    float separationA = findMaxSeparation(polyA, xfA, polyB, xfB);
    // Read edgeOut right away: the second findMaxSeparation call overwrites it.
    int edgeA = edgeOut[0];
    // A positive separation is a separating axis, so there is no contact and pointCount stays 0.
    if (separationA > 0.0F)
    {
      return;
    }
    float separationB = findMaxSeparation(polyB, xfB, polyA, xfA);
    int edgeB = edgeOut[0];
    if (separationB > 0.0F)
    {
      return;
    }
    PolygonObject poly1;
    PolygonObject poly2;
    Transform xf1;
    Transform xf2;
    int edge1;
    // flip is 1 when B owns the reference edge; it negates the normal and sets bit 24 of each
    // point key.
    int flip;
    // Prefer A's edge unless B's is clearly better, so the choice does not flicker.
    if (separationB > 0.98F * separationA + 0.001F)
    {
      poly1 = polyB;
      poly2 = polyA;
      xf1 = xfB;
      xf2 = xfA;
      edge1 = edgeB;
      flip = 1;
    }
    else
    {
      poly1 = polyA;
      poly2 = polyB;
      xf1 = xfA;
      xf2 = xfB;
      edge1 = edgeA;
      flip = 0;
    }
    findIncidentEdge(poly1, xf1, edge1, poly2, xf2);
    Vec2 v11 = poly1.vertices[edge1];
    // The last edge wraps round to vertex 0.
    Vec2 v12 = poly1.vertices[edge1 + 1 < poly1.vertexCount ? edge1 + 1 : 0];
    v12.subtractInto(tmpA, v11);
    Matrix22.mul(sideNormal, xf1.rotation, tmpA);
    sideNormal.normalize();
    // This is the reference edge's outward normal in world space, built the same way as the
    // constructor's normals.
    Vec2.crossInto(frontNormal, sideNormal, 1.0F);
    Transform.mul(tmpA, xf1, v11);
    Transform.mul(tmpB, xf1, v12);
    float frontOffset = Vec2.dot(frontNormal, tmpA);
    // Negated because the first clip uses -sideNormal, so it keeps points with sideNormal . p >=
    // sideNormal . v11.
    float sideOffset1 = -Vec2.dot(sideNormal, tmpA);
    float sideOffset2 = Vec2.dot(sideNormal, tmpB);
    // Fewer than two points after either side clip means no manifold, and pointCount stays 0.
    if (clip(midX, midY, midKey, inX, inY, inKey, -sideNormal.x, -sideNormal.y, sideOffset1) < 2)
    {
      return;
    }
    if (clip(outX, outY, outKey, midX, midY, midKey, sideNormal.x, sideNormal.y, sideOffset2) < 2)
    {
      return;
    }
    if (flip == 1)
    {
      frontNormal.negateInto(manifold.normal);
    }
    else
    {
      manifold.normal.set(frontNormal);
    }
    int pointCount = 0;
    for (int i = 0; i < 2; ++i)
    {
      // Depth below the reference face. Only points on or behind it become contact points.
      float separation = frontNormal.x * outX[i] + frontNormal.y * outY[i] - frontOffset;
      if (separation <= 0.0F)
      {
        point.set(outX[i], outY[i]);
        // Key bits 0-7 hold the reference edge, 8-15 the incident vertex, bit 16 the incident
        // edge's end, and bit 24 flip.
        setPoint(manifold.points[pointCount], point, separation, outKey[i] | flip << 24, xfA, xfB);
        ++pointCount;
      }
    }
    manifold.pointCount = pointCount;
  }

  /**
   * Separation of poly2 from edge1 of poly1 along that edge's normal.
   */
  private static float edgeSeparation(PolygonObject poly1, Transform xf1, int edge1, PolygonObject poly2, Transform xf2)
  {
    Vec2 normalWorld = tmpA;
    Matrix22.mul(normalWorld, xf1.rotation, poly1.normals[edge1]);
    // The normal is turned into poly2's frame so its local vertices can be searched without
    // transforming each one.
    Matrix22.rotateInverse(tmpB, xf2.rotation, normalWorld);
    int index = 0;
    // The support vertex is the poly2 vertex deepest against the normal.
    float minDot = Float.MAX_VALUE;
    for (int i = 0; i < poly2.vertexCount; ++i)
    {
      float dot = Vec2.dot(poly2.vertices[i], tmpB);
      if (dot < minDot)
      {
        minDot = dot;
        index = i;
      }
    }
    float nx = normalWorld.x;
    float ny = normalWorld.y;
    Transform.mul(tmpA, xf1, poly1.vertices[edge1]);
    Transform.mul(tmpB, xf2, poly2.vertices[index]);
    return (tmpB.x - tmpA.x) * nx + (tmpB.y - tmpA.y) * ny;
  }

  /**
   * Largest edge separation of poly1 against poly2; its edge goes to edgeOut[0].
   */
  private static float findMaxSeparation(PolygonObject poly1, Transform xf1, PolygonObject poly2, Transform xf2)
  {
    int count1 = poly1.vertexCount;
    // The centroid-to-centroid direction in poly1's frame picks the starting edge for the climb.
    Transform.mul(tmpA, xf2, poly2.centroid);
    Transform.mul(tmpB, xf1, poly1.centroid);
    tmpA.subtract(tmpB);
    Matrix22.rotateInverse(tmpB, xf1.rotation, tmpA);
    int edge = 0;
    float maxDot = -Float.MAX_VALUE;
    for (int i = 0; i < count1; ++i)
    {
      float dot = Vec2.dot(poly1.normals[i], tmpB);
      if (dot > maxDot)
      {
        maxDot = dot;
        edge = i;
      }
    }
    float s = edgeSeparation(poly1, xf1, edge, poly2, xf2);
    edgeOut[0] = edge;
    // On any positive return edgeOut may still hold the starting edge, so callers use it only when
    // the result is <= 0.
    if (s > 0.0F)
    {
      return s;
    }
    int prevEdge = edge - 1 >= 0 ? edge - 1 : count1 - 1;
    float sPrev = edgeSeparation(poly1, xf1, prevEdge, poly2, xf2);
    if (sPrev > 0.0F)
    {
      return sPrev;
    }
    int nextEdge = edge + 1 < count1 ? edge + 1 : 0;
    float sNext = edgeSeparation(poly1, xf1, nextEdge, poly2, xf2);
    if (sNext > 0.0F)
    {
      return sNext;
    }
    int bestEdge;
    float bestSeparation;
    int increment;
    // Climb toward whichever neighbour improves. If neither does, the starting edge is the best.
    if (sPrev > s && sPrev > sNext)
    {
      increment = -1;
      bestEdge = prevEdge;
      bestSeparation = sPrev;
    }
    else if (sNext > s)
    {
      increment = 1;
      bestEdge = nextEdge;
      bestSeparation = sNext;
    }
    else
    {
      return s;
    }
    // Walk one way around the polygon with wrapping indices, and stop at the first edge that is no
    // better.
    for (;;)
    {
      if (increment == -1)
      {
        edge = bestEdge - 1 >= 0 ? bestEdge - 1 : count1 - 1;
      }
      else
      {
        edge = bestEdge + 1 < count1 ? bestEdge + 1 : 0;
      }
      s = edgeSeparation(poly1, xf1, edge, poly2, xf2);
      if (s > 0.0F)
      {
        return s;
      }
      if (s > bestSeparation)
      {
        bestEdge = edge;
        bestSeparation = s;
      }
      else
      {
        break;
      }
    }
    edgeOut[0] = bestEdge;
    return bestSeparation;
  }

  /**
   * Puts the edge of poly2 most opposed to edge1's normal into inX/inY/inKey, in world space.
   */
  private static void findIncidentEdge(PolygonObject poly1, Transform xf1, int edge1, PolygonObject poly2, Transform xf2)
  {
    Matrix22.mul(tmpA, xf1.rotation, poly1.normals[edge1]);
    Matrix22.rotateInverse(tmpB, xf2.rotation, tmpA);
    int index = 0;
    float minDot = Float.MAX_VALUE;
    for (int i = 0; i < poly2.vertexCount; ++i)
    {
      float dot = Vec2.dot(tmpB, poly2.normals[i]);
      if (dot < minDot)
      {
        minDot = dot;
        index = i;
      }
    }
    // The incident edge runs from index to the next vertex, wrapping to 0.
    int i2 = index + 1 < poly2.vertexCount ? index + 1 : 0;
    Transform.mul(tmpA, xf2, poly2.vertices[index]);
    inX[0] = tmpA.x;
    inY[0] = tmpA.y;
    // Same key layout as in collide: reference edge, then incident vertex, then bit 16 for the
    // second end.
    inKey[0] = edge1 | index << 8;
    Transform.mul(tmpA, xf2, poly2.vertices[i2]);
    inX[1] = tmpA.x;
    inY[1] = tmpA.y;
    inKey[1] = edge1 | i2 << 8 | 1 << 16;
  }

  /**
   * Keeps the part of the segment behind the line normal . p = offset.
   */
  private static int clip(float[] ox, float[] oy, int[] okey, float[] ix, float[] iy, int[] ikey, float nx, float ny, float offset)
  {
    int count = 0;
    float distance0 = nx * ix[0] + ny * iy[0] - offset;
    float distance1 = nx * ix[1] + ny * iy[1] - offset;
    if (distance0 <= 0.0F)
    {
      ox[count] = ix[0];
      oy[count] = iy[0];
      okey[count++] = ikey[0];
    }
    if (distance1 <= 0.0F)
    {
      ox[count] = ix[1];
      oy[count] = iy[1];
      okey[count++] = ikey[1];
    }
    // A strict sign change, so an endpoint lying exactly on the line is never added twice. At most
    // two points come out.
    if (distance0 * distance1 < 0.0F)
    {
      // Fraction along the segment where it meets the line: d0 = -1 and d1 = 3 give 0.25.
      float interp = distance0 / (distance0 - distance1);
      ox[count] = ix[0] + interp * (ix[1] - ix[0]);
      oy[count] = iy[0] + interp * (iy[1] - iy[0]);
      // The new point takes the key of the endpoint that lay in front and was cut away.
      okey[count++] = distance0 > 0.0F ? ikey[0] : ikey[1];
    }
    return count;
  }
}
