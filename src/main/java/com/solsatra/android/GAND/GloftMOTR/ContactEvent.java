package com.solsatra.android.GAND.GloftMOTR;

/**
 * A new contact point as reported to the PhysicsListener; position is its world position.
 */
public final class ContactEvent
{
  public SceneObject shapeA;
  public SceneObject shapeB;
  public Vec2 normal = new Vec2();
  public Vec2 position = new Vec2();
}
