package com.solsatra.android.GAND.GloftMOTR;

/**
 * Parameters of a convex polygon object (type 3): up to 8 vertices in the body frame,
 * counter-clockwise.
 */
public final class PolygonParams extends ObjectParams
{
  /**
   * At most 8 vertices. PolygonObject reads vertexCount of them, so a count above 8 fails there.
   */
  public Vec2[] vertices = new Vec2[8];
  public int vertexCount;

  public PolygonParams()
  {
    this.type = 3;
    for (int i = 0; i < this.vertices.length; ++i)
    {
      this.vertices[i] = new Vec2();
    }
  }

  /**
   * A box of half-width hx and half-height hy around the body origin.
   */
  public final void setAsBox(float hx, float hy)
  {
    // Counter-clockwise order. Only the first four vertices are set.
    this.vertexCount = 4;
    this.vertices[0].set(-hx, -hy);
    this.vertices[1].set(hx, -hy);
    this.vertices[2].set(hx, hy);
    this.vertices[3].set(-hx, hy);
  }
}
