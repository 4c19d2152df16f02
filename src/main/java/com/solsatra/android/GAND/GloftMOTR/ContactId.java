package com.solsatra.android.GAND.GloftMOTR;

/**
 * Identity of a contact point, which keeps the point's impulses from step to step.
 */
public final class ContactId
{
  public ContactFeature features = new ContactFeature();

  public ContactId()
  {
  }

  public ContactId(ContactId other)
  {
    this.features.key = other.features.key;
    this.features.flags = other.features.flags;
  }
}
