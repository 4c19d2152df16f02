package com.solsatra.android.GAND.GloftMOTR;

/**
 * The physics world: bodies, joints and the contacts the broad phase finds between their
 * objects. step() updates the contacts, solves each island of touching or jointed bodies through
 * Island, then moves the objects in the broad phase. Bodies, objects and joints cannot be
 * created or destroyed while a step runs (locked).
 */
public final class World
{
  public static boolean warmStarting = true;
  public boolean locked;
  public SpatialIndex broadPhase;
  public Vec2 gravity;
  public boolean allowSleep;
  public PhysicsListener listener;
  public CollisionRule filter = new ShouldCollideFilter();
  /** The game's camera: its centre is where the view looks. */
  public Viewport viewport = new Viewport() {};
  public Body bodyList;
  public int bodyCount;
  public ContactPair contactList;
  public int contactCount;
  public PhysicsConstraint jointList;
  public int jointCount;
  private TimeStep timeStep = new TimeStep();

  /**
   * Objects must stay inside bounds; a body whose objects leave it is frozen.
   */
  public World(Aabb bounds, Vec2 gravity, boolean allowSleep)
  {
    this.broadPhase = new SpatialIndex(bounds, this);
    this.gravity = gravity;
    this.allowSleep = allowSleep;
  }

  /**
   * Type 0 is a static body, type 1 a dynamic one.
   */
  public final Body createBody(BodyDef def, int type)
  {
    // The explicit check below keeps a locked world unchanged even if require returns.
    FloatMath.require(!this.locked);
    if (this.locked)
    {
      return null;
    }
    Body body = new Body();
    body.init(def, type, this);
    // The new body goes to the front of the doubly linked list, so bodyList is always the head.
    body.nextBody = this.bodyList;
    if (this.bodyList != null)
    {
      this.bodyList.prevBody = body;
    }
    this.bodyList = body;
    ++this.bodyCount;
    return body;
  }

  /**
   * Destroys the body's joints, contacts and objects too.
   */
  public final void destroyBody(Body body)
  {
    FloatMath.require(!this.locked);
    if (this.locked)
    {
      return;
    }
    // destroyJoint unlinks this edge from body.joints, so each pass removes the head and the loop
    // ends.
    while (body.joints != null)
    {
      destroyJoint(body.joints.constraint);
    }
    SceneObject object = body.objects;
    while (object != null)
    {
      // next is read before the object is recycled, since the object is not touched after that.
      SceneObject next = object.next;
      object.detach(this.broadPhase);
      SceneObject.recycle(object);
      object = next;
    }
    body.objects = null;
    body.objectCount = 0;
    if (body.prevBody != null)
    {
      body.prevBody.nextBody = body.nextBody;
    }
    if (body.nextBody != null)
    {
      body.nextBody.prevBody = body.prevBody;
    }
    if (body == this.bodyList)
    {
      this.bodyList = body.nextBody;
    }
    --this.bodyCount;
  }

  /**
   * Definition types: 2 RevoluteJointDef (revolute), 3 PrismaticJointDef (prismatic), 4
   * DistanceJointDef (distance).
   */
  public final PhysicsConstraint createJoint(ConstraintDef def)
  {
    FloatMath.require(!this.locked);
    if (this.locked)
    {
      return null;
    }
    PhysicsConstraint joint;
    if (def.type == 2)
    {
      joint = new RevoluteJoint((RevoluteJointDef) def);
    }
    else if (def.type == 3)
    {
      joint = new PrismaticJoint((PrismaticJointDef) def);
    }
    else if (def.type == 4)
    {
      joint = new DistanceJoint((DistanceJointDef) def);
    }
    else
    {
      FloatMath.require(false);
      return null;
    }
    joint.next = this.jointList;
    if (this.jointList != null)
    {
      this.jointList.prev = joint;
    }
    this.jointList = joint;
    ++this.jointCount;
    // Each joint has one edge in each body's list, pointing at the other body.
    link(joint.edgeA, joint, joint.bodyA, joint.bodyB);
    link(joint.edgeB, joint, joint.bodyB, joint.bodyA);
    // The two bodies' pairs are filtered again, so the new joint's rule also applies to pairs the
    // broad phase already holds.
    if (!def.collideConnected)
    {
      refilter(joint.bodyA, joint.bodyB);
    }
    return joint;
  }

