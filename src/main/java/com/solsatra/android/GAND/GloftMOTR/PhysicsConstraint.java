package com.solsatra.android.GAND.GloftMOTR;

/**
 * Island.step calls preStep once per step and solveVelocity on every velocity iteration. It
 * polls isConverged on each position iteration until all report true.
 */
public abstract class PhysicsConstraint
{
  public PhysicsConstraint prev;
  public PhysicsConstraint next;
  public JointEdge edgeA;
  public JointEdge edgeB;
  public Body bodyA;
  public Body bodyB;
  public boolean collideConnected;
  public boolean skipped;

  public PhysicsConstraint(ConstraintDef def)
  {
    prev = null;
    next = null;
    edgeA = new JointEdge();
    edgeB = new JointEdge();
    // Body references are shared with def, not copied.
    bodyA = def.bodyA;
    bodyB = def.bodyB;
    collideConnected = def.collideConnected;
    skipped = false;
  }

  public abstract void preStep(TimeStep step);

  public abstract void solveVelocity(TimeStep step);

  public abstract boolean isConverged();
}
