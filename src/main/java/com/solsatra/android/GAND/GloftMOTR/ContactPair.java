package com.solsatra.android.GAND.GloftMOTR;

/**
 * Two objects whose boxes overlap in the broad phase, with their one manifold. The
 * narrow phase of each kind fills the manifold; points whose features match the last step keep
 * their impulses, new points get flag 2 so the step reports them once.
 */
public abstract class ContactPair
{
  public SceneObject objectA;
  public SceneObject objectB;
  public int manifoldCount;
  public float friction;
  public float restitution;
  public ContactBatch manifold = new ContactBatch();
  public ContactPair prev;
  public ContactPair next;
  public ContactEdge nodeA = new ContactEdge();
  public ContactEdge nodeB = new ContactEdge();
  public boolean skipped;
  private BaseList batches = new BaseList();
  private static int[] oldKeys = new int[2];
  private static int[] oldFlags = new int[2];
  private static float[] oldNormal = new float[2];
  private static float[] oldTangent = new float[2];
  private static boolean[] persisted = new boolean[2];

  ContactPair(SceneObject objectA, SceneObject objectB)
  {
    this.objectA = objectA;
    this.objectB = objectB;
    this.friction = MathUtil.sqrt(objectA.friction * objectB.friction);
    this.restitution = FloatMath.max(objectA.restitution, objectB.restitution);
    this.batches.add(this.manifold);
  }

  /**
   * Circle (2) and polygon (3) pairs; a polygon-circle pair always has the polygon as objectA.
   * Other kinds give null.
   */
  static ContactPair create(SceneObject a, SceneObject b)
  {
    if (a.type == 2 && b.type == 2)
    {
      return new CircleContact(a, b);
    }
    if (a.type == 3 && b.type == 2)
    {
      return new PolygonCircleContact(a, b);
    }
    if (a.type == 2 && b.type == 3)
    {
      return new PolygonCircleContact(b, a);
    }
    if (a.type == 3 && b.type == 3)
    {
      return new PolygonContact(a, b);
    }
    return null;
  }

  /**
   * Only pairs of solid objects (no sensor) are solved.
   */
  public final boolean isActive()
  {
    return !this.objectA.sensor && !this.objectB.sensor;
  }

  public final BaseList getBatches()
  {
    return this.batches;
  }

  abstract void collide(ContactBatch manifold, Transform xfA, Transform xfB);

  final void update()
  {
    ContactBatch manifold = this.manifold;
    int oldCount = manifold.pointCount;
    for (int i = 0; i < oldCount; ++i)
    {
      ManifoldPoint point = manifold.points[i];
      oldKeys[i] = point.id.features.key;
      oldFlags[i] = point.id.features.flags;
      oldNormal[i] = point.normalImpulse;
      oldTangent[i] = point.tangentImpulse;
      persisted[i] = false;
    }
    collide(manifold, this.objectA.body.transform, this.objectB.body.transform);
    for (int i = 0; i < manifold.pointCount; ++i)
    {
      ManifoldPoint point = manifold.points[i];
      point.normalImpulse = 0.0F;
      point.tangentImpulse = 0.0F;
      point.id.features.flags = 2;
      for (int j = 0; j < oldCount; ++j)
      {
        if (!persisted[j] && oldKeys[j] == point.id.features.key)
        {
          persisted[j] = true;
          point.normalImpulse = oldNormal[j];
          point.tangentImpulse = oldTangent[j];
          point.id.features.flags = oldFlags[j];
          break;
        }
      }
    }
    this.manifoldCount = manifold.pointCount > 0 ? 1 : 0;
    if (oldCount == 0 && manifold.pointCount > 0)
    {
      this.objectA.body.wakeUp();
      this.objectB.body.wakeUp();
    }
  }

  static void setPoint(ManifoldPoint point, Vec2 position, float separation, int key, Transform xfA, Transform xfB)
  {
    Transform.mulTranspose(point.localPointA, xfA, position);
    Transform.mulTranspose(point.localPointB, xfB, position);
    point.separation = separation;
    point.id.features.key = key;
  }
}
