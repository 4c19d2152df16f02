/*
 * Abstract view state. setCenter fixes the center and scale together, addFlags ORs bits into a
 * private mask that clearFlags resets to 0, and copyVec builds its copy through newVec, so a
 * subclass overriding newVec changes both.
 */
package com.solsatra.android.GAND.GloftMOTR;

public abstract class Viewport {
    
    private int flags = 0;
    public float centerX;
    public float centerY;
    public float scale;

    /**
     * Where the view looks and how many pixels a world unit takes.
     */
    public final void setCenter(float x, float y, float scale) {
        centerX = x;
        centerY = y;
        this.scale = scale;
    }

    public final void addFlags(int flag) {
        flags |= flag;
    }

    public void integrate(float time, float dt, float invDt) {}

    public final void clearFlags() {
        flags = 0;
    }
    
    public Vec2 newVec(float x, float y) {
        return new Vec2(x,y);
    }

    public Vec2 copyVec(Vec2 v) {
        return newVec(v.x, v.y);
    }
}
