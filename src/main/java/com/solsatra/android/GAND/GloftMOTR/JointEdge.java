/*
 * Doubly linked node holding a constraint and a body.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class JointEdge
{
  public PhysicsConstraint constraint;
  public Body other;
  public JointEdge prev;
  public JointEdge next;

  public JointEdge() {}
}
