/*
 * Pin joint between two bodies in the plane, with an optional angle limit and an optional friction
 * drive toward a target relative spin. Each step preStep must run first: it derives world anchor
 * offsets, the inverse point mass matrix and the axial mass, picks the limit state, and
 * warm-starts with last step's stored impulses. solveVelocity then applies point, friction and
 * limit impulses to velocities, while isConverged moves positions and angles directly. The static
 * scratch vectors and matrices are shared by every instance and overwritten on each call, so
 * nothing in them survives between calls; per-joint impulses live in instance fields.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class RevoluteJoint extends PhysicsConstraint {
    /**
     * Scratch for preStep; the later groups serve solveVelocity and isConverged.
     */
    private static Vec2 rotatedAnchorA = new Vec2();
    private static Vec2 rotatedAnchorB = new Vec2();
    private static Vec2 worldOffsetA = new Vec2();
    private static Vec2 worldOffsetB = new Vec2();
    private static Vec2 centerOffsetA = new Vec2();
    private static Vec2 centerOffsetB = new Vec2();
    private static Matrix22 kMatrix = new Matrix22();
    private static Matrix22 massA = new Matrix22();
    private static Matrix22 massB = new Matrix22();
    private static Vec2 solverAnchorA = new Vec2();
    private static Vec2 solverAnchorB = new Vec2();
    private static Vec2 velocityError = new Vec2();
    private static Vec2 impulseVector = new Vec2();
    private static Vec2 velocityB = new Vec2();
    private static Vec2 velocityA = new Vec2();
    private static Vec2 offsetA2 = new Vec2();
    private static Vec2 offsetB2 = new Vec2();
    private static Vec2 lambdaVector = new Vec2();
    private static Vec2 anchorDeltaA = new Vec2();
    private static Vec2 anchorDeltaB = new Vec2();
    private static Vec2 anchorDirA = new Vec2();
    private static Vec2 anchorDirB = new Vec2();
    private static Vec2 separation = new Vec2();
    private static Vec2 pointA = new Vec2();
    private static Vec2 pointB = new Vec2();
    private static Vec2 unitAxis = new Vec2();
    private static Vec2 worldOffsetPosA = new Vec2();
    private static Vec2 worldOffsetPosB = new Vec2();
    private static Vec2 centerA = new Vec2();
    private static Vec2 centerB = new Vec2();
    private static Vec2 impulsePos = new Vec2();
    private static Matrix22 kInversePos = new Matrix22();
    private static Matrix22 kPos = new Matrix22();
    private static Matrix22 massAPos = new Matrix22();
    private static Matrix22 massBPos = new Matrix22();
    /**
     * Angular effective mass from both inverse inertias, set in preStep and used by the friction,
     * limit and position-limit impulses.
     */
    private float axialMass;
    /**
     * Point impulse summed over a step's solver passes and reused by preStep for warm starting;
     * stored unscaled by dt.
     */
    private Vec2 accumImpulse;
    /**
     * Like limitImpulse, kept across steps for warm starting and clamped in solveVelocity.
     */
    private float frictionImpulse;
    private float limitImpulse;
    /**
     * Sum of position-stage limit impulses within one step; preStep zeroes it and isConverged
     * keeps its sign fixed per limit state.
     */
    private float positionImpulse;
    private float frictionLimit;
    private boolean frictionEnabled;
    /**
     * Inverse of the 2x2 point-constraint mass matrix, built in preStep and read by solveVelocity.
     */
    private Matrix22 massInverse;
    private Vec2 localAnchorA = new Vec2();
    private Vec2 localAnchorB;
    /**
     * Subtracted from the body angle difference, so limits and the reported angle are measured
     * from it.
     */
    private float referenceOffset;
    // 1 = limit inactive, 2 = at lower limit, 3 = at upper limit, 4 = lower and upper limits equal
    private int limitState;
    private float lowerLimit;
    private float targetSpeed;
    private float upperLimit;
    private boolean limitEnabled;
    private float restAngle;

    public RevoluteJoint(RevoluteJointDef def) {
        super(def);
        // Anchors are copied into the joint's own vectors, so later edits to the def do not move
        // the joint.
        def.localAnchorA.copyTo(localAnchorA);
        localAnchorB = new Vec2();
        def.localAnchorB.copyTo(localAnchorB);
        referenceOffset = def.referenceOffset;
        accumImpulse = new Vec2(0.0F, 0.0F);
        frictionImpulse = 0.0F;
        limitImpulse = 0.0F;
        positionImpulse = 0.0F;
        massInverse = new Matrix22();
        lowerLimit = def.lowerAngle;
        upperLimit = def.upperAngle;
        frictionLimit = def.frictionLimit;
        targetSpeed = def.targetSpeed;
        limitEnabled = def.limitEnabled;
        frictionEnabled = def.frictionEnabled;
        // referenceOffset must be assigned before this call, as getJointAngle subtracts it.
        restAngle = getJointAngle();
    }

    @Override
    public final void preStep(TimeStep step) {
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        bodyA.copyLocalCenter(centerOffsetA);
        // Anchor minus center of mass, rotated into world orientation; the same offset is rebuilt
        // in isConverged and solveVelocity because bodies move between calls.
        localAnchorA.subtractInto(rotatedAnchorA, centerOffsetA);
        Matrix22.mul(worldOffsetA, bodyA.transform.rotation, rotatedAnchorA);
        bodyB.copyLocalCenter(centerOffsetB);
        localAnchorB.subtractInto(rotatedAnchorB, centerOffsetB);
        Matrix22.mul(worldOffsetB, bodyB.transform.rotation, rotatedAnchorB);
        float invMassA = bodyA.invMass;
        float invMassB = bodyB.invMass;
        float invInertiaA = bodyA.invInertia;
        float invInertiaB = bodyB.invInertia;
        // Effective mass of the point constraint: linear part plus each body's rotational part
        kMatrix.m00 = invMassA + invMassB;
        kMatrix.m01 = 0.0F;
        kMatrix.m10 = 0.0F;
        kMatrix.m11 = invMassA + invMassB;
        // Each body adds invInertia times [ry², -rx·ry; -rx·ry, rx²] for its offset r to the
        // linear mass terms.
        massA.m00 = (worldOffsetA.y * invInertiaA) * worldOffsetA.y;
        massA.m01 = ((-invInertiaA) * worldOffsetA.x) * worldOffsetA.y;
        massA.m10 = ((-invInertiaA) * worldOffsetA.x) * worldOffsetA.y;
        massA.m11 = (worldOffsetA.x * invInertiaA) * worldOffsetA.x;
        massB.m00 = (worldOffsetB.y * invInertiaB) * worldOffsetB.y;
        massB.m01 = ((-invInertiaB) * worldOffsetB.x) * worldOffsetB.y;
        massB.m10 = ((-invInertiaB) * worldOffsetB.x) * worldOffsetB.y;
        massB.m11 = (worldOffsetB.x * invInertiaB) * worldOffsetB.x;
        kMatrix.add(massA).add(massB).invertInto(massInverse);
        // Relative rotation involves no linear motion, so only the inverse inertias enter the
        // axial mass.
        axialMass = MathUtil.identity(1.0F) / (invInertiaA + invInertiaB);
        // With friction off, no stale friction impulse is warm-started.
        if (!frictionEnabled)
            frictionImpulse = 0.0F;
        if (limitEnabled) {
            // Same relative angle as getJointAngle.
            float angle = bodyB.state.angle - bodyA.state.angle - referenceOffset;
            // A range narrower than two angularSlop is treated as locked (state 4), with no
            // one-sided clamping.
            if (Math.abs(upperLimit - lowerLimit) < MathUtil.identity(2.0F) * FloatConstants.angularSlop) {
                limitState = 4;
            } else if (angle <= lowerLimit) {
                // The limit impulse carries over only while the joint stays at the same limit; on
                // entering a limit it restarts from zero, so an impulse from another state is not
                // warm-started.
                if (limitState != 2)
                    limitImpulse = 0.0F;
                limitState = 2;
            } else if (angle >= upperLimit) {
                if (limitState != 3)
                    limitImpulse = 0.0F;
                limitState = 3;
            } else {
                // Between the limits the impulse is cleared, and solveVelocity and isConverged
                // skip the limit.
                limitState = 1;
                limitImpulse = 0.0F;
            }
        } else {
            limitImpulse = 0.0F;
        }
        // Accumulated impulses are stored unscaled; step.dt scales them here, just as it
        // scales fresh impulses in solveVelocity.
        if (World.warmStarting) {
            // Apply the impulses accumulated in the previous step
            bodyA.velocity.x -= step.dt * invMassA * accumImpulse.x;
            bodyA.velocity.y -= invMassA * step.dt * accumImpulse.y;
            bodyA.angularVelocity -= invInertiaA * step.dt * (Vec2.cross(worldOffsetA, accumImpulse) + frictionImpulse + limitImpulse);
            bodyB.velocity.x += step.dt * invMassB * accumImpulse.x;
            bodyB.velocity.y += invMassB * step.dt * accumImpulse.y;
            bodyB.angularVelocity += step.dt * invInertiaB * (Vec2.cross(worldOffsetB, accumImpulse) + frictionImpulse + limitImpulse);
        } else {
            // Without warm starting every stored impulse restarts from zero.
            accumImpulse.setZero();
            frictionImpulse = 0.0F;
            limitImpulse = 0.0F;
        }
        // Position limit impulses accumulate only within one step's correction passes.
        positionImpulse = 0.0F;
    }

    /**
     * Runs one position-correction pass that moves and re-synchronizes both bodies. Returns true
     * once the anchor gap is within linearSlop and the angular limit error is within angularSlop.
     * The gap tested is the one measured before this pass's correction.
     */
    @Override
    public final boolean isConverged() {
        float angularError = 0.0F;
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        bodyA.copyLocalCenter(centerA);
        // Offsets are rebuilt from the current transforms, since earlier passes may have moved the
        // bodies.
        localAnchorA.subtractInto(anchorDirA, centerA);
        Matrix22.mul(worldOffsetPosA, bodyA.transform.rotation, anchorDirA);
        bodyB.copyLocalCenter(centerB);
        localAnchorB.subtractInto(anchorDirB, centerB);
        Matrix22.mul(worldOffsetPosB, bodyB.transform.rotation, anchorDirB);
        bodyA.state.center.addInto(pointA, worldOffsetPosA);
        bodyB.state.center.addInto(pointB, worldOffsetPosB);
        // separation is the anchor gap C = pointB - pointA; its length before correction feeds the
        // convergence test.
        pointB.subtractInto(separation, pointA);
        float separationLength = separation.length();
        float invMassA = bodyA.invMass;
        float invMassB = bodyB.invMass;
        float invInertiaA = bodyA.invInertia;
        float invInertiaB = bodyB.invInertia;
        kPos.m00 = invMassA + invMassB;
        kPos.m01 = 0.0F;
        kPos.m10 = 0.0F;
        kPos.m11 = invMassA + invMassB;
        massAPos.m00 = (worldOffsetPosA.y * invInertiaA) * worldOffsetPosA.y;
        massAPos.m01 = ((-invInertiaA) * worldOffsetPosA.x) * worldOffsetPosA.y;
        massAPos.m10 = ((-invInertiaA) * worldOffsetPosA.x) * worldOffsetPosA.y;
        massAPos.m11 = (worldOffsetPosA.x * invInertiaA) * worldOffsetPosA.x;
        massBPos.m00 = (worldOffsetPosB.y * invInertiaB) * worldOffsetPosB.y;
        massBPos.m01 = ((-invInertiaB) * worldOffsetPosB.x) * worldOffsetPosB.y;
        massBPos.m10 = ((-invInertiaB) * worldOffsetPosB.x) * worldOffsetPosB.y;
        massBPos.m11 = (worldOffsetPosB.x * invInertiaB) * worldOffsetPosB.x;
        // K is assembled from current offsets rather than reusing massInverse, since the bodies
        // have moved since preStep.
        kPos.addInto(kInversePos, massAPos);
        kInversePos.addInto(kInversePos, massBPos);
        separation.negateInto(unitAxis);
        // Solving K·impulse = -C gives the impulse that closes the gap to first order. For
        // example, with both inverse masses 1, zero inverse inertias and C = (0.2, 0): K = 2I,
        // impulse = (-0.1, 0), A moves +0.1 and B moves -0.1 in x, closing the gap.
        kInversePos.solve(impulsePos, unitAxis);
        bodyA.state.center.x -= invMassA * impulsePos.x;
        bodyA.state.center.y -= invMassA * impulsePos.y;
        bodyA.state.angle -= invInertiaA * Vec2.cross(worldOffsetPosA, impulsePos);
        bodyB.state.center.x += invMassB * impulsePos.x;
        bodyB.state.center.y += invMassB * impulsePos.y;
        bodyB.state.angle += invInertiaB * Vec2.cross(worldOffsetPosB, impulsePos);
        // Transforms are refreshed to match the moved centers and angles.
        bodyA.syncTransform();
        bodyB.syncTransform();
        if (limitEnabled && limitState != 1) {
            // Read after the point correction above, so it reflects the moved angles.
            float angle = bodyB.state.angle - bodyA.state.angle - referenceOffset;
            float temp;
            float impulse;
            if (limitState == 4) {
                // Locked limit: correct the whole error, capped at maxAngularCorrection per pass.
                temp = FloatMath.max(-FloatConstants.maxAngularCorrection, Math.min(angle, FloatConstants.maxAngularCorrection));
                impulse = -axialMass * temp;
                angularError = Math.abs(temp);
            } else if (limitState == 2) {
                temp = angle - lowerLimit;
                angularError = FloatMath.max(0.0F, -temp);
                // Lower limit: leave angularSlop of slop and only push upward. positionImpulse
                // stays non-negative, so earlier pushes are never reversed below zero.
                impulse = temp + FloatConstants.angularSlop;
                impulse = -axialMass * FloatMath.max(-FloatConstants.maxAngularCorrection, Math.min(impulse, 0.0F));
                temp = positionImpulse;
                positionImpulse = FloatMath.max(positionImpulse + impulse, 0.0F);
                impulse = positionImpulse - temp;
            } else if (limitState == 3) {
                // Mirrors the lower case: angularSlop of slop above upperLimit, only downward
                // pushes, and positionImpulse stays non-positive.
                temp = angle - upperLimit;
                angularError = FloatMath.max(0.0F, temp);
                temp -= FloatConstants.angularSlop;
                temp = -axialMass * FloatMath.max(0.0F, Math.min(temp, FloatConstants.maxAngularCorrection));
                impulse = positionImpulse;
                positionImpulse = Math.min(positionImpulse + temp, 0.0F);
                impulse = positionImpulse - impulse;
            } else {
                impulse = 0.0F;
            }
            // A positive impulse turns B forward and A back, each scaled by its inverse inertia.
            bodyA.state.angle -= impulse * invInertiaA;
            bodyB.state.angle += impulse * invInertiaB;
            bodyA.syncTransform();
            bodyB.syncTransform();
        }
        // For example, a pass that starts with a gap above linearSlop returns false even if it
        // closes that gap; the next pass measures the new gap.
        return separationLength <= FloatConstants.linearSlop && angularError <= FloatConstants.angularSlop;
    }

    @Override
    public final void solveVelocity(TimeStep step) {
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        // Offsets are recomputed from current transforms into this method's own scratch vectors.
        bodyA.copyLocalCenter(anchorDeltaA);
        localAnchorA.subtractInto(solverAnchorA, anchorDeltaA);
        Matrix22.mul(offsetA2, bodyA.transform.rotation, solverAnchorA);
        bodyB.copyLocalCenter(anchorDeltaB);
        localAnchorB.subtractInto(solverAnchorB, anchorDeltaB);
        Matrix22.mul(offsetB2, bodyB.transform.rotation, solverAnchorB);
        // w × r gives each anchor's velocity due to its body's spin.
        Vec2.crossInto(velocityB, bodyB.angularVelocity, offsetB2);
        Vec2.crossInto(velocityA, bodyA.angularVelocity, offsetA2);
        // velocityError is the anchor relative velocity vB + wB×rB - vA - wA×rA that the point
        // impulse must cancel.
        bodyB.velocity.addInto(velocityError, velocityB.subtract(bodyA.velocity).subtract(velocityA));
        Matrix22.mul(lambdaVector, massInverse, velocityError);
        // step.invDt scales the stored impulse and step.dt the applied one, matching the warm
        // start in preStep.
        lambdaVector.scaleBy(-step.invDt);
        accumImpulse.add(lambdaVector);
        lambdaVector.scaleInto(impulseVector, step.dt);
        bodyA.velocity.x -= bodyA.invMass * impulseVector.x;
        bodyA.velocity.y -= bodyA.invMass * impulseVector.y;
        bodyA.angularVelocity -= bodyA.invInertia * Vec2.cross(offsetA2, impulseVector);
        bodyB.velocity.x += bodyB.invMass * impulseVector.x;
        bodyB.velocity.y += bodyB.invMass * impulseVector.y;
        bodyB.angularVelocity += bodyB.invInertia * Vec2.cross(offsetB2, impulseVector);
        // Skipped when the limit is locked, since the locked limit already drives relative spin to
        // zero.
        if (frictionEnabled && limitState != 4) {
            // Drive the relative angular velocity towards the target speed, clamped by the friction limit
            float impulse = ((bodyB.angularVelocity - bodyA.angularVelocity) - targetSpeed) * (-step.invDt * axialMass);
            float oldImpulse = frictionImpulse;
            frictionImpulse += impulse;
            // The accumulated total stays within ±frictionLimit. For example, with limit 5, total
            // 4 and new 3, the total clamps to 5 and only 1 is applied before dt scaling.
            frictionImpulse = FloatMath.max(-frictionLimit, Math.min(frictionImpulse, frictionLimit));
            impulse = (frictionImpulse - oldImpulse) * step.dt;
            bodyA.angularVelocity -= bodyA.invInertia * impulse;
            bodyB.angularVelocity += bodyB.invInertia * impulse;
        }
        if (limitEnabled && limitState != 1) {
            // The limit impulse aims to stop relative spin; state 2 keeps the total non-negative,
            // state 3 non-positive, and state 4 leaves it unclamped. For example, in state 2 with
            // total 0.3 and new -0.5, the total clamps to 0 and -0.3 is applied before dt scaling.
            float impulse = (bodyB.angularVelocity - bodyA.angularVelocity) * (-step.invDt * axialMass);
            float oldImpulse;
            if (limitState == 4) {
                limitImpulse += impulse;
            } else if (limitState == 2) {
                oldImpulse = limitImpulse;
                limitImpulse = FloatMath.max(limitImpulse + impulse, 0.0F);
                impulse = limitImpulse - oldImpulse;
            } else if (limitState == 3) {
                oldImpulse = limitImpulse;
                limitImpulse = Math.min(limitImpulse + impulse, 0.0F);
                impulse = limitImpulse - oldImpulse;
            }
            // Scaled only after clamping, so the clamps act on unscaled totals.
            impulse *= step.dt;
            bodyA.angularVelocity -= bodyA.invInertia * impulse;
            bodyB.angularVelocity += bodyB.invInertia * impulse;
        }
    }

    /**
     * The value preStep and isConverged compare against lowerLimit and upperLimit.
     */
    public final float getJointAngle() {
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        return bodyB.state.angle - bodyA.state.angle - referenceOffset;
    }

    /**
     * The joint value at creation: the rest pose the game's servos drive back to.
     */
    public final float getRestAngle() {
        return restAngle;
    }

    /**
     * The relative spin that friction drives toward targetSpeed.
     */
    public final float getJointSpeed() {
        Body bodyA = this.bodyA;
        Body bodyB = this.bodyB;
        return bodyB.angularVelocity - bodyA.angularVelocity;
    }

    /**
     * Turning friction off zeroes frictionImpulse at the next preStep; until then the stored value
     * remains.
     */
    public final void setFrictionEnabled(boolean enabled) {
        frictionEnabled = enabled;
    }

    /**
     * Read on every solveVelocity pass, and only acts while friction is enabled.
     */
    public final void setTargetSpeed(float speed) {
        targetSpeed = speed;
    }

    /**
     * Takes effect at the next clamp in solveVelocity; a stored frictionImpulse beyond the new
     * limit is still warm-started by the next preStep before that clamp.
     */
    public final void setFrictionLimit(float limit) {
        frictionLimit = limit;
    }
}
