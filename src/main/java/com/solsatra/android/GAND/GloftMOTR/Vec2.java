package com.solsatra.android.GAND.GloftMOTR;

/**
 * 2D vector. The in-place methods change this vector and return it; the *Into methods write
 * their result to out and leave this vector as it is.
 */
public final class Vec2
{
  public float x;
  public float y;

  public Vec2()
  {
    this(0.0F, 0.0F);
  }

  public Vec2(float x, float y)
  {
    this.x = x;
    this.y = y;
  }

  public final void set(float x, float y)
  {
    this.x = x;
    this.y = y;
  }

  public final void set(Vec2 v)
  {
    this.x = v.x;
    this.y = v.y;
  }

  public final void copyTo(Vec2 out)
  {
    out.x = this.x;
    out.y = this.y;
  }

  public final void setZero()
  {
    this.x = 0.0F;
    this.y = 0.0F;
  }

  public final float length()
  {
    return MathUtil.sqrt(this.x * this.x + this.y * this.y);
  }

  /**
   * Makes this a unit vector and returns its former length; a vector shorter than epsilon is
   * left as it is.
   */
  public final float normalize()
  {
    float length = length();
    if (length < FloatConstants.epsilon)
    {
      // The short vector is left unscaled, and 0 is returned rather than its actual length.
      return 0.0F;
    }
    this.x /= length;
    this.y /= length;
    return length;
  }

  public final void setLength(float length)
  {
    // A vector shorter than epsilon is not normalized, so it is only multiplied by length and does
    // not come out with that length.
    normalize();
    scaleBy(length);
  }

  public final Vec2 scaleBy(float s)
  {
    this.x *= s;
    this.y *= s;
    return this;
  }

  public final void scaleInto(Vec2 out, float s)
  {
    out.x = this.x * s;
    out.y = this.y * s;
  }

  public final Vec2 add(Vec2 v)
  {
    this.x += v.x;
    this.y += v.y;
    return this;
  }

  public final Vec2 subtract(Vec2 v)
  {
    this.x -= v.x;
    this.y -= v.y;
    return this;
  }

  /** out = this + v */
  public final void addInto(Vec2 out, Vec2 v)
  {
    out.x = this.x + v.x;
    out.y = this.y + v.y;
  }

  /** out = this - v */
  public final void subtractInto(Vec2 out, Vec2 v)
  {
    out.x = this.x - v.x;
    out.y = this.y - v.y;
  }

  /** out = -this */
  public final void negateInto(Vec2 out)
  {
    out.x = -this.x;
    out.y = -this.y;
  }

  public static float dot(Vec2 a, Vec2 b)
  {
    return a.x * b.x + a.y * b.y;
  }

  public static float cross(Vec2 a, Vec2 b)
  {
    // This is the z of the 3D cross product: positive when b turns counter-clockwise from a, e.g.
    // cross((1,0),(0,1)) = 1.
    return a.x * b.y - a.y * b.x;
  }

  /** out = w x r = (-w r.y, w r.x) */
  public static void crossInto(Vec2 out, float w, Vec2 r)
  {
    // r.x is saved first so that out may be r itself; writing out.x would otherwise change r.x
    // before out.y reads it.
    float rx = r.x;
    out.x = -w * r.y;
    out.y = w * rx;
  }

  /** out = v x s = (s v.y, -s v.x), the tangent of a normal when s is 1. */
  public static void crossInto(Vec2 out, Vec2 v, float s)
  {
    // v.x is saved first so that out may be v itself, as in the other crossInto.
    float vx = v.x;
    out.x = s * v.y;
    out.y = -s * vx;
  }
}
