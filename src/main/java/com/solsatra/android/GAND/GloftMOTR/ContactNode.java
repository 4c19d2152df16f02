package com.solsatra.android.GAND.GloftMOTR;

/**
 * Doubly linked node pairing a constraint with a body. The fields are set by the caller.
 */
public final class ContactNode
{
  public PhysicsConstraint constraint;
  public Body body;
  public ContactNode prev;
  public ContactNode next;

  public ContactNode() {}
}
