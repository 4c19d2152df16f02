package com.solsatra.android.GAND.GloftMOTR;

/**
 * Holds the two anchor points of anchorA and anchorB at restLength apart. The shared static
 * scratch vectors mean no two instances may be solved concurrently.
 */
public final class DistanceJoint extends PhysicsConstraint
{
  private static Vec2 preRotA = new Vec2();
  private static Vec2 preRotB = new Vec2();
  private static Vec2 preWorldA = new Vec2();
  private static Vec2 preWorldB = new Vec2();
  private static Vec2 preLocalA = new Vec2();
  private static Vec2 preLocalB = new Vec2();
  private static Vec2 convRotA = new Vec2();
  private static Vec2 convRotB = new Vec2();
  private static Vec2 convWorldA = new Vec2();
  private static Vec2 convWorldB = new Vec2();
  private static Vec2 convLocalA = new Vec2();
  private static Vec2 convLocalB = new Vec2();
  private static Vec2 velRotA = new Vec2();
  private static Vec2 velRotB = new Vec2();
  private static Vec2 velWorldA = new Vec2();
  private static Vec2 velWorldB = new Vec2();
  private static Vec2 velLocalA = new Vec2();
  private static Vec2 velLocalB = new Vec2();

  private Vec2 localAnchorA = null;
  private Vec2 localAnchorB = null;
  private float restLength = 0.0f;
  private float accumulatedImpulse = 0.0f;

  private Vec2 axis;
  private float effectiveMass;
  private static Vec2 angularVelA = new Vec2();
  private static Vec2 velocityA = new Vec2();
  private static Vec2 angularVelB = new Vec2();
  private static Vec2 velocityB = new Vec2();

  public DistanceJoint(DistanceJointDef def)
  {
    super(def);
    this.localAnchorA = def.localAnchorA;
    this.localAnchorB = def.localAnchorB;
    this.restLength = def.length;
    this.accumulatedImpulse = 0.0F;
    this.axis = new Vec2();
  }

  @Override
  public final void preStep(TimeStep step)
  {
    Body bodyA = this.bodyA;
    Body bodyB = this.bodyB;
    bodyA.copyLocalCenter(preLocalA);
    this.localAnchorA.subtractInto(preRotA, preLocalA);
    Matrix22.mul(preWorldA, bodyA.transform.rotation, preRotA);
    bodyB.copyLocalCenter(preLocalB);
    this.localAnchorB.subtractInto(preRotB, preLocalB);
    Matrix22.mul(preWorldB, bodyB.transform.rotation, preRotB);
    // axis = (centerB + worldB) - (centerA + worldA), the vector from anchor A to anchor B.
    this.axis.x = (bodyB.state.center.x + (preWorldB.x - bodyA.state.center.x - preWorldA.x));
    this.axis.y = (bodyB.state.center.y + (preWorldB.y - bodyA.state.center.y - preWorldA.y));
    float distance = this.axis.length();
    // At or below linearSlop the direction is undefined, so axis becomes zero and the impulses
    // computed from it vanish.
    if (distance > FloatConstants.linearSlop)
    {
      this.axis.x /= distance;
      this.axis.y /= distance;
    }
    else
    {
      this.axis.set(0.0F, 0.0F);
    }
    float crossA = Vec2.cross(preWorldA, this.axis);
    float crossB = Vec2.cross(preWorldB, this.axis);
    // Effective mass is 1 / (invMass + (r x n)^2 * invInertia) summed over both bodies; the check
    // guards the division.
    float invMassSum = bodyA.invMass + crossA * crossA * bodyA.invInertia + bodyB.invMass + crossB * crossB * bodyB.invInertia;
    FloatMath.require(invMassSum > FloatConstants.epsilon);
    this.effectiveMass = (MathUtil.identity(1.0F) / invMassSum);
    // Warm starting reapplies the stored impulse, scaled by dt, equal and opposite on the two
    // bodies; otherwise the accumulator restarts at zero.
    if (World.warmStarting)
    {
      float impulseX = step.dt * (this.accumulatedImpulse * this.axis.x);
      float impulseY = step.dt * (this.accumulatedImpulse * this.axis.y);
      bodyA.velocity.x -= bodyA.invMass * impulseX;
      bodyA.velocity.y -= bodyA.invMass * impulseY;
      bodyA.angularVelocity -= bodyA.invInertia * (preWorldA.x * impulseY - preWorldA.y * impulseX);
      bodyB.velocity.x += bodyB.invMass * impulseX;
      bodyB.velocity.y += bodyB.invMass * impulseY;
      bodyB.angularVelocity += bodyB.invInertia * (impulseY * preWorldB.x - impulseX * preWorldB.y);
    }
    else
    {
      this.accumulatedImpulse = 0.0F;
    }
  }

