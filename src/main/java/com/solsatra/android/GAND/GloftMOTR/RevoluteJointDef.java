/*
 * Construction parameters that RevoluteJoint copies when built. Defaults put both anchors at the
 * local origins and leave angles, friction limit and target speed at zero, with limit and friction
 * off.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class RevoluteJointDef extends ConstraintDef {
    public Vec2 localAnchorA;
    public Vec2 localAnchorB;
    public float referenceOffset;
    public float lowerAngle;
    public float upperAngle;
    public float frictionLimit;
    public float targetSpeed;
    public boolean limitEnabled;
    public boolean frictionEnabled;

    public RevoluteJointDef() {
        type = 2;
        localAnchorA = new Vec2(0.0F, 0.0F);
        localAnchorB = new Vec2(0.0F, 0.0F);
        referenceOffset = 0.0F;
        lowerAngle = 0.0F;
        upperAngle = 0.0F;
        frictionLimit = 0.0F;
        targetSpeed = 0.0F;
        limitEnabled = false;
        frictionEnabled = false;
    }
}
