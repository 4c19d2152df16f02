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
    bodyA.copyCenter(preLocalA);
    this.localAnchorA.subtractInto(preRotA, preLocalA);
    Transform.mul(preWorldA, bodyA.transform.rotation, preRotA);
    bodyB.copyCenter(preLocalB);
    this.localAnchorB.subtractInto(preRotB, preLocalB);
    Transform.mul(preWorldB, bodyB.transform.rotation, preRotB);
    // axis = (centerB + worldB) - (centerA + worldA), the vector from anchor A to anchor B.
    this.axis.x = (bodyB.state.center.x + (preWorldB.x - bodyA.state.center.x - preWorldA.x));
    this.axis.y = (bodyB.state.center.y + (preWorldB.y - bodyA.state.center.y - preWorldA.y));
    float f1 = this.axis.length();
    // At or below touchSlop the direction is undefined, so axis becomes zero and the impulses
    // computed from it vanish.
    if (f1 > FloatConstants.touchSlop)
    {
      this.axis.x /= f1;
      this.axis.y /= f1;
    }
    else
    {
      this.axis.set(0.0F, 0.0F);
    }
    float f2 = Vec2.cross(preWorldA, this.axis);
    float f7 = Vec2.cross(preWorldB, this.axis);
    // Effective mass is 1 / (invMass + (r x n)^2 * invInertia) summed over both bodies; the check
    // guards the division.
    float f3 = bodyA.invMass + f2 * f2 * bodyA.invInertia + bodyB.invMass + f7 * f7 * bodyB.invInertia;
    FloatMath.require(f3 > FloatConstants.epsilon);
    this.effectiveMass = (MathUtil.identity(1.0F) / f3);
    // Warm starting reapplies the stored impulse, scaled by dt, equal and opposite on the two
    // bodies; otherwise the accumulator restarts at zero.
    if (World.warmStarting)
    {
      float f5 = step.dt * (this.accumulatedImpulse * this.axis.x);
      float f6 = step.dt * (this.accumulatedImpulse * this.axis.y);
      bodyA.velocity.x -= bodyA.invMass * f5;
      bodyA.velocity.y -= bodyA.invMass * f6;
      bodyA.angularVelocity -= bodyA.invInertia * (preWorldA.x * f6 - preWorldA.y * f5);
      bodyB.velocity.x += bodyB.invMass * f5;
      bodyB.velocity.y += bodyB.invMass * f6;
      bodyB.angularVelocity += bodyB.invInertia * (f6 * preWorldB.x - f5 * preWorldB.y);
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
    bodyA.copyCenter(convLocalA);
    this.localAnchorA.subtractInto(convRotA, convLocalA);
    Transform.mul(convWorldA, bodyA.transform.rotation, convRotA);
    bodyB.copyCenter(convLocalB);
    this.localAnchorB.subtractInto(convRotB, convLocalB);
    Transform.mul(convWorldB, bodyB.transform.rotation, convRotB);
    // normalize returns the current anchor distance and leaves a unit vector, which becomes the
    // new axis.
    Vec2 localVec2 = new Vec2(bodyB.state.center.x + (convWorldB.x - bodyA.state.center.x - convWorldA.x), bodyB.state.center.y + (convWorldB.y - bodyA.state.center.y - convWorldA.y));
    float f1 = localVec2.normalize();
    float diff = f1 - this.restLength;
    // The error is limited to plus or minus dragSpeed. For example, with dragSpeed 0.2 an
    // overshoot of 0.5 is corrected by only 0.2 in this pass.
    diff = FloatMath.max(-FloatConstants.dragSpeed, Math.min(diff, FloatConstants.dragSpeed));
    float f4 = -this.effectiveMass * diff;
    this.axis = localVec2;
    float f5 = this.axis.x * f4;
    float f6 = this.axis.y * f4;
    bodyA.state.center.x -= bodyA.invMass * f5;
    bodyA.state.center.y -= bodyA.invMass * f6;
    // Centers and angles move directly, so syncTransform must follow to refresh the transforms.
    bodyA.state.angle -= bodyA.invInertia * (convWorldA.x * f6 - convWorldA.y * f5);
    bodyB.state.center.x += bodyB.invMass * f5;
    bodyB.state.center.y += bodyB.invMass * f6;
    bodyB.state.angle += bodyB.invInertia * (f6 * convWorldB.x - f5 * convWorldB.y);
    bodyA.syncTransform();
    bodyB.syncTransform();
    // Convergence uses the clamped error, so any error above dragSpeed always reports false.
    if (Math.abs(diff) < FloatConstants.touchSlop)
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
    bodyA.copyCenter(velLocalA);
    this.localAnchorA.subtractInto(velRotA, velLocalA);
    Transform.mul(velWorldA, bodyA.transform.rotation, velRotA);
    bodyB.copyCenter(velLocalB);
    this.localAnchorB.subtractInto(velRotB, velLocalB);
    Transform.mul(velWorldB, bodyB.transform.rotation, velRotB);
    // Linear and angular velocity give v + w x r at each anchor.
    Vec2.crossInto(angularVelA, bodyA.angularVelocity, velWorldA);
    bodyA.velocity.addInto(velocityA, angularVelA);
    Vec2.crossInto(angularVelB, bodyB.angularVelocity, velWorldB);
    bodyB.velocity.addInto(velocityB, angularVelB);
    // The relative velocity along axis, times effectiveMass and -invDt, is added to
    // accumulatedImpulse for the next warm start.
    float f1 = Vec2.dot(this.axis, velocityB.subtract(velocityA));
    f1 = f1 * this.effectiveMass * -step.invDt;
    this.accumulatedImpulse += f1;
    float f2 = step.dt * (f1 * this.axis.x);
    float f3 = step.dt * (f1 * this.axis.y);
    bodyA.velocity.x -= bodyA.invMass * f2;
    bodyA.velocity.y -= bodyA.invMass * f3;
    bodyA.angularVelocity -= bodyA.invInertia * (velWorldA.x * f3 - velWorldA.y * f2);
    bodyB.velocity.x += bodyB.invMass * f2;
    bodyB.velocity.y += bodyB.invMass * f3;
    bodyB.angularVelocity += bodyB.invInertia * (f3 * velWorldB.x - f2 * velWorldB.y);
  }
}
