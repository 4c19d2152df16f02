/*
 * Decides whether two objects collide. A shared nonzero group index decides alone: positive groups
 * collide and negative groups do not. Otherwise each object's category must appear in the other's
 * mask.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class ShouldCollideFilter implements CollisionRule {
    
    public final boolean shouldCollide(SceneObject objectA, SceneObject objectB) {
       
        if (objectA.groupIndex != objectB.groupIndex || objectA.groupIndex == 0) {
            return (objectA.categoryBits & objectB.maskBits) != 0 && (objectA.maskBits & objectB.categoryBits) != 0;
        }
               
        return objectA.groupIndex > 0;
    }
}
