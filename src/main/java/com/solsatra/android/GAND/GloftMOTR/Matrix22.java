package com.solsatra.android.GAND.GloftMOTR;

/**
 * 2x2 matrix, columns (m00, m10) and (m01, m11); a rotation when set from an angle.
 */
public final class Matrix22
{
  public float m00;
  public float m01;
  public float m10;
  public float m11;

  /**
   * A new matrix is the identity, because cos 0 is 1 and sin 0 is 0.
   */
  public Matrix22()
  {
    setAngle(0.0F);
  }

  public final void setAngle(float angle)
  {
    float c = MathUtil.cos(angle);
    float s = MathUtil.sin(angle);
    this.m00 = c;
    // Example: an angle of pi/2 gives columns (0, 1) and (-1, 0), which turn (1, 0) into (0, 1).
    this.m01 = -s;
    this.m10 = s;
    this.m11 = c;
  }

  public final void set(Matrix22 m)
  {
    this.m00 = m.m00;
    this.m01 = m.m01;
    this.m10 = m.m10;
    this.m11 = m.m11;
  }

  public final Matrix22 add(Matrix22 m)
  {
    this.m00 += m.m00;
    this.m01 += m.m01;
    this.m10 += m.m10;
    this.m11 += m.m11;
    return this;
  }

  /** out = this + m */
  public final void addInto(Matrix22 out, Matrix22 m)
  {
    out.m00 = this.m00 + m.m00;
    out.m01 = this.m01 + m.m01;
    out.m10 = this.m10 + m.m10;
    out.m11 = this.m11 + m.m11;
  }

  public final void invertInto(Matrix22 out)
  {
    // The inputs are read into locals first, so out may be this matrix.
    float a = this.m00, b = this.m01, c = this.m10, d = this.m11;
    float det = a * d - b * c;
    // With a zero determinant, det stays 0 and out becomes all zeros rather than infinities.
    if (det != 0.0F)
    {
      det = MathUtil.identity(1.0F) / det;
    }
    out.m00 = det * d;
    out.m01 = -det * b;
    out.m10 = -det * c;
    out.m11 = det * a;
  }

  /** Solves this * out = b. */
  public final void solve(Vec2 out, Vec2 b)
  {
    // A singular matrix gives out = (0, 0).
    float det = this.m00 * this.m11 - this.m01 * this.m10;
    if (det != 0.0F)
    {
      det = MathUtil.identity(1.0F) / det;
    }
    float x = det * (this.m11 * b.x - this.m01 * b.y);
    float y = det * (this.m00 * b.y - this.m10 * b.x);
    out.x = x;
    out.y = y;
  }

  /** out = m v */
  public static void mul(Vec2 out, Matrix22 m, Vec2 v)
  {
    // Results go to locals first, so out may be the same object as v.
    float x = m.m00 * v.x + m.m01 * v.y;
    float y = m.m10 * v.x + m.m11 * v.y;
    out.x = x;
    out.y = y;
  }

  /** out = m^T v */
  public static void rotateInverse(Vec2 out, Matrix22 m, Vec2 v)
  {
    float x = m.m00 * v.x + m.m10 * v.y;
    float y = m.m01 * v.x + m.m11 * v.y;
    out.x = x;
    out.y = y;
  }
}
