package com.solsatra.android.GAND.GloftMOTR;

/**
 * Fixed-capacity arrays. Each add asserts through FloatMath.check when full. clear() resets only
 * the counts, so old references stay in the slots until overwritten.
 */
public final class PhysicsWorld
{
  public Body[] bodies;
  private ContactPair[] joints;
  private PhysicsConstraint[] controllers;
  private int maxBodies;
  private int maxJoints;
  private int maxControllers;
  public int bodyCount;
  private int jointCount;
  private int controllerCount;
  private PhysicsListener listener;
  public static int stepIteration = 0;
  private static Vec2 scratchVecA = new Vec2();
  private static Transform2 scratchVecB = new Transform2();

  /**
   * Also resets the static stepIteration, which all instances share.
   */
  public PhysicsWorld(int maxBodies, int maxJoints, int maxControllers, PhysicsListener listener)
  {
    this.maxBodies = maxBodies;
    this.maxJoints = maxJoints;
    this.maxControllers = maxControllers;
    bodyCount = 0;
    jointCount = 0;
    controllerCount = 0;
    this.listener = listener;
    bodies = new Body[maxBodies];
    joints = new ContactPair[maxJoints];
    controllers = new PhysicsConstraint[maxControllers];
    stepIteration = 0;
  }

  final void addBody(Body body)
  {
    FloatMath.require(bodyCount < maxBodies);
    bodies[bodyCount++] = body;
  }

  final void addJoint(ContactPair joint)
  {
    FloatMath.require(jointCount < maxJoints);
    joints[jointCount++] = joint;
  }

  final void addController(PhysicsConstraint controller)
  {
    FloatMath.require(controllerCount < maxControllers);
    controllers[controllerCount++] = controller;
  }

  public final void clear()
  {
    bodyCount = 0;
    jointCount = 0;
    controllerCount = 0;
  }

