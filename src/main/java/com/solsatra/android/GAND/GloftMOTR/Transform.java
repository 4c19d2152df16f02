package com.solsatra.android.GAND.GloftMOTR;

/**
 * Position and rotation of a body.
 */
public final class Transform
{
  public Vec2 position = new Vec2();
  public Matrix22 rotation = new Matrix22();

  public final void set(Transform xf)
  {
    this.position.set(xf.position);
    this.rotation.set(xf.rotation);
  }

  public final void setPosition(Vec2 position)
  {
    this.position.set(position);
  }

  /**
   * Copies into the caller's vector, so no Vec2 is allocated.
   */
  public final void getPosition(Vec2 out)
  {
    this.position.copyTo(out);
  }

  /** out = position + rotation v */
  public static void mul(Vec2 out, Transform xf, Vec2 v)
  {
    Matrix22.mul(out, xf.rotation, v);
    out.add(xf.position);
  }

  /** out = rotation^T (v - position) */
  public static void mulTranspose(Vec2 out, Transform xf, Vec2 v)
  {
    float x = v.x - xf.position.x;
    float y = v.y - xf.position.y;
    // Uses the transposed entries, undoing the rotation of mul. For example, position (1,0),
    // identity rotation and v (3,2) give (2,2).
    out.x = xf.rotation.m00 * x + xf.rotation.m10 * y;
    out.y = xf.rotation.m01 * x + xf.rotation.m11 * y;
  }
}
