package com.solsatra.android.GAND.GloftMOTR;

/**
 * Node of a body's contact list: the contact pair and the body on its other side.
 */
public final class Joint
{
  public Body other;
  public ContactPair joint;
  public Joint prev;
  public Joint next;
}