  /**
   * dt.coordX is the time step and dt.coordZ the iteration count for both velocity and position
   * solving. Order: integrate velocities, solve, integrate positions, correct, report contacts,
   * then sleep.
   */
  public final void step(Vector3 dt, Vec2 gravity, boolean correctPositions, boolean allowSleep)
  {
    for (int index = 0; index < bodyCount; ++index)
    {
      Body b = bodies[index];
      if (b.isStatic())
      {
        continue;
      }
      else
      {
        b.velocity.x += (gravity.x + (b.invMass * b.force.x)) * dt.coordX;
        b.velocity.y += (gravity.y + (b.invMass * b.force.y)) * dt.coordX;
        b.angularVelocity += b.invInertia * b.pendingImpulse * dt.coordX;
        // Accumulated force and torque are cleared here, so they must be applied again every step.
        b.force.set(0.0f, 0.0f);
        b.pendingImpulse = 0.0f;
        // The damping factor is clamped to [0, 1]. Example: dt 0.016 with damping 0.5 gives 0.992.
        // When dt times damping exceeds 1, the factor is 0 and the body stops.
        b.velocity.scaleBy(FloatMath.max(0.0f, Math.min(MathUtil.identity(1.0f) - (dt.coordX * b.linearDamping), MathUtil.identity(1.0f))));
        b.angularVelocity *= FloatMath.max(0.0f, Math.min(MathUtil.identity(1.0f) - (dt.coordX * b.angularDamping), MathUtil.identity(1.0f)));
        // Speed is capped at borderSize, compared squared to avoid a square root.
        if (Vec2.dot(b.velocity, b.velocity) > FloatConstants.borderSizeSq)
        {
          b.velocity.normalize();
          b.velocity.scaleBy(FloatConstants.borderSize);
        }
        // Angular speed is clamped to plus or minus maxDistance, keeping its sign.
        if ((b.angularVelocity * b.angularVelocity) > FloatConstants.maxDistanceSq)
        {
          if (b.angularVelocity < 0)
          {
            b.angularVelocity = -FloatConstants.maxDistance;
          }
          else
          {
            b.angularVelocity = FloatConstants.maxDistance;
          }
        }
      }
    }
    ConstraintSolver solver = new ConstraintSolver(dt, joints, jointCount);
    // Warm start runs before the controllers' preStep and the velocity iterations.
    solver.warmStart();
    for (int index = 0; index < controllerCount; ++index)
    {
      controllers[index].preStep(dt);
    }
    for (int index = 0; index < dt.coordZ; ++index)
    {
      solver.solveVelocities();
      for (int index2 = 0; index2 < controllerCount; ++index2)
      {
        controllers[index2].solveVelocity(dt);
      }
    }
    // Impulses are stored after the velocity iterations, so the next step's warm start can reuse
    // them.
    solver.storeImpulses();
    for (int index = 0; index < bodyCount; ++index)
    {
      Body b = bodies[index];
      if (b.isStatic())
      {
        continue;
      }
      else
      {
        // The previous pose is saved in center0/angle0 before the body advances.
        b.state.center0.set(b.state.center);
        b.state.angle0 = b.state.angle;
        b.state.center.x += dt.coordX * b.velocity.x;
        b.state.center.y += dt.coordX * b.velocity.y;
        b.state.angle += dt.coordX * b.angularVelocity;
        b.syncTransform();
      }
    }
    if (correctPositions)
    {
      // stepIteration is static. After a break it holds the index of the converging iteration; if
      // nothing converged, it equals dt.coordZ.
      for (stepIteration = 0; stepIteration < dt.coordZ; ++stepIteration)
      {
        boolean positionSolved = solver.solvePositions(FloatConstants.smoothing);
        boolean constraintsSolved = true;
        for (int index = 0; index < controllerCount; ++index)
        {
          boolean status = controllers[index].isConverged();
          // Once any controller reports not converged, the flag stays false for this iteration.
          if (constraintsSolved && status)
          {
            constraintsSolved = true;
          }
          else
          {
            constraintsSolved = false;
          }
        }
        if (positionSolved && constraintsSolved)
        {
          break;
        }
      }
    }
    Contact[] contacts = new Contact[solver.manifolds.items.size()];
    for (int index = 0; index < contacts.length; index++)
    {
      contacts[index] = (Contact) solver.manifolds.get(index);
    }
    if (listener != null)
    {
      for (int index = 0; index < jointCount; ++index)
      {
        ContactPair pair = joints[index];
        ContactEvent event = new ContactEvent();
        event.shapeA = pair.objectA;
        event.shapeB = pair.objectB;
        // The event transform is computed in the frame of shapeA's body.
        Body body = event.shapeA.getGroup();
        int batchCount = pair.manifoldCount;
        BaseSetting batches = pair.getBatches();
        for (int batchIndex = 0; batchIndex < batchCount; ++batchIndex)
        {
          ContactBatch batch = (ContactBatch) batches.get(batchIndex);
          event.normal.set(batch.normal);
          for (int contactIndex = 0; contactIndex < batch.pointCount; ++contactIndex)
          {
            ContactEdge contact = batch.edges[contactIndex];
            contact.getWorldAnchorA(scratchVecA);
            body.copyTransformTo(scratchVecB);
            Transform2.mul(event.transform, scratchVecB, scratchVecA);
            // Flag 2 marks a contact that has not been reported yet
            if ((contact.contact.shape.flags & 2) != 0)
            {
              // Clearing the flag limits the report to once per contact. A ContactCallback is
              // built for every contact, reported or not.
              contact.contact.shape.flags &= ~2;
              new ContactCallback(contact.contact);
              listener.onContact(event);
            }
            else
            {
              new ContactCallback(contact.contact);
            }
          }
        }
      }
    }
    if (allowSleep)
    {
      float minSleepTime = MathUtil.identity(Float.MAX_VALUE);
      float linTolSqr = FloatConstants.tiltFactor * FloatConstants.tiltFactor;
      float angTolSqr = FloatConstants.accelFactor * FloatConstants.accelFactor;
      for (int index = 0; index < bodyCount; ++index)
      {
        Body b = bodies[index];
        // Infinite-mass bodies are skipped and do not affect minSleepTime.
        if (b.invMass == 0.0f)
        {
          continue;
        }
        // Flag 0x10 allows a body to fall asleep
        if ((b.flags & 0x10) == 0)
        {
          b.sleepTimer = 0.0f;
          minSleepTime = 0.0f;
        }
        // A body counts as still only if sleep is allowed and both speeds are within tolerance.
        // Any other body resets minSleepTime to 0 and keeps the whole world awake.
        if (((b.flags & 0x10) == 0) || (b.angularVelocity * b.angularVelocity) > angTolSqr || Vec2.dot(b.velocity, b.velocity) > linTolSqr)
        {
          b.sleepTimer = 0.0f;
          minSleepTime = 0.0f;
        }
        else
        {
          b.sleepTimer += dt.coordX;
          minSleepTime = Math.min(minSleepTime, b.sleepTimer);
        }
      }
      // All bodies, static ones included, are put to sleep together.
      if (minSleepTime >= FloatConstants.minSpeed)
      {
        for (int index = 0; index < bodyCount; ++index)
        {
          Body b = bodies[index];
          // Flag 8 marks a sleeping body
          b.flags |= 8;
          // A new Vec2 replaces the velocity object, so references held elsewhere keep the old
          // one.
          b.velocity = new Vec2(0.0f, 0.0f);
          b.angularVelocity = 0.0f;
        }
      }
    }
  }
}
