/*
 * Prepares and solves the contact constraints of a 2D rigid-body step. The constructor flattens
 * the manifolds of all given pairs into one Contact each, copying the impulses stored on the
 * batches and precomputing world-space contact offsets, effective masses and a velocity bias per
 * point. warmStart reapplies or zeroes those impulses, and solveVelocities applies clamped normal
 * and friction impulses to body velocities. storeImpulses copies them back to the batches the
 * constructor reads from, and solvePositions shifts body centers and angles to reduce overlap. All
 * scratch vectors are static fields shared by every instance and method.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class ConstraintSolver {

    /**
     * Holds exactly count Contact objects, one per manifold, ordered by pair and then by each
     * pair's manifolds.
     */
    public BaseList contacts;
    /**
     * Total manifold count over all pairs; it bounds every loop over contacts.
     */
    private int count;
	
    private TimeStep settings;    

    public ConstraintSolver(TimeStep solverSettings, ContactPair[] pairs, int pairCount) {
        
		settings = solverSettings;

        count = 0;

		int i = 0, j = 0;

        // The first pass only sums manifold counts so the contacts list can be sized; every pair
        // must report isActive().
        for (i = 0; i < pairCount; i++) {
            ContactPair cp = pairs[i];
            FloatMath.require(cp.isActive());
            count += cp.manifoldCount;
        }

        contacts = new ObjectList((byte) 0);
        
        // Contacts are created up front so the second pass can fill them by index j.
        for (i = 0; i < count; i++) {
            contacts.add(new Contact());
        }

        j = 0;
                
        // In the second pass j advances once per manifold, so contact j matches the j-th manifold
        // counted above.
        for (i = 0; i < pairCount; i++) {
            ContactPair cp = pairs[i];

            Body rigidBodyA = cp.objectA.body;
            Body rigidBodyB = cp.objectB.body;
            int manifoldCount = cp.manifoldCount;
            BaseList batches = cp.getBatches();
            float friction = cp.friction;
            float restitution = cp.restitution;

            // Velocities are read once per pair, before any impulse is applied, and feed the
            // restitution bias of every point of this pair.
            rigidBodyA.velocity.copyTo(originA);
            rigidBodyB.velocity.copyTo(originB);

            float angularA = rigidBodyA.angularVelocity;
            float angularB = rigidBodyB.angularVelocity;
                        
            for (int k = 0; k < manifoldCount; k++) {


                ContactBatch manifold = (ContactBatch) batches.get(k);
                
                // Every manifold must carry at least one point; the message names the failing
                // index k.
                FloatMath.check(manifold.pointCount > 0, "Manifold " + k + " has length 0");

                manifold.normal.copyTo(normal);

                FloatMath.require(j < count);
                Contact vc = (Contact) contacts.get(j);
                vc.bodyA = rigidBodyA;
                vc.bodyB = rigidBodyB;
                vc.batch = manifold;
                
                normal.copyTo(vc.normal);
                vc.pointCount = manifold.pointCount;
                vc.friction = friction;
                vc.restitution = restitution;

                for (int m = 0; m < vc.pointCount; m++) {
                    ManifoldPoint manifoldPoint = manifold.points[m];
                    PointConstraint vcp = vc.points[m];

                    // Impulses carried over from the previous step seed warm starting, while the
                    // position accumulator always starts at zero.
                    vcp.normalImpulse = manifoldPoint.normalImpulse;
                    vcp.tangentImpulse = manifoldPoint.tangentImpulse;
                                        
                    vcp.separation = manifoldPoint.separation;
                    vcp.accumulatedImpulse = 0.0F;

                    // Local anchors are kept so solvePositions can rebuild world offsets from the
                    // bodies' later positions and angles.
                    manifoldPoint.getLocalPointA(localPointA);
                    vcp.anchorAx = localPointA.x;
                    vcp.anchorAy = localPointA.y;

                    manifoldPoint.getLocalPointB(localPointB);
                    vcp.anchorBx = localPointB.x;
                    vcp.anchorBy = localPointB.y;

                    // Precompute normal mass, secondary mass and tangent mass.
                    rigidBodyA.copyLocalCenter(rA);

                    // The contact's offset from the body's local center is rotated by the body's
                    // current rotation, giving rA (and rB below) in world orientation.
                    localPointA.subtractInto(localAnchorA, rA);
                    Matrix22.mul(jacobianA, rigidBodyA.transform.rotation, localAnchorA);

                    rigidBodyB.copyLocalCenter(rB);

                    localPointB.subtractInto(localAnchorB, rB);
                    Matrix22.mul(jacobianB, rigidBodyB.transform.rotation, localAnchorB);

                    vcp.rAx = jacobianA.x;
                    vcp.rAy = jacobianA.y;

                    vcp.rBx = jacobianB.x;
                    vcp.rBy = jacobianB.y;

                    // These are the squared lengths of rA and rB. When the normal has unit length,
                    // sqr − rn² equals (r × n)², the rotational part of the effective mass.
                    float sqra = vcp.rAx * vcp.rAx + vcp.rAy * vcp.rAy;
                    float sqrb = vcp.rBx * vcp.rBx + vcp.rBy * vcp.rBy;

                    rAn.set(vcp.rAx, vcp.rAy);

                    float rnA = Vec2.dot(rAn, normal);

                    rBn.set(vcp.rBx, vcp.rBy);

                    float rnB = Vec2.dot(rBn, normal);

                    // The effective mass along the normal is K = invMassA + invMassB +
                    // invIA·(rA×n)² + invIB·(rB×n)². With invMass 1 on both bodies and r parallel
                    // to n, K = 2 and normalMass = 0.5.
                    float nmass = rigidBodyA.invMass + rigidBodyB.invMass;

                    nmass += (sqra - rnA * rnA) * rigidBodyA.invInertia + (sqrb - rnB * rnB) * rigidBodyB.invInertia;
                    // K must exceed epsilon, so two bodies with zero inverse mass and inertia fail
                    // here.
                    FloatMath.require(nmass > FloatConstants.epsilon);
                    vcp.normalMass = MathUtil.identity(1.0F) / nmass;

                    // Each body is weighted by its mass (massSum), so a dynamic body counts 1 and a
                    // static one 0: the equalized mass the position solve uses.
                    float tmass = rigidBodyA.massSum * rigidBodyA.invMass + rigidBodyB.massSum * rigidBodyB.invMass;
                    tmass += (sqra - rnA * rnA) * rigidBodyA.invInertia * rigidBodyA.massSum + (sqrb - rnB * rnB) * rigidBodyB.invInertia * rigidBodyB.massSum;
                    FloatMath.require(tmass > FloatConstants.epsilon);
                    vcp.equalizedMass = MathUtil.identity(1.0F) / tmass;

                    // The same formula along the tangent, normal x 1 = (n.y, -n.x), gives
                    // tangentMass, the effective mass friction uses.
                    Vec2.crossInto(scaledNormal, normal, MathUtil.identity(1.0F));

                    // rnA and rnB are reused, now projected on the tangent, while sqra and sqrb
                    // still hold the squared lengths.
                    rnA = Vec2.dot(rAn, scaledNormal);
                    rnB = Vec2.dot(rBn, scaledNormal);
                    nmass = rigidBodyA.invMass + rigidBodyB.invMass;

                    nmass += (sqra - rnA * rnA) * rigidBodyA.invInertia + (sqrb - rnB * rnB) * rigidBodyB.invInertia;

                    FloatMath.require(nmass > FloatConstants.epsilon);
                    vcp.tangentMass = MathUtil.identity(1.0F) / nmass;

                    // Bias from a positive separation.
                    vcp.bias = 0.0F;
                    if (vcp.separation > 0) {
                        // The bias is −60 times the gap, so a separation of 0.1 gives −6; overlap
                        // (separation ≤ 0) leaves it at 0.
                        vcp.bias = MathUtil.identity(-60.0F) * vcp.separation;
                    }

                    // Restitution bias from the relative velocity along the normal.
                    Vec2.crossInto(offsetA, angularA, rAn);
                    // The relative contact velocity vB + wB×rB − vA − wA×rA is built in offsetDiff
                    // from the pair's velocity snapshot.
                    Vec2.crossInto(offsetDiff, angularB, rBn);
                    offsetDiff.subtract(offsetA).add(originB).subtract(originA);
                    
                    // Only the component along the normal is used, and a negative value means the
                    // bodies are approaching.
                    float vRel = Vec2.dot(vc.normal, offsetDiff);

                    // Only approach faster than velocityThreshold bounces. Restitution 0.5 with vRel −2
                    // adds +1 to the bias.
                    if (vRel < -FloatConstants.velocityThreshold) {
                        vcp.bias -= vc.restitution * vRel;
                    }

                }
                
                j++;
            }
        }

        // Every preallocated contact must have been filled.
        FloatMath.require(j == count);
    }

    /**
     * Reapplies last step's impulses, scaled by settings.dt. When warm starting is off, it
     * zeroes them so the velocity solve starts from rest.
     */
    public final void warmStart() {
        // Warm start.
        for (int i = 0; i < count; i++) {
            Contact c = (Contact) contacts.get(i);

            Body rbA = c.bodyA;
            Body rbB = c.bodyB;
            float invMa = rbA.invMass;
            float invMb = rbB.invMass;
            float invIa = rbA.invInertia;
            float invIb = rbB.invInertia;
            Vec2 tvn = c.normal;

            Vec2 ci = scaledImpulse;

            // ci becomes the tangent, normal × 1, the same direction solveVelocities measures
            // friction along.
            Vec2.crossInto(ci, tvn, MathUtil.identity(1.0F));

            if (World.warmStarting) {
                for (int j = 0; j < c.pointCount; j++) {
                    PointConstraint vcp = c.points[j];

                    // The total impulse is P = normalImpulse·n + tangentImpulse·t, scaled by dt as
                    // in solveVelocities.
                    float impulseX = vcp.normalImpulse * tvn.x + vcp.tangentImpulse * ci.x;
                    impulseX *= settings.dt;
                    float impulseY = vcp.normalImpulse * tvn.y + vcp.tangentImpulse * ci.y;
                    impulseY *= settings.dt;

                    // The angular term is rA × P = rAx·Py − rAy·Px. A loses the linear and angular
                    // share and B gains it, so the pair's momentum changes sum to zero.
                    rbA.angularVelocity -= invIa * (vcp.rAx * impulseY - vcp.rAy * impulseX);
                    rbA.velocity.x = rbA.velocity.x - invMa * impulseX;
                    rbA.velocity.y = rbA.velocity.y - invMa * impulseY;

                    rbB.angularVelocity += invIb * (vcp.rBx * impulseY - vcp.rBy * impulseX);
                    rbB.velocity.x = rbB.velocity.x + invMb * impulseX;
                    rbB.velocity.y = rbB.velocity.y + invMb * impulseY;
                }
            } else {
                for (int j = 0; j < c.pointCount; j++) {
                    PointConstraint vcp = c.points[j];
                    vcp.normalImpulse = 0.0F;
                    vcp.tangentImpulse = 0.0F;
                }
            }        
        }
    }

    /**
     * Applies impulses one point at a time to local copies of both bodies' velocities, so each
     * point sees the effect of the points before it. The copies are written back once per contact.
     * The normal pass runs first so the friction pass bounds each point by its updated
     * normalImpulse.
     */
    public final void solveVelocities() {
        for (int i = 0; i < count; i++) {
            Contact vc = (Contact) contacts.get(i);

            Body rigidBodyA = vc.bodyA;
            Body rigidBodyB = vc.bodyB;

            float wA = rigidBodyA.angularVelocity;
            float wB = rigidBodyB.angularVelocity;

            rigidBodyA.velocity.copyTo(velA);
            rigidBodyB.velocity.copyTo(velB);

            float mA = rigidBodyA.invMass;
            float iA = rigidBodyA.invInertia;
            float mB = rigidBodyB.invMass;
            float iB = rigidBodyB.invInertia;

            vc.normal.copyTo(normalCopy);

            Vec2 tvn = normalTangent, scaledN = normalCopy;

            Vec2.crossInto(tvn, scaledN, MathUtil.identity(1.0F));

            // dv is the contact's friction coefficient; multiplied by a point's normal impulse, it
            // gives that point's friction limit.
            float dv = vc.friction;
                                    
            for (int j = 0; j < vc.pointCount; j++) {
                PointConstraint vcp = vc.points[j];

                // Relative velocity at contact
                rBsc.set(vcp.rBx, vcp.rBy);
                // relVel = vB + wB×rB − vA − wA×rA, using velocities already changed by earlier
                // points of this contact.
                Vec2.crossInto(rBw, wB, rBsc);

                velB.addInto(relVel, rBw);

                relVel.subtract(velA);

                rAsc.set(vcp.rAx, vcp.rAy);
                Vec2.crossInto(rAw, wA, rAsc);
                relVel.subtract(rAw);

                // Compute normal impulse
                float vn = relVel.x * scaledN.x + relVel.y * scaledN.y;
                
                // pn is the change needed so that vn reaches the bias, scaled by invDt.
                float pn = (vn - vcp.bias) * vcp.normalMass * -settings.invDt;

                // Clamp the accumulated impulse
                float newImpulse = FloatMath.max(vcp.normalImpulse + pn, 0.0F);
               
                // The accumulated normal impulse is clamped at zero so contacts only push, and pn
                // becomes its actual change. For example, stored 0.3 with pn −0.5 gives 0, so −0.3
                // is applied.
                pn = newImpulse - vcp.normalImpulse;

                impulse.set(scaledN.x * pn, pn * scaledN.y);
                // Only the applied impulse is scaled by dt. The stored accumulated value is
                // not.
                impulse.set(impulse.x * settings.dt, impulse.y  * settings.dt);


                float angImpulse;
                        
                velA.x = velA.x - impulse.x * mA;
                velA.y = velA.y - impulse.y * mA;
                rAtan.set(vcp.rAx, vcp.rAy);
                // The angular change is −(rA × P) for A and +(rB × P) for B, matching the signs of
                // the linear updates.
                angImpulse = -Vec2.cross(rAtan, impulse);
                wA += iA * angImpulse;

                velB.x = velB.x + impulse.x * mB;
                velB.y = velB.y + impulse.y * mB;
                rBtan.set(vcp.rBx, vcp.rBy);
                angImpulse = Vec2.cross(rBtan, impulse);
                wB += iB * angImpulse;

                // The stored total stays unscaled by dt, and warmStart applies that scaling
                // itself.
                vcp.normalImpulse = newImpulse;
            }

            // Relative velocity at contact
            for (int j = 0; j < vc.pointCount; j++) {
                PointConstraint vcp = vc.points[j];

                rB2.set(vcp.rBx, vcp.rBy);
                Vec2.crossInto(rBcopy, wB, rB2);
                velB.addInto(relVel2, rBcopy);

                relVel2.subtract(velA);
                rA2.set(vcp.rAx, vcp.rAy);
                Vec2.crossInto(rAcopy, wA, rA2);
                relVel2.subtract(rAcopy);

                // Compute tangent impulse
                float vt = relVel2.x * tvn.x + relVel2.y * tvn.y;
                
                // pt is the impulse that would stop tangential sliding, scaled by invDt like pn.
                float pt = -vt * vcp.tangentMass * settings.invDt;
                
                float maxFriction = dv * vcp.normalImpulse;

                // Friction is clamped to ±friction × normalImpulse. With friction 0.5,
                // normalImpulse 2, stored 0.8 and pt 0.5, the sum 1.3 clamps to 1 and dpt =
                // 0.2·dt.
                float newImpulse = FloatMath.max(-maxFriction, Math.min(vcp.tangentImpulse + pt, maxFriction));
                float dpt = (newImpulse - vcp.tangentImpulse) * settings.dt;
               
                impulse.set(tvn.x * dpt, dpt * tvn.y);

                float angularImpulseA, angularImpulseB;

                velA.x = velA.x - impulse.x * mA;
                velA.y = velA.y - impulse.y * mA;
                // This is rA × P written out; subtracting it matches the −(rA × P) of the normal
                // pass.
                angularImpulseA = vcp.rAx * impulse.y - vcp.rAy * impulse.x;
                wA -= iA * angularImpulseA;

                velB.x = velB.x + impulse.x * mB;
                velB.y = velB.y + impulse.y * mB;
                angularImpulseB = impulse.y * vcp.rBx - impulse.x * vcp.rBy;
                wB += iB * angularImpulseB;

                vcp.tangentImpulse = newImpulse;
            }

            // Velocities are written back only after all points of this contact, so the next
            // contact reads the updated bodies.
            rigidBodyA.velocity.set(velA);
            rigidBodyA.angularVelocity = wA;

            rigidBodyB.velocity.set(velB);
            rigidBodyB.angularVelocity = wB;
        }
    }

    /**
     * Copies accumulated impulses back to the batch points, where the next constructor reads them
     * for warm starting.
     */
    public final void storeImpulses() {
        // The constructor fixed vc.batch and the point order, so point j maps back to the same
        // manifold point it was read from.
        for (int i = 0; i < count; i++) {
            Contact vc = (Contact) contacts.get(i);
            ContactBatch m = vc.batch;
            for (int j = 0; j < vc.pointCount; j++) {
                m.points[j].normalImpulse = vc.points[j].normalImpulse;
                m.points[j].tangentImpulse = vc.points[j].tangentImpulse;
            }
        }
    }

    /**
     * Returns true when the deepest separation seen is at least −1.5 × linearSlop.
     */
    public final boolean solvePositions(float baumgarte) {
        // Tracks the smallest separation seen. Because it starts at 0, positive separations never
        // raise it, and with no contacts the test runs on 0.
        float slop = 0.0F;

        for (int i = 0; i < count; i++) {
            Contact vc = (Contact) contacts.get(i);

            Body rigidBodyA = vc.bodyA;
            Body rigidBodyB = vc.bodyB;

            // Inverse masses are weighted by massSum, as in equalizedMass, so a body whose massSum
            // is zero is not moved.
            float invMassA = rigidBodyA.massSum * rigidBodyA.invMass;
            float invIa = rigidBodyA.massSum * rigidBodyA.invInertia;
            float invMassB = rigidBodyB.massSum * rigidBodyB.invMass;
            float invIb = rigidBodyB.massSum * rigidBodyB.invInertia;

            Vec2 normal = vc.normal;

            // Solve normal constraints
            for (int j = 0; j < vc.pointCount; j++) {
                PointConstraint vcp = vc.points[j];

                // Offsets are rebuilt from the stored local anchors and each body's current
                // rotation, since earlier points may have turned it. worldRB receives A's offset
                // and worldRA receives B's.
                rigidBodyA.copyLocalCenter(centerA);
                rAtmp.set(vcp.anchorAx, vcp.anchorAy);
                rAtmp.subtractInto(tmpA, centerA);
                Matrix22.mul(worldRB, rigidBodyA.transform.rotation, tmpA);

                rigidBodyB.copyLocalCenter(centerB);
                rBtmp.set(vcp.anchorBx, vcp.anchorBy);
                rBtmp.subtractInto(tmpB, centerB);
                Matrix22.mul(worldRA, rigidBodyB.transform.rotation, tmpB);

                // The separation is (cB + offsetB − cA − offsetA)·n plus the separation stored at
                // setup.
                float sepx = rigidBodyB.state.center.x + (worldRA.x - rigidBodyA.state.center.x - worldRB.x);
                float sepy = rigidBodyB.state.center.y + (worldRA.y - rigidBodyA.state.center.y - worldRB.y);
                float separation = sepx * normal.x;
                separation = sepy * normal.y + vcp.separation + separation;

                slop = Math.min(slop, separation);

                // C is negative only when penetration exceeds linearSlop. The clamp limits one
                // correction to maxLinearCorrection.
                float C = FloatConstants.linearSlop + separation;
                
                // Prevent large corrections and allow slop.
                C = FloatMath.max(-FloatConstants.maxLinearCorrection, Math.min(C, 0.0F));

                // Compute normal impulse
                
                float dp = C * baumgarte * -vcp.equalizedMass;

                // With C −0.02, baumgarte 0.2 and equalizedMass 0.5, dp is 0.002. The accumulator,
                // zeroed in the constructor, is kept ≥ 0, and only its change dpxr is applied.
                float pn = vcp.accumulatedImpulse;
                vcp.accumulatedImpulse = FloatMath.max(dp + pn, 0.0F);
                float dpxr = vcp.accumulatedImpulse - pn;

                impulse.set(normal.x * dpxr, dpxr * normal.y);
               
                rigidBodyA.state.center.x = rigidBodyA.state.center.x - invMassA * impulse.x;
                rigidBodyA.state.center.y = rigidBodyA.state.center.y - invMassA * impulse.y;
                
                rigidBodyA.state.angle = rigidBodyA.state.angle - (invIa * (worldRB.x * impulse.y - worldRB.y * impulse.x));
                // syncTransform runs after each body update, before the next point reads
                // transform.rotation.
                rigidBodyA.syncTransform();

                rigidBodyB.state.center.x = rigidBodyB.state.center.x + invMassB * impulse.x;
                rigidBodyB.state.center.y = rigidBodyB.state.center.y + invMassB * impulse.y;
                rigidBodyB.state.angle = (rigidBodyB.state.angle + (invIb * (impulse.y * worldRA.x - impulse.x * worldRA.y)));
                rigidBodyB.syncTransform();
            }
        }

        // We can't expect minSpeparation >= -linearSlop because we don't
        // push the separation above -linearSlop.
        return slop >= MathUtil.identity(-1.5F) * FloatConstants.linearSlop;
    }

    // temporaries
    private static Vec2 localAnchorA = new Vec2();
    /**
     * These scratch vectors are shared by every instance, and each use writes them before reading.
     */
    private static Vec2 localAnchorB = new Vec2();
    private static Vec2 originA = new Vec2();
    private static Vec2 originB = new Vec2();
    private static Vec2 normal = new Vec2();
    private static Vec2 scaledNormal = new Vec2();
    private static Vec2 offsetDiff = new Vec2();
    private static Vec2 offsetA = new Vec2();
    private static Vec2 rA = new Vec2();
    private static Vec2 rB = new Vec2();
    private static Vec2 jacobianA = new Vec2();
    private static Vec2 jacobianB = new Vec2();
    private static Vec2 rAn = new Vec2();
    private static Vec2 rBn = new Vec2();
    private static Vec2 localPointA = new Vec2();
    private static Vec2 localPointB = new Vec2();
    private static Vec2 scaledImpulse = new Vec2();
    private static Vec2 relVel = new Vec2();
    private static Vec2 relVel2 = new Vec2();
    private static Vec2 velA = new Vec2();
    private static Vec2 velB = new Vec2();
    private static Vec2 normalCopy = new Vec2();
    private static Vec2 normalTangent = new Vec2();
    private static Vec2 rBw = new Vec2();
    private static Vec2 rAw = new Vec2();
    private static Vec2 rBcopy = new Vec2();
    private static Vec2 rAcopy = new Vec2();
    private static Vec2 impulse = new Vec2();
    private static Vec2 rAsc = new Vec2();
    private static Vec2 rBsc = new Vec2();
    private static Vec2 rAtan = new Vec2();
    private static Vec2 rBtan = new Vec2();
    private static Vec2 rA2 = new Vec2();
    private static Vec2 rB2 = new Vec2();
    private static Vec2 tmpA = new Vec2();
    private static Vec2 tmpB = new Vec2();
    private static Vec2 worldRA = new Vec2();
    private static Vec2 worldRB = new Vec2();
    private static Vec2 centerA = new Vec2();
    private static Vec2 centerB = new Vec2();
    private static Vec2 rAtmp = new Vec2();
    private static Vec2 rBtmp = new Vec2();
}
