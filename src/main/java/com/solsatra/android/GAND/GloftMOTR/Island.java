package com.solsatra.android.GAND.GloftMOTR;

/**
 * Fixed-capacity arrays. Each add asserts through FloatMath.check when full. clear() resets only
 * the counts, so old references stay in the slots until overwritten.
 */
public final class Island
{
  public Body[] bodies;
  private ContactPair[] pairs;
  private PhysicsConstraint[] constraints;
  private int maxBodies;
  private int maxPairs;
  private int maxConstraints;
  public int bodyCount;
  private int pairCount;
  private int constraintCount;
  private PhysicsListener listener;
  /**
   * Shared by every Island, so a step on any island overwrites the value left by another.
   */
  public static int stepIteration = 0;
  /**
   * These scratch objects are shared by all instances, so two islands must not step at the same
   * time.
   */
  private static Vec2 scratchVecA = new Vec2();
  private static Transform scratchVecB = new Transform();

  /**
   * Also resets the static stepIteration, which all instances share.
   */
  public Island(int maxBodies, int maxPairs, int maxConstraints, PhysicsListener listener)
  {
    this.maxBodies = maxBodies;
    this.maxPairs = maxPairs;
    this.maxConstraints = maxConstraints;
    bodyCount = 0;
    pairCount = 0;
    constraintCount = 0;
    this.listener = listener;
    bodies = new Body[maxBodies];
    pairs = new ContactPair[maxPairs];
    constraints = new PhysicsConstraint[maxConstraints];
    stepIteration = 0;
  }

  /**
   * Stores the reference itself at index bodyCount. A slot left over from before a clear() is
   * simply overwritten.
   */
  final void addBody(Body body)
  {
    FloatMath.require(bodyCount < maxBodies);
    bodies[bodyCount++] = body;
  }

  final void addPair(ContactPair pair)
  {
    FloatMath.require(pairCount < maxPairs);
    pairs[pairCount++] = pair;
  }

  final void addConstraint(PhysicsConstraint constraint)
  {
    FloatMath.require(constraintCount < maxConstraints);
    constraints[constraintCount++] = constraint;
  }

  public final void clear()
  {
    bodyCount = 0;
    pairCount = 0;
    constraintCount = 0;
  }

