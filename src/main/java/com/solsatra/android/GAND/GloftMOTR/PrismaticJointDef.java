package com.solsatra.android.GAND.GloftMOTR;

public final class PrismaticJointDef extends ConstraintDef {
    public Vec2 localAnchorA;
    public Vec2 localAnchorB;
    public Vec2 localAxis;
    public float referenceOffset;
    public float lowerTranslation;
    public float upperTranslation;
    public float frictionLimit;
    public float targetSpeed;
    public boolean limitEnabled;
    public boolean frictionEnabled;

    public PrismaticJointDef() {
        // Type 3 marks the prismatic joint. The axis is given in body A's frame and starts along x.
        type = 3;
        localAnchorA = new Vec2(0.0F, 0.0F);
        localAnchorB = new Vec2(0.0F, 0.0F);
        // The constructor normalizes the axis, so only its direction matters, but it must be
        // nonzero.
        localAxis = new Vec2(1.0F, 0.0F);
        referenceOffset = 0.0F;
        lowerTranslation = 0.0F;
        // With the limit enabled and these defaults, the equal bounds lock the joint (state 4).
        upperTranslation = 0.0F;
        // A zero limit clamps the motor impulse to zero.
        frictionLimit = 0.0F;
        targetSpeed = 0.0F;
        limitEnabled = false;
        frictionEnabled = false;
    }
}
