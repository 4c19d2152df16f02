/*
 * Rigid body for a 2D physics world: it holds the transform, the sweep state (centers and angles
 * at the start and end of a step), velocities, accumulated torque, mass properties and a singly
 * linked list of SceneObjects that are registered in the world's broad phase. init sets it up from
 * a BodyDef, addObject links objects in, and resetMassData recomputes mass, inertia and the local
 * center from them. setTransform and sync push the body's pose into the broad phase. If any object
 * fails to update there, both set flag 0x2, zero the velocities and detach every object. The
 * static scratch vectors are shared by all bodies, so calls that use them must not overlap.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class Body
{
    public int flags;
    public Vec2 force;
    public float angularVelocity;
    public float torque;
    public float linearDamping;
    public float angularDamping;
    public float sleepTimer;
    public Object userData;
    public BodyState state;
    public Transform transform;
    public Vec2 velocity;
    private World world;
    public Body prevBody;
    public Body nextBody;
    public SceneObject objects;
    public int objectCount;
    public ContactEdge contacts;
    public JointEdge joints;
    public int bodyType;
    public float massSum;
    public float invMass;
    private float inertiaSum;
    public float invInertia;
    /**
     * Shared scratch values for every Body instance. Each method writes one before reading it and
     * copies the result out (for example into state.center) before the next call can overwrite it.
     */
    private static Vec2 tmpAnchor = new Vec2();
    private static Vec2 tmpCenterA = new Vec2();
    private static Vec2 tmpCenterB = new Vec2();
    private static Vec2 tmpDelta = new Vec2();
    private static Vec2 tmpOrigin = new Vec2();
    private static Vec2 tmpCenterOffset = new Vec2();
    private static Transform tmpTransform = new Transform();
    private static Vec2 tmpPos = new Vec2();
    private static Vec2 tmpWorld = new Vec2();

    public Body() {
        super();
        this.transform = new Transform();
        this.state = new BodyState();
        this.force = new Vec2(0.0f, 0.0f);
        this.velocity = new Vec2(0.0f, 0.0f);
    }

    /**
     * When the world is locked this returns null and adds nothing. Otherwise the new object is
     * pushed at the head of the list, attached to the broad phase at the current transform, and
     * given a sweep radius measured from the current local center. Mass is not recomputed here;
     * resetMassData does that.
     */
    public final SceneObject addObject(final ObjectParams objectParams) {
        FloatMath.require(!this.world.locked);
        if (this.world.locked) {
            return null;
        }
        final SceneObject object = SceneObject.create(objectParams);
        object.next = this.objects;
        this.objects = object;
        ++this.objectCount;
        object.body = this;
        object.attach(this.world.broadPhase, this.transform);
        object.updateSweepRadius(this.state.localCenter);
        return object;
    }

    /**
     * A sleeping body (flag 0x8) is woken first. Linear velocity changes by impulse times invMass,
     * so invMass 0.5 and impulse (4,0) add 2 to velocity.x. Angular velocity changes by invInertia
     * times the cross product of the arm (point minus world center) and the impulse. A body with
     * zero invMass and invInertia is unaffected.
     */
    public final void applyImpulse(final Vec2 impulse, final Vec2 point) {
        if ((this.flags & 0x8) == 0x8) {
            this.wakeUp();
        }
        this.velocity.x += this.invMass * impulse.x;
        this.velocity.y += this.invMass * impulse.y;
        point.subtractInto(Body.tmpDelta, this.state.center);
        this.angularVelocity += this.invInertia * Vec2.cross(Body.tmpDelta, impulse);
    }

    public final void copyTransformTo(final Transform target) {
        target.set(this.transform);
    }

    /**
     * Preconditions are an unlocked world and bodyType below 2. Only the BodyDef position is used
     * for the pose; the angle always starts at 0. Every link, velocity, damping value and the
     * object list are reset, so a reused Body starts empty.
     */
    public final void init(final BodyDef bodyDef, final int bodyType, final World world) {
        FloatMath.require(!world.locked);
        FloatMath.require(bodyType < 2);
        this.flags = 0;
        if (bodyDef.allowSleep) {
            this.flags |= 0x10;
        }
        this.bodyType = bodyType;
        this.world = world;
        this.transform.setPosition(bodyDef.position);
        this.transform.rotation.setAngle(0.0f);
        this.state.localCenter.set(bodyDef.massData.center);
        this.state.t0 = MathUtil.identity(1.0f);
        this.state.angle0 = (this.state.angle = 0.0f);
        // The world center is the transform applied to the local center, and center0 copies it so
        // the first step has no swept motion.
        Transform.mul(Body.tmpAnchor, this.transform, this.state.localCenter);
        this.state.center.set(Body.tmpAnchor);
        this.state.center0.set(this.state.center);
        this.contacts = null;
        this.joints = null;
        this.nextBody = (this.prevBody = null);
        this.linearDamping = 0.0f;
        this.angularDamping = 0.0f;
        this.torque = 0.0f;
        this.velocity.x = 0.0f;
        this.velocity.y = 0.0f;
        this.angularVelocity = 0.0f;
        this.sleepTimer = 0.0f;
        this.massSum = 0.0f;
        this.invMass = 0.0f;
        this.inertiaSum = 0.0f;
        this.invInertia = 0.0f;
        // Only type 1 takes mass from the BodyDef. Other types keep massSum 0 and therefore
        // invMass 0. Example: mass 4 gives invMass 0.25.
        if (this.bodyType == 1) {
            this.massSum = bodyDef.massData.mass;
        }
        if (this.massSum > 0.0f) {
            this.invMass = MathUtil.identity(1.0f) / this.massSum;
        }
        if ((this.flags & 0x40) == 0x0 && this.bodyType == 1) {
            this.inertiaSum = bodyDef.massData.inertia;
        }
        if (this.inertiaSum > 0.0f) {
            this.invInertia = MathUtil.identity(1.0f) / this.inertiaSum;
        }
        this.userData = null;
        this.objects = null;
        this.objectCount = 0;
    }

    /**
     * Returns false when the world is locked or flag 0x2 is already set. The rotation is set
     * before the world center is derived, so the center follows the new angle. center0 and angle0
     * are set equal to the new values, so the move is a teleport with no sweep.
     */
    public final boolean setTransform(final Vec2 position, final float angle) {
        FloatMath.require(!this.world.locked);
        if (this.world.locked) {
            return false;
        }
        if ((this.flags & 0x2) == 0x2) {
            return false;
        }
        this.transform.rotation.setAngle(angle);
        this.transform.setPosition(position);
        Transform.mul(Body.tmpCenterB, this.transform, this.state.localCenter);
        this.state.center.set(Body.tmpCenterB);
        this.state.center0.set(this.state.center);
        this.state.angle0 = (this.state.angle = angle);
        int failed = 0;
        SceneObject object = this.objects;
        while (object != null) {
            // The same transform is passed as both the old and the new pose. The loop stops at the
            // first object whose update fails.
            if (!object.updateIn(this.world.broadPhase, this.transform, this.transform)) {
                failed = 1;
                break;
            }
            object = object.next;
        }
        // On failure every object is detached, including those already updated, and the broad
        // phase is not committed.
        if (failed == 1) {
            this.flags |= 0x2;
            this.velocity.setZero();
            this.angularVelocity = 0.0f;
            for (SceneObject detached = this.objects; detached != null; detached = detached.next) {
                detached.detach(this.world.broadPhase);
            }
            return false;
        }
        this.world.broadPhase.commit();
        return true;
    }

    /**
     * Static bodies (type 0) keep their values. For other types, mass is summed over all objects
     * and the local center is their mass-weighted centroid. Example: mass 1 at (0,0) and mass 3 at
     * (4,0) give massSum 4 and center (3,0).
     */
    public final void resetMassData() {
        FloatMath.require(!this.world.locked);
        if (this.world.locked) {
            return;
        }
        if (this.bodyType == 0) {
            return;
        }
        this.inertiaSum = (this.invInertia = (this.invMass = (this.massSum = 0.0f)));
        final Vec2 center = new Vec2(0.0f, 0.0f);
        for (SceneObject object = this.objects; object != null; object = object.next) {
            final MassData massData = new MassData();
            object.computeMass(massData);
            this.massSum += massData.mass;
            center.x += massData.mass * massData.center.x;
            center.y += massData.mass * massData.center.y;
            this.inertiaSum += massData.inertia;
        }
        if (this.massSum > 0.0f) {
            this.invMass = MathUtil.identity(1.0f) / this.massSum;
            center.x /= this.massSum;
            center.y /= this.massSum;
        }
        else {
            // With no mass (no objects, or all massless) the center stays at (0,0) and both
            // inverses are 0.
            this.invInertia = (this.invMass = 0.0f);
        }
        // Flag 0x40, or a summed inertia that is not positive, leaves no rotational inertia.
        if (!(this.inertiaSum > 0.0f) || (this.flags & 0x40) != 0x0) {
            this.invInertia = (this.inertiaSum = 0.0f);
        }
        else {
            // The summed inertia is moved from the body origin to the centroid with m·|c|². Using
            // the example above, a sum of 50 becomes 50 − 4·9 = 14, so invInertia is 1/14. A
            // result of 0 or below is clamped to no rotation.
            this.inertiaSum -= this.massSum * Vec2.dot(center, center);
            if (this.inertiaSum <= 0.0f) {
                this.invInertia = (this.inertiaSum = 0.0f);
            }
            else {
                this.invInertia = MathUtil.identity(1.0f) / this.inertiaSum;
            }
        }
        // The world center is rebuilt from the unchanged transform, so the body does not move.
        // Sweep radii are refreshed because they are measured from the local center.
        this.state.localCenter.set(center);
        Transform.mul(Body.tmpCenterA, this.transform, this.state.localCenter);
        this.state.center.set(Body.tmpCenterA);
        this.state.center0.set(this.state.center);
        for (SceneObject object = this.objects; object != null; object = object.next) {
            object.updateSweepRadius(this.state.localCenter);
        }
    }

    /**
     * Each getter returns a new Vec2, so changing it does not affect the body.
     */
    public final Vec2 getPosition() {
        final Vec2 position = new Vec2();
        this.transform.getPosition(position);
        return position;
    }

    public final float getAngle() {
        return this.state.angle;
    }

    public final Vec2 getWorldCenter() {
        final Vec2 center = new Vec2();
        this.state.center.copyTo(center);
        return center;
    }

    public final Vec2 getVelocity() {
        final Vec2 result = new Vec2();
        this.velocity.copyTo(result);
        return result;
    }

    public final float getAngularVelocity() {
        return this.angularVelocity;
    }

    public final boolean isFixedRotation() {
        return (this.flags & 0x20) == 0x20;
    }

    public final boolean isStatic() {
        return this.bodyType == 0;
    }

    public final boolean isSleeping() {
        return (this.flags & 0x8) == 0x8;
    }

    public final Body getNextBody() {
        return this.nextBody;
    }

    /**
     * Rebuilds the pose at the start of the step from angle0 and center0: origin = center0 −
     * R(angle0)·localCenter. Each object then moves from that pose to the current transform.
     * Failure is handled as in setTransform. No broad-phase commit happens here.
     */
    public final boolean sync() {
        Body.tmpTransform.rotation.setAngle(this.state.angle0);
        Matrix22.mul(Body.tmpCenterOffset, Body.tmpTransform.rotation, this.state.localCenter);
        this.state.center0.subtractInto(Body.tmpOrigin, Body.tmpCenterOffset);
        Body.tmpTransform.setPosition(Body.tmpOrigin);
        boolean updated = true;
        SceneObject object = this.objects;
        while (object != null && (updated = object.updateIn(this.world.broadPhase, Body.tmpTransform, this.transform))) {
            object = object.next;
        }
        if (!updated) {
            this.flags |= 0x2;
            this.velocity.setZero();
            this.angularVelocity = 0.0f;
            for (SceneObject detached = this.objects; detached != null; detached = detached.next) {
                detached.detach(this.world.broadPhase);
            }
            return false;
        }
        return true;
    }

    /**
     * Inverts the center formula so that transform·localCenter equals state.center. Example:
     * localCenter (1,0), angle 0 and center (5,5) give position (4,5).
     */
    public final void syncTransform() {
        this.transform.rotation.setAngle(this.state.angle);
        Matrix22.mul(Body.tmpPos, this.transform.rotation, this.state.localCenter);
        this.state.center.subtractInto(Body.tmpWorld, Body.tmpPos);
        this.transform.setPosition(Body.tmpWorld);
    }

    public final void setAngularVelocity(final float angularVelocity) {
        this.angularVelocity = angularVelocity;
    }

    /**
     * Wakes a sleeping body, then adds to the accumulated torque.
     */
    public final void applyTorque(final float amount) {
        if ((this.flags & 0x8) == 0x8) {
            this.wakeUp();
        }
        this.torque += amount;
    }

    public final void copyPosition(final Vec2 out) {
        this.transform.getPosition(out);
    }

    public final void copyLocalCenter(final Vec2 out) {
        this.state.localCenter.copyTo(out);
    }

    /**
     * The value is copied in. A sleeping body is not woken.
     */
    public final void setVelocity(final Vec2 value) {
        this.velocity.set(value);
    }

    public final boolean jointPreventsCollision(final Body body) {
        // The joint list is walked from its head. The first entry for the body decides the result;
        // no entry gives false.
        for (JointEdge edge = this.joints; edge != null; edge = edge.next) {
            if (edge.other == body) {
                return !edge.constraint.collideConnected;
            }
        }
        return false;
    }

    /**
     * Applies the full transform (rotation and translation) to a point. rotateToWorld below
     * applies only the rotation, for directions.
     */
    public final Vec2 localPointToWorld(final Vec2 localPoint) {
        final Vec2 result = new Vec2();
        Transform.mul(result, this.transform, localPoint);
        return result;
    }

    public final Vec2 rotateToWorld(final Vec2 localVector) {
        final Vec2 result = new Vec2();
        Matrix22.mul(result, this.transform.rotation, localVector);
        return result;
    }

    /**
     * Inverse of localPointToWorld: removes the translation, then applies the transposed rotation.
     */
    public final Vec2 worldPointToLocal(final Vec2 worldPoint) {
        final Vec2 result = new Vec2();
        Transform.mulTranspose(result, this.transform, worldPoint);
        return result;
    }

    public final Vec2 rotateToLocal(final Vec2 worldVector) {
        final Vec2 result = new Vec2();
        Matrix22.rotateInverse(result, this.transform.rotation, worldVector);
        return result;
    }

    /**
     * Clears only the sleep bit (0x8) and restarts the sleep timer; all other flags are kept.
     */
    public final void wakeUp() {
        this.flags &= 0xFFFFFFF7;
        this.sleepTimer = 0.0f;
    }
}
