package com.solsatra.android.GAND.GloftMOTR;

/**
 * A new contact point as reported to the PhysicsListener; transform is its world position.
 */
public final class ContactEvent
{
  public SceneObject shapeA;
  public SceneObject shapeB;
  public Vec2 normal = new Vec2();
  public Vec2 transform = new Vec2();
}
