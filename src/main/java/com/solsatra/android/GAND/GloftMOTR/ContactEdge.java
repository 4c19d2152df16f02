package com.solsatra.android.GAND.GloftMOTR;

/**
 * Node of a body's contact list: the contact pair and the body on its other side.
 */
public final class ContactEdge
{
  public Body other;
  public ContactPair pair;
  public ContactEdge prev;
  public ContactEdge next;
}
