package com.solsatra.android.GAND.GloftMOTR;

/**
 * Prismatic joint: body B slides along an axis fixed in body A and may not turn against it. The
 * translation can be limited and driven by a motor (targetSpeed, up to frictionLimit of force).
 * Its scratch vectors are static, so joints must be solved one at a time on one thread.
 */
public final class PrismaticJoint extends PhysicsConstraint {
    private static Vec2 centerA = new Vec2();
    private static Vec2 centerB = new Vec2();
    private static Vec2 offsetA = new Vec2();
    private static Vec2 offsetB = new Vec2();
    private static Vec2 armA = new Vec2();
    private static Vec2 armB = new Vec2();
    private static Vec2 delta = new Vec2();
    private static Vec2 perpAxis = new Vec2();
    private static Vec2 negated = new Vec2();
    private Vec2 localAnchorA = new Vec2();
    private Vec2 localAnchorB = new Vec2();
    private Vec2 localXAxis = new Vec2();
    private Vec2 localYAxis = new Vec2();
    /** The slide axis in world space, as of the last step. */
    public Vec2 axis = new Vec2();
    private JacobianRow linearJacobian = new JacobianRow();
    private JacobianRow motorJacobian = new JacobianRow();
    private float linearMass;
    private float angularMass;
    private float motorMass;
    private float force;
    private float torque;
    private float frictionImpulse;
    private float limitImpulse;
    private float positionImpulse;
    private float referenceOffset;
    private float lowerLimit;
    private float upperLimit;
    private float frictionLimit;
    public float targetSpeed;
    private boolean limitEnabled;
    private boolean frictionEnabled;
    // 1 = limit inactive, 2 = at lower limit, 3 = at upper limit, 4 = lower and upper limits equal
    private int limitState;
    private float restTranslation;

    public PrismaticJoint(PrismaticJointDef def) {
        super(def);
        localAnchorA.set(def.localAnchorA);
        localAnchorB.set(def.localAnchorB);
        localXAxis.set(def.localAxis);
        localXAxis.normalize();
        // Perpendicular to the axis in body A's frame. The point-on-line row uses it.
        Vec2.crossInto(localYAxis, -1.0F, localXAxis);
        referenceOffset = def.referenceOffset;
        lowerLimit = def.lowerTranslation;
        upperLimit = def.upperTranslation;
        frictionLimit = def.frictionLimit;
        targetSpeed = def.targetSpeed;
        limitEnabled = def.limitEnabled;
        frictionEnabled = def.frictionEnabled;
        limitState = 1;
        // axis is valid before the first step, and restTranslation uses the bodies' pose at
        // creation.
        Matrix22.mul(axis, bodyA.transform.rotation, localXAxis);
        restTranslation = getJointTranslation();
    }

    /**
     * World anchor arms (armA, armB) and the vector from anchor A to anchor B (delta).
     */
    private void computeArms() {
        bodyA.copyLocalCenter(centerA);
        localAnchorA.subtractInto(offsetA, centerA);
        Matrix22.mul(armA, bodyA.transform.rotation, offsetA);
        bodyB.copyLocalCenter(centerB);
        localAnchorB.subtractInto(offsetB, centerB);
        Matrix22.mul(armB, bodyB.transform.rotation, offsetB);
        delta.x = bodyB.state.center.x + armB.x - bodyA.state.center.x - armA.x;
        delta.y = bodyB.state.center.y + armB.y - bodyA.state.center.y - armA.y;
    }

