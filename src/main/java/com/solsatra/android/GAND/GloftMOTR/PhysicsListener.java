package com.solsatra.android.GAND.GloftMOTR;

public interface PhysicsListener
{
  /**
   * Called from Island.step once per newly reported contact point.
   */
  void onContact(ContactEvent event);
}