  public final void destroyJoint(PhysicsConstraint joint)
  {
    FloatMath.require(!this.locked);
    if (this.locked)
    {
      return;
    }
    if (joint.prev != null)
    {
      joint.prev.next = joint.next;
    }
    if (joint.next != null)
    {
      joint.next.prev = joint.prev;
    }
    if (joint == this.jointList)
    {
      this.jointList = joint.next;
    }
    --this.jointCount;
    unlink(joint.edgeA, joint.bodyA);
    unlink(joint.edgeB, joint.bodyB);
    // Both bodies are woken so the loss of the joint takes effect on them.
    joint.bodyA.wakeUp();
    joint.bodyB.wakeUp();
    if (!joint.collideConnected)
    {
      refilter(joint.bodyA, joint.bodyB);
    }
  }

  public final void step(float dt, int iterations)
  {
    this.locked = true;
    this.timeStep.dt = dt;
    // A zero or negative dt gives invDt 0 instead of a division by zero.
    this.timeStep.invDt = dt > 0.0F ? MathUtil.identity(1.0F) / dt : 0.0F;
    this.timeStep.iterations = iterations;
    for (ContactPair pair = this.contactList; pair != null; pair = pair.next)
    {
      // Contacts are updated unless both bodies sleep.
      if (!pair.objectA.body.isSleeping() || !pair.objectB.body.isSleeping())
      {
        pair.update();
      }
    }
    // With dt <= 0 contacts are still updated, but no island is solved and nothing moves.
    if (dt > 0.0F)
    {
      solve(this.timeStep);
    }
    this.locked = false;
  }

  /**
   * Gathers each island from an awake dynamic body through its contacts and joints and solves
   * it; static bodies end an island's search and may be in several islands. Body flag 0x4 marks
   * a body already in the island, as skipped does a contact or joint.
   */
  private void solve(TimeStep step)
  {
    // Capacities are the world totals, so any island fits.
    Island island = new Island(this.bodyCount, this.contactCount, this.jointCount, this.listener);
    for (Body b = this.bodyList; b != null; b = b.nextBody)
    {
      b.flags &= ~0x4;
    }
    for (ContactPair pair = this.contactList; pair != null; pair = pair.next)
    {
      pair.skipped = false;
    }
    for (PhysicsConstraint joint = this.jointList; joint != null; joint = joint.next)
    {
      joint.skipped = false;
    }
    // A body is pushed only when it gets 0x4, so within one island each body is pushed at most
    // once and bodyCount slots are enough.
    Body[] stack = new Body[this.bodyCount];
    for (Body seed = this.bodyList; seed != null; seed = seed.nextBody)
    {
      // Static bodies and bodies with any bit of 0xE (0x4 or bits 0x2 and 0x8) never seed an
      // island.
      if ((seed.flags & 0xE) != 0 || seed.isStatic())
      {
        continue;
      }
      island.clear();
      int stackCount = 0;
      stack[stackCount++] = seed;
      // The flag is set on push, not on pop, so a body reached twice is not stacked twice.
      seed.flags |= 0x4;
      while (stackCount > 0)
      {
        Body b = stack[--stackCount];
        island.addBody(b);
        b.flags &= ~0x8;
        // Static bodies join the island but are not searched, so two piles on the same ground stay
        // separate islands.
        if (b.isStatic())
        {
          continue;
        }
        for (ContactEdge edge = b.contacts; edge != null; edge = edge.next)
        {
          ContactPair pair = edge.pair;
          // A pair counts only once per island, and only while active with at least one manifold.
          if (pair.skipped || !pair.isActive() || pair.manifoldCount == 0)
          {
            continue;
          }
          island.addPair(pair);
          pair.skipped = true;
          if ((edge.other.flags & 0x4) == 0)
          {
            stack[stackCount++] = edge.other;
            edge.other.flags |= 0x4;
          }
        }
        for (JointEdge node = b.joints; node != null; node = node.next)
        {
          if (node.constraint.skipped)
          {
            continue;
          }
          island.addConstraint(node.constraint);
          node.constraint.skipped = true;
          if ((node.other.flags & 0x4) == 0)
          {
            stack[stackCount++] = node.other;
            node.other.flags |= 0x4;
          }
        }
      }
      island.step(step, this.gravity, true, this.allowSleep);
      for (int i = 0; i < island.bodyCount; ++i)
      {
        if (island.bodies[i].isStatic())
        {
          // Static bodies lose 0x4 again, so later islands can take them in too.
          island.bodies[i].flags &= ~0x4;
        }
      }
    }
    for (Body b = this.bodyList; b != null; b = b.nextBody)
    {
      // Bodies are synced only if static is false and neither 0x2 nor 0x8 is set.
      if ((b.flags & 0xA) == 0 && !b.isStatic())
      {
        b.sync();
      }
    }
    // The broad phase is committed once, after all bodies have moved.
    this.broadPhase.commit();
  }

