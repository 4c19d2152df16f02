package com.solsatra.android.GAND.GloftMOTR;

/**
 * Identity of a contact point, which keeps the point's impulses from step to step.
 */
public final class ContactCallback
{
  public ContactFeature shape = new ContactFeature();

  public ContactCallback()
  {
  }

  public ContactCallback(ContactCallback id)
  {
    this.shape.key = id.shape.key;
    this.shape.flags = id.shape.flags;
  }
}