  @Override
  public final boolean isConverged()
  {

    Body bodyA = this.bodyA;
    Body bodyB = this.bodyB;
    bodyA.copyLocalCenter(convLocalA);
    this.localAnchorA.subtractInto(convRotA, convLocalA);
    Matrix22.mul(convWorldA, bodyA.transform.rotation, convRotA);
    bodyB.copyLocalCenter(convLocalB);
    this.localAnchorB.subtractInto(convRotB, convLocalB);
    Matrix22.mul(convWorldB, bodyB.transform.rotation, convRotB);
    // normalize returns the current anchor distance and leaves a unit vector, which becomes the
    // new axis.
    Vec2 delta = new Vec2(bodyB.state.center.x + (convWorldB.x - bodyA.state.center.x - convWorldA.x), bodyB.state.center.y + (convWorldB.y - bodyA.state.center.y - convWorldA.y));
    float distance = delta.normalize();
    float diff = distance - this.restLength;
    // The error is limited to plus or minus maxLinearCorrection. For example, with maxLinearCorrection 0.2 an
    // overshoot of 0.5 is corrected by only 0.2 in this pass.
    diff = FloatMath.max(-FloatConstants.maxLinearCorrection, Math.min(diff, FloatConstants.maxLinearCorrection));
    float impulse = -this.effectiveMass * diff;
    this.axis = delta;
    float impulseX = this.axis.x * impulse;
    float impulseY = this.axis.y * impulse;
    bodyA.state.center.x -= bodyA.invMass * impulseX;
    bodyA.state.center.y -= bodyA.invMass * impulseY;
    // Centers and angles move directly, so syncTransform must follow to refresh the transforms.
    bodyA.state.angle -= bodyA.invInertia * (convWorldA.x * impulseY - convWorldA.y * impulseX);
    bodyB.state.center.x += bodyB.invMass * impulseX;
    bodyB.state.center.y += bodyB.invMass * impulseY;
    bodyB.state.angle += bodyB.invInertia * (impulseY * convWorldB.x - impulseX * convWorldB.y);
    bodyA.syncTransform();
    bodyB.syncTransform();
    // Convergence uses the clamped error, so any error above maxLinearCorrection always reports false.
    if (Math.abs(diff) < FloatConstants.linearSlop)
    {
      return true;
    }
    return false;
  }

  @Override
  public final void solveVelocity(TimeStep step)
  {
    Body bodyA = this.bodyA;
    Body bodyB = this.bodyB;
    bodyA.copyLocalCenter(velLocalA);
    this.localAnchorA.subtractInto(velRotA, velLocalA);
    Matrix22.mul(velWorldA, bodyA.transform.rotation, velRotA);
    bodyB.copyLocalCenter(velLocalB);
    this.localAnchorB.subtractInto(velRotB, velLocalB);
    Matrix22.mul(velWorldB, bodyB.transform.rotation, velRotB);
    // Linear and angular velocity give v + w x r at each anchor.
    Vec2.crossInto(angularVelA, bodyA.angularVelocity, velWorldA);
    bodyA.velocity.addInto(velocityA, angularVelA);
    Vec2.crossInto(angularVelB, bodyB.angularVelocity, velWorldB);
    bodyB.velocity.addInto(velocityB, angularVelB);
    // The relative velocity along axis, times effectiveMass and -invDt, is added to
    // accumulatedImpulse for the next warm start.
    float impulse = Vec2.dot(this.axis, velocityB.subtract(velocityA));
    impulse = impulse * this.effectiveMass * -step.invDt;
    this.accumulatedImpulse += impulse;
    float impulseX = step.dt * (impulse * this.axis.x);
    float impulseY = step.dt * (impulse * this.axis.y);
    bodyA.velocity.x -= bodyA.invMass * impulseX;
    bodyA.velocity.y -= bodyA.invMass * impulseY;
    bodyA.angularVelocity -= bodyA.invInertia * (velWorldA.x * impulseY - velWorldA.y * impulseX);
    bodyB.velocity.x += bodyB.invMass * impulseX;
    bodyB.velocity.y += bodyB.invMass * impulseY;
    bodyB.angularVelocity += bodyB.invInertia * (impulseY * velWorldB.x - impulseX * velWorldB.y);
  }
}
