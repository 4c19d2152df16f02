package com.solsatra.android.GAND.GloftMOTR;

/**
 * One point of a manifold. localPointA and localPointB are the same world point, stored in the
 * frames of objectA's and objectB's bodies.
 */
public final class ManifoldPoint
{
  public Vec2 localPointA = new Vec2();
  public Vec2 localPointB = new Vec2();
  public float separation;
  public float normalImpulse;
  public float tangentImpulse;
  /**
   * Every point gets its own id object, created here.
   */
  public ContactId id = new ContactId();

  /**
   * Writes into the caller's vector instead of returning the field, so no reference to localPointA
   * leaves this object.
   */
  public final void getLocalPointA(Vec2 out)
  {
    out.set(this.localPointA);
  }

  public final void getLocalPointB(Vec2 out)
  {
    out.set(this.localPointB);
  }
}