  /**
   * step.dt is the time step and step.iterations the iteration count for both velocity and position
   * solving. Order: integrate velocities, solve, integrate positions, correct, report contacts,
   * then sleep.
   */
  public final void step(TimeStep step, Vec2 gravity, boolean correctPositions, boolean allowSleep)
  {
    for (int index = 0; index < bodyCount; ++index)
    {
      Body b = bodies[index];
      // Static bodies get no gravity, and their force and torque are not cleared here.
      if (b.isStatic())
      {
        continue;
      }
      else
      {
        // Gravity is added as an acceleration and is not scaled by mass. Example: invMass 0.5,
        // force.x 10, gravity 0 and dt 0.1 add 0.5 to velocity.x.
        b.velocity.x += (gravity.x + (b.invMass * b.force.x)) * step.dt;
        b.velocity.y += (gravity.y + (b.invMass * b.force.y)) * step.dt;
        b.angularVelocity += b.invInertia * b.torque * step.dt;
        // Accumulated force and torque are cleared here, so they must be applied again every step.
        b.force.set(0.0f, 0.0f);
        b.torque = 0.0f;
        // The damping factor is clamped to [0, 1]. Example: dt 0.016 with damping 0.5 gives 0.992.
        // When dt times damping exceeds 1, the factor is 0 and the body stops.
        b.velocity.scaleBy(FloatMath.max(0.0f, Math.min(MathUtil.identity(1.0f) - (step.dt * b.linearDamping), MathUtil.identity(1.0f))));
        b.angularVelocity *= FloatMath.max(0.0f, Math.min(MathUtil.identity(1.0f) - (step.dt * b.angularDamping), MathUtil.identity(1.0f)));
        // Speed is capped at maxLinearVelocity, compared squared to avoid a square root.
        if (Vec2.dot(b.velocity, b.velocity) > FloatConstants.maxLinearVelocitySq)
        {
          b.velocity.normalize();
          b.velocity.scaleBy(FloatConstants.maxLinearVelocity);
        }
        // Angular speed is clamped to plus or minus maxAngularVelocity, keeping its sign.
        if ((b.angularVelocity * b.angularVelocity) > FloatConstants.maxAngularVelocitySq)
        {
          if (b.angularVelocity < 0)
          {
            b.angularVelocity = -FloatConstants.maxAngularVelocity;
          }
          else
          {
            b.angularVelocity = FloatConstants.maxAngularVelocity;
          }
        }
      }
    }
    // The solver is rebuilt every step from pairs[0..pairCount), so stale slots past pairCount are
    // never read.
    ConstraintSolver solver = new ConstraintSolver(step, pairs, pairCount);
    // Warm start runs before the constraints' preStep and the velocity iterations.
    solver.warmStart();
    for (int index = 0; index < constraintCount; ++index)
    {
      constraints[index].preStep(step);
    }
    // With step.iterations 0, no velocities are solved, but storeImpulses still runs.
    for (int index = 0; index < step.iterations; ++index)
    {
      solver.solveVelocities();
      for (int index2 = 0; index2 < constraintCount; ++index2)
      {
        constraints[index2].solveVelocity(step);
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
        // Positions advance with the velocities after solving, not with the velocities from the
        // start of the step.
        b.state.center.x += step.dt * b.velocity.x;
        b.state.center.y += step.dt * b.velocity.y;
        b.state.angle += step.dt * b.angularVelocity;
        b.syncTransform();
      }
    }
    if (correctPositions)
    {
      // stepIteration is static. After a break it holds the index of the converging iteration; if
      // nothing converged, it equals step.iterations.
      for (stepIteration = 0; stepIteration < step.iterations; ++stepIteration)
      {
        boolean positionSolved = solver.solvePositions(FloatConstants.baumgarte);
        boolean constraintsSolved = true;
        for (int index = 0; index < constraintCount; ++index)
        {
          // isConverged is called on every constraint, even after one has already reported false.
          boolean status = constraints[index].isConverged();
          // Once any constraint reports not converged, the flag stays false for this iteration.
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
    Contact[] contacts = new Contact[solver.contacts.items.size()];
    for (int index = 0; index < contacts.length; index++)
    {
      contacts[index] = (Contact) solver.contacts.get(index);
    }
    if (listener != null)
    {
      for (int index = 0; index < pairCount; ++index)
      {
        ContactPair pair = pairs[index];
        // One event object is shared by all points of a pair, and its normal and position are
        // overwritten per point. A listener must copy any value it keeps.
        ContactEvent event = new ContactEvent();
        event.shapeA = pair.objectA;
        event.shapeB = pair.objectB;
        // The event position is computed in the frame of shapeA's body.
        Body body = event.shapeA.getBody();
        // Only the first manifoldCount batches are read, whatever the size of the list.
        int batchCount = pair.manifoldCount;
        BaseList batches = pair.getBatches();
        for (int batchIndex = 0; batchIndex < batchCount; ++batchIndex)
        {
          ContactBatch batch = (ContactBatch) batches.get(batchIndex);
          event.normal.set(batch.normal);
          for (int pointIndex = 0; pointIndex < batch.pointCount; ++pointIndex)
          {
            ManifoldPoint point = batch.points[pointIndex];
            point.getLocalPointA(scratchVecA);
            body.copyTransformTo(scratchVecB);
            Transform.mul(event.position, scratchVecB, scratchVecA);
            // Flag 2 marks a contact that has not been reported yet
            if ((point.id.features.flags & 2) != 0)
            {
              // Clearing the flag limits the report to once per contact. A ContactId is
              // built for every contact, reported or not.
              point.id.features.flags &= ~2;
              new ContactId(point.id);
              listener.onContact(event);
            }
            else
            {
              new ContactId(point.id);
            }
          }
        }
      }
    }
    if (allowSleep)
    {
      // If every body has zero invMass, minSleepTime stays at Float.MAX_VALUE and all bodies are
      // put to sleep.
      float minSleepTime = MathUtil.identity(Float.MAX_VALUE);
      float linTolSqr = FloatConstants.linearSleepTolerance * FloatConstants.linearSleepTolerance;
      float angTolSqr = FloatConstants.angularSleepTolerance * FloatConstants.angularSleepTolerance;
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
          // Example: with dt 0.016, a body still for 30 steps reaches a sleepTimer of about 0.48.
          b.sleepTimer += step.dt;
          minSleepTime = Math.min(minSleepTime, b.sleepTimer);
        }
      }
      // All bodies, static ones included, are put to sleep together.
      if (minSleepTime >= FloatConstants.timeToSleep)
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
