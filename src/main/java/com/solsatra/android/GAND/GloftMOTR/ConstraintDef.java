/*
 * Settings that PhysicsConstraint's constructor copies: both bodies and collideConnected. type
 * starts at 1.
 */
package com.solsatra.android.GAND.GloftMOTR;

public class ConstraintDef
{
  public int type;
  public Body bodyA;
  public Body bodyB;
  public boolean collideConnected;

  public ConstraintDef()
  {
    type = 0x00000001;
    bodyA = null;
    bodyB = null;
    collideConnected = false;
  }
}
