package com.solsatra.android.GAND.GloftMOTR;

/**
 * The features (edges, vertices) that made a contact point, packed into key. Flag 2 marks a point
 * that is new since the last step and not yet reported to the listener.
 */
public final class ContactFeature
{
  public int key;
  public int flags;
}
