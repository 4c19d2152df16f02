package com.solsatra.android.GAND.GloftMOTR;

/**
 * Solver data of one contact point.
 */
public final class PointConstraint
{
  /**
   * Anchors and offsets are stored as separate floats, not as Vec2 objects.
   */
  public float anchorAx;
  public float anchorAy;
  public float anchorBx;
  public float anchorBy;
  public float rAx;
  public float rAy;
  public float rBx;
  public float rBy;
  public float normalImpulse;
  public float tangentImpulse;
  public float accumulatedImpulse;
  public float normalMass;
  public float equalizedMass;
  public float tangentMass;
  public float separation;
  public float bias;
}
