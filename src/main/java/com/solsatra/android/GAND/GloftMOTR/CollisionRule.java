package com.solsatra.android.GAND.GloftMOTR;

public interface CollisionRule
{
  boolean shouldCollide(SceneObject objectA, SceneObject objectB);
}
