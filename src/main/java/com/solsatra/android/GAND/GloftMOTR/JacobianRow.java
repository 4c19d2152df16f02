/*
 * Holds one constraint row as two vectors and two scalar coefficients, one pair per body. dot()
 * combines it with two vector-and-scalar inputs, and reset() zeroes it.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class JacobianRow
{
  public Vec2 vecA = new Vec2();
  public Vec2 vecB = new Vec2();
  public float coeffA;
  public float coeffB;

  public JacobianRow()
  {
    reset();
  }

  final void setRow(Vec2 vecA, float coeffA, Vec2 vecB, float coeffB)
  {
    this.vecA.set(vecA);
    this.coeffA = coeffA;
    this.vecB.set(vecB);
    this.coeffB = coeffB;
  }

  final float dot(Vec2 a, float x, Vec2 b, float y)
  {
    return Vec2.dot(vecA, a) + (coeffA * x + (Vec2.dot(vecB, b) + coeffB * y));
  }

  final void reset()
  {
    vecA.setZero();
    coeffA = 0.0F;
    vecB.setZero();
    coeffB = 0.0F;
  }
}
