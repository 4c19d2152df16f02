package com.solsatra.android.GAND.GloftMOTR;

/**
 * What Body.init reads: start position, mass data (mass 0 leaves the mass to the objects and
 * resetMassData) and whether the body may sleep.
 */
public final class BodyDef
{
  public Vec2 position = new Vec2();
  public MassData massData = new MassData();
  public boolean allowSleep = true;
}