  /**
   * The broad phase found two objects overlapping: gives their contact, or null when they may
   * not touch (same body, both static, joined by a joint that keeps them apart, or the filter).
   */
  final Object pairAdded(Object first, Object second)
  {
    SceneObject a = (SceneObject) first;
    SceneObject b = (SceneObject) second;
    if (a.body == b.body || (a.body.isStatic() && b.body.isStatic()) || b.body.jointPreventsCollision(a.body))
    {
      return null;
    }
    if (this.filter != null && !this.filter.shouldCollide(a, b))
    {
      return null;
    }
    ContactPair pair = ContactPair.create(a, b);
    if (pair == null)
    {
      return null;
    }
    pair.next = this.contactList;
    if (this.contactList != null)
    {
      this.contactList.prev = pair;
    }
    this.contactList = pair;
    ++this.contactCount;
    // The bodies are read from the pair, not from a and b, since ContactPair.create may order the
    // objects differently.
    Body bodyA = pair.objectA.body;
    Body bodyB = pair.objectB.body;
    pair.nodeA.pair = pair;
    pair.nodeA.other = bodyB;
    pair.nodeA.next = bodyA.contacts;
    if (bodyA.contacts != null)
    {
      bodyA.contacts.prev = pair.nodeA;
    }
    bodyA.contacts = pair.nodeA;
    pair.nodeB.pair = pair;
    pair.nodeB.other = bodyA;
    pair.nodeB.next = bodyB.contacts;
    if (bodyB.contacts != null)
    {
      bodyB.contacts.prev = pair.nodeB;
    }
    bodyB.contacts = pair.nodeB;
    return pair;
  }

  /**
   * The broad phase lost the overlap of a pair: its contact goes.
   */
  final void pairRemoved(Object contact)
  {
    ContactPair pair = (ContactPair) contact;
    // Only a pair that was touching wakes its bodies.
    if (pair.manifoldCount > 0)
    {
      pair.objectA.body.wakeUp();
      pair.objectB.body.wakeUp();
    }
    if (pair.prev != null)
    {
      pair.prev.next = pair.next;
    }
    if (pair.next != null)
    {
      pair.next.prev = pair.prev;
    }
    if (pair == this.contactList)
    {
      this.contactList = pair.next;
    }
    --this.contactCount;
    unlinkEdge(pair.nodeA, pair.objectA.body);
    unlinkEdge(pair.nodeB, pair.objectB.body);
  }

  private static void unlinkEdge(ContactEdge edge, Body body)
  {
    if (edge.prev != null)
    {
      edge.prev.next = edge.next;
    }
    if (edge.next != null)
    {
      edge.next.prev = edge.prev;
    }
    if (edge == body.contacts)
    {
      body.contacts = edge.next;
    }
  }

  private static void link(JointEdge node, PhysicsConstraint joint, Body body, Body other)
  {
    node.constraint = joint;
    node.other = other;
    // The node becomes the head, so its prev must be null even if it held an old link.
    node.prev = null;
    node.next = body.joints;
    if (body.joints != null)
    {
      body.joints.prev = node;
    }
    body.joints = node;
  }

  private static void unlink(JointEdge node, Body body)
  {
    if (node.prev != null)
    {
      node.prev.next = node.next;
    }
    if (node.next != null)
    {
      node.next.prev = node.prev;
    }
    if (node == body.joints)
    {
      body.joints = node.next;
    }
  }

  /**
   * Puts the objects of the body with fewer objects back into the broad phase, so the pairs of
   * the two bodies are filtered again.
   */
  private void refilter(Body bodyA, Body bodyB)
  {
    // Reattaching one body's objects is enough, because every pair between the two bodies has an
    // object of each; on a tie bodyB is used. For 3 against 5 objects, bodyA's 3 are reattached.
    Body body = bodyA.objectCount < bodyB.objectCount ? bodyA : bodyB;
    for (SceneObject object = body.objects; object != null; object = object.next)
    {
      object.attachTo(this.broadPhase, body.transform);
    }
    this.broadPhase.commit();
  }
}