    @Override
    public final void preStep(TimeStep step) {
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        computeArms();
        float invMassA = bodyA.invMass;
        float invMassB = bodyB.invMass;
        float invInertiaA = bodyA.invInertia;
        float invInertiaB = bodyB.invInertia;
        // Point on line: J = [-perp, -(d + rA) x perp, perp, rB x perp]; d + rA = delta + armA.
        Matrix22.mul(perpAxis, bodyA.transform.rotation, localYAxis);
        float armX = delta.x + armA.x;
        float armY = delta.y + armA.y;
        perpAxis.negateInto(negated);
        linearJacobian.setRow(negated, -(armX * perpAxis.y - armY * perpAxis.x), perpAxis, Vec2.cross(armB, perpAxis));
        // Effective mass 1 / (J M^-1 J^T). The axis is a unit vector, so the linear part is
        // invMassA + invMassB.
        linearMass = invMassA + invInertiaA * linearJacobian.coeffA * linearJacobian.coeffA + invMassB + invInertiaB * linearJacobian.coeffB * linearJacobian.coeffB;
        linearMass = MathUtil.identity(1.0F) / linearMass;
        angularMass = invInertiaA + invInertiaB;
        if (angularMass > FloatConstants.epsilon) {
            angularMass = MathUtil.identity(1.0F) / angularMass;
        }
        // Motor and limit act along the axis.
        Matrix22.mul(axis, bodyA.transform.rotation, localXAxis);
        axis.negateInto(negated);
        motorJacobian.setRow(negated, -(armX * axis.y - armY * axis.x), axis, Vec2.cross(armB, axis));
        motorMass = invMassA + invInertiaA * motorJacobian.coeffA * motorJacobian.coeffA + invMassB + invInertiaB * motorJacobian.coeffB * motorJacobian.coeffB;
        motorMass = MathUtil.identity(1.0F) / motorMass;
        if (limitEnabled) {
            float translation = Vec2.dot(axis, delta);
            // Limits closer than 2 * linearSlop are treated as one fixed position (state 4).
            if (Math.abs(upperLimit - lowerLimit) < MathUtil.identity(2.0F) * FloatConstants.linearSlop) {
                limitState = 4;
            } else if (translation <= lowerLimit) {
                // The limit impulse carries over only while the joint stays at the same limit. A
                // fresh contact starts from zero.
                if (limitState != 2)
                    limitImpulse = 0.0F;
                limitState = 2;
            } else if (translation >= upperLimit) {
                if (limitState != 3)
                    limitImpulse = 0.0F;
                limitState = 3;
            } else {
                limitState = 1;
                limitImpulse = 0.0F;
            }
        } else {
            limitImpulse = 0.0F;
        }
        if (!frictionEnabled)
            frictionImpulse = 0.0F;
        // force, torque and the axial totals are forces; times dt they replay last step's impulses
        // as a warm start.
        if (World.warmStarting) {
            float axial = frictionImpulse + limitImpulse;
            apply(force, linearJacobian, step.dt);
            apply(axial, motorJacobian, step.dt);
            bodyA.angularVelocity -= step.dt * invInertiaA * torque;
            bodyB.angularVelocity += step.dt * invInertiaB * torque;
        } else {
            force = 0.0F;
            torque = 0.0F;
            frictionImpulse = 0.0F;
            limitImpulse = 0.0F;
        }
        // Accumulated only within this step's position iterations.
        positionImpulse = 0.0F;
    }

    /**
     * Applies amount times scale along the row to both bodies' velocities.
     */
    private void apply(float amount, JacobianRow row, float scale) {
        float p = amount * scale;
        bodyA.velocity.x += bodyA.invMass * p * row.vecA.x;
        bodyA.velocity.y += bodyA.invMass * p * row.vecA.y;
        bodyA.angularVelocity += bodyA.invInertia * p * row.coeffA;
        bodyB.velocity.x += bodyB.invMass * p * row.vecB.x;
        bodyB.velocity.y += bodyB.invMass * p * row.vecB.y;
        bodyB.angularVelocity += bodyB.invInertia * p * row.coeffB;
    }

    @Override
    public final void solveVelocity(TimeStep step) {
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        // Point on line.
        float speed = linearJacobian.dot(bodyA.velocity, bodyA.angularVelocity, bodyB.velocity, bodyB.angularVelocity);
        // The force that cancels the row's speed in one step. apply multiplies it by dt to get the
        // impulse.
        float impulse = -step.invDt * linearMass * speed;
        force += impulse;
        apply(impulse, linearJacobian, step.dt);
        // No relative turning.
        float turn = -step.invDt * angularMass * (bodyB.angularVelocity - bodyA.angularVelocity);
        torque += turn;
        bodyA.angularVelocity -= bodyA.invInertia * turn * step.dt;
        bodyB.angularVelocity += bodyB.invInertia * turn * step.dt;
        // Skipped at equal limits, where the limit row holds the axis. The total is clamped to
        // plus or minus frictionLimit.
        if (frictionEnabled && limitState != 4) {
            speed = motorJacobian.dot(bodyA.velocity, bodyA.angularVelocity, bodyB.velocity, bodyB.angularVelocity) - targetSpeed;
            impulse = -step.invDt * motorMass * speed;
            float oldImpulse = frictionImpulse;
            frictionImpulse = FloatMath.max(-frictionLimit, Math.min(frictionImpulse + impulse, frictionLimit));
            apply(frictionImpulse - oldImpulse, motorJacobian, step.dt);
        }
        if (limitEnabled && limitState != 1) {
            speed = motorJacobian.dot(bodyA.velocity, bodyA.angularVelocity, bodyB.velocity, bodyB.angularVelocity);
            impulse = -step.invDt * motorMass * speed;
            float oldImpulse = limitImpulse;
            // At the lower limit the total may only push (>= 0), at the upper only pull (<= 0).
            // Equal limits are unclamped.
            if (limitState == 4) {
                limitImpulse += impulse;
            } else if (limitState == 2) {
                limitImpulse = FloatMath.max(limitImpulse + impulse, 0.0F);
            } else {
                limitImpulse = Math.min(limitImpulse + impulse, 0.0F);
            }
            apply(limitImpulse - oldImpulse, motorJacobian, step.dt);
        }
    }

    /**
     * Moves the bodies back onto the line, to the reference angle and inside the limits; true once
     * all errors are within the slops.
     */
    @Override
    public final boolean isConverged() {
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        computeArms();
        Matrix22.mul(perpAxis, bodyA.transform.rotation, localYAxis);
        float linearError = Vec2.dot(perpAxis, delta);
        // The error is recorded before clamping, so convergence judges the full error and not the
        // capped correction.
        float positionError = Math.abs(linearError);
        linearError = FloatMath.max(-FloatConstants.maxLinearCorrection, Math.min(linearError, FloatConstants.maxLinearCorrection));
        float impulse = -linearMass * linearError;
        movePositions(impulse, linearJacobian);
        float angularError = bodyB.state.angle - bodyA.state.angle - referenceOffset;
        angularError = FloatMath.max(-FloatConstants.maxAngularCorrection, Math.min(angularError, FloatConstants.maxAngularCorrection));
        float turn = -angularMass * angularError;
        // Angles are moved directly, and syncTransform keeps the transforms in step for the next
        // computeArms.
        bodyA.state.angle -= bodyA.invInertia * turn;
        bodyB.state.angle += bodyB.invInertia * turn;
        bodyA.syncTransform();
        bodyB.syncTransform();
        if (limitEnabled && limitState != 1) {
            // Recomputed because the corrections above moved both bodies.
            computeArms();
            Matrix22.mul(axis, bodyA.transform.rotation, localXAxis);
            float translation = Vec2.dot(axis, delta);
            float limitError;
            if (limitState == 4) {
                limitError = FloatMath.max(-FloatConstants.maxLinearCorrection, Math.min(translation, FloatConstants.maxLinearCorrection));
                impulse = -motorMass * limitError;
                positionError = FloatMath.max(positionError, Math.abs(translation));
            } else if (limitState == 2) {
                limitError = translation - lowerLimit;
                positionError = FloatMath.max(positionError, -limitError);
                // Up to linearSlop of overshoot is allowed. Each correction is capped at
                // maxLinearCorrection, and the accumulated total may only push.
                limitError = FloatMath.max(-FloatConstants.maxLinearCorrection, Math.min(limitError + FloatConstants.linearSlop, 0.0F));
                float old = positionImpulse;
                positionImpulse = FloatMath.max(positionImpulse - motorMass * limitError, 0.0F);
                impulse = positionImpulse - old;
            } else {
                limitError = translation - upperLimit;
                positionError = FloatMath.max(positionError, limitError);
                // Mirror of the lower case: the allowance is linearSlop past the upper limit, and
                // the total may only pull.
                limitError = FloatMath.max(0.0F, Math.min(limitError - FloatConstants.linearSlop, FloatConstants.maxLinearCorrection));
                float old = positionImpulse;
                positionImpulse = Math.min(positionImpulse - motorMass * limitError, 0.0F);
                impulse = positionImpulse - old;
            }
            movePositions(impulse, motorJacobian);
        }
        return positionError <= FloatConstants.linearSlop && Math.abs(angularError) <= FloatConstants.angularSlop;
    }

    private void movePositions(float impulse, JacobianRow row) {
        bodyA.state.center.x += bodyA.invMass * impulse * row.vecA.x;
        bodyA.state.center.y += bodyA.invMass * impulse * row.vecA.y;
        bodyA.state.angle += bodyA.invInertia * impulse * row.coeffA;
        bodyB.state.center.x += bodyB.invMass * impulse * row.vecB.x;
        bodyB.state.center.y += bodyB.invMass * impulse * row.vecB.y;
        bodyB.state.angle += bodyB.invInertia * impulse * row.coeffB;
        bodyA.syncTransform();
        bodyB.syncTransform();
    }

    /**
     * Translation of anchor B from anchor A along the axis.
     */
    public final float getJointTranslation() {
        computeArms();
        // perpAxis is reused here to hold the world slide axis.
        Matrix22.mul(perpAxis, bodyA.transform.rotation, localXAxis);
        return Vec2.dot(perpAxis, delta);
    }

    /**
     * The translation at creation: the rest position the game's servo drives back to.
     */
    public final float getRestTranslation() {
        return restTranslation;
    }

    /**
     * Speed of the translation.
     */
    public final float getJointSpeed() {
        computeArms();
        Matrix22.mul(perpAxis, bodyA.transform.rotation, localXAxis);
        // d/dt (axis . d) = axis . (vB + wB x rB - vA - wA x rA) + d . (wA x axis)
        Vec2.crossInto(centerA, bodyA.angularVelocity, armA);
        Vec2.crossInto(centerB, bodyB.angularVelocity, armB);
        float vx = bodyB.velocity.x + centerB.x - bodyA.velocity.x - centerA.x;
        float vy = bodyB.velocity.y + centerB.y - bodyA.velocity.y - centerA.y;
        Vec2.crossInto(offsetA, bodyA.angularVelocity, perpAxis);
        return perpAxis.x * vx + perpAxis.y * vy + Vec2.dot(delta, offsetA);
    }

    public final void enableMotor() {
        frictionEnabled = true;
    }

    /**
     * Starts the motor's accumulated force from zero.
     */
    public final void resetMotor() {
        frictionImpulse = 0.0F;
    }

    public final void setMotorSpeed(float speed) {
        targetSpeed = speed;
    }

    public final void setMaxMotorTorque(float limit) {
        frictionLimit = limit;
    }
}
