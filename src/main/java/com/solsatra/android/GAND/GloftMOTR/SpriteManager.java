package com.solsatra.android.GAND.GloftMOTR;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives pooled effect sprites and level sprites, each through event codes: 0 init, 2 tick, 3
 * draw, and others handled per type.
 */
public final class SpriteManager {
    public static int rectRight;
    public static int rectBottom;
    public static boolean selectionActive;
    public static short[] pathCoords;
    public static short[] pathTicks;
    public static int pathTick;
    public static int frameIndex;
    private static int firstFrameIndex;
    private static SpriteManager[] spritePool;
    public static boolean jitter;
    private static byte carTrigger;
    private static byte capTrigger;
    private static SpriteManager capSpawn;
    public static int selectedId;
    public static int activatedId;
    public static SpriteManager hoveredSprite;
    public static int rectLeft;
    public static int rectTop;
    private static int[] hitBox = new int[4];
    public static int[] viewBounds = new int[4];
    private static int[] scratchBox = new int[4];
    private static Vec2 scratchVec = new Vec2();
    public static short[] clipBox = new short[4];
    private static Hashtable imageCache;
    private static int[] cachedStages;
    private static int cachedStageCount;
    private static SpriteManager listHead;
    private static SpriteManager listTail;
    private static Vector releaseQueue;
    private static int anchorX;
    private static int anchorY;
    private static int anchorLayer;
    private static boolean altLayerRequested;
    private static boolean altLayerActive;
    private static float launchSpeed;
    public static final float speedSmall;
    public static final float speedLarge;
    public static final float speedMedium;
    private static float pushSpeed;
    // Parent of each sprite type; -1 ends a chain
    private static int[] parentTypes;
    private static int[] transitionTargets;
    private static int[] soundTable;
    private static int poolUsed;
    public static Vector pendingSprites;
    private short[] savedSpriteX;
    private short[] savedSpriteY;
    public int layer;
    public boolean visible;
    public boolean active;
    public boolean done;
    public boolean consumed;
    public Object target;
    public short[] params;
    public short parentIndex;
    public short linkIndex;
    public int palette;
    private int[] counters;
    public byte category;
    private int idleTicks;
    public byte kindByte;
    public boolean marked;
    private short[] boundsCache;
    public int stageId;
    public boolean flipX;
    public int type;
    public int id;
    public int worldX;
    public int worldY;
    public int centerX;
    public int centerY;
    public boolean flipY;
    public boolean hasStage;
    public int actionId;
    private int frameTime;
    private boolean animEnded;
    public int lastFrameTime;
    private int elapsedTime;
    private int remapIndex = -1;
    private int alpha = 255;
    private int actionState = -1;
    private boolean looping = true;
    private int stepCounter = 0;
    private SpriteManager nextInChain = null;
    private SpriteManager prevInChain = null;

    static {
        int[][] emptyTables = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
        new Transform();
        imageCache = new Hashtable<>();
        cachedStages = new int[10];
        cachedStageCount = 0;
        new Vec2();
        listHead = new SpriteManager();
        listTail = listHead;
        releaseQueue = new Vector<>();
        anchorX = 0;
        anchorY = 0;
        anchorLayer = 0;
        altLayerRequested = false;
        altLayerActive = false;
        launchSpeed = Mathf.toPhysics(17.5F);
        new Vec2();
        speedSmall = Mathf.toPhysics(10.0F);
        speedLarge = Mathf.toPhysics(16.0F);
        speedMedium = Mathf.toPhysics(12.0F);
        pushSpeed = Mathf.toPhysics(400.0F);
        // Example chain: type 0 goes to 1, 2, 3, 4, 5, 6, 7, then -1, so type 0 counts as a kind
        // of each of types 1 to 7.
        parentTypes = new int[]{1, 2, 3, 4, 5, 6, 7, -1, 9, 2, 9, 9, 9, 9, 1, 9, 17, 3, 19, 9, 19, 19, 19, 19, 25, 2,
                27, 3, 29, 27, 31, 2, 33, 34, 2, 33, 37, 34, 39, 3, 39, 39, 43, 3, 45, 39, 45, 45, 45, 45, 51, 39, 53,
                39, 45, 45, 19, 58, 59, 4, 45, 39, -1, -1, -1, -1, -1, -1, 110, 110, -1, -1, -1, -1, -1, -1, 43, 58,
                58, 80, 4, 58, 58, 84, 4, 86, 4, 58, 89, 4, 4, 58, 58, 58, 58, -1, -1, -1, -1, -1, -1, -1, 95, 96, 97,
                98, 99, 100, 101, -1, -1};
        // Indexed by the second operand of script command 68.
        transitionTargets = new int[]{5, 1, 2, 3, 4, 7, 9, 13, 15, 6};
        // Indexed by the operand of script command 70.
        soundTable = new int[]{32, 31, 26, 13, 23, 9};
        poolUsed = 0;
        pendingSprites = new Vector<>();
    }

    /**
     * Clears built images and the list of stages to build. drawAll rebuilds them only for stages
     * registered again by a type 21 init.
     */
    static void clearPageCache() {
        imageCache.clear();
        cachedStageCount = 0;
    }

    public static void resetTriggers() {
        carTrigger = 0;
        capTrigger = 0;
        capSpawn = null;
    }

    /**
     * Spawns the one-time effects when the selected body is one of the
     * main bodies or the car body.
     */
    private static void updateTriggers() {
        // capTrigger is 0 until the first hit by one of the three bodies. Setting it to 1 keeps
        // the effect from firing again until resetTriggers.
        if (capTrigger == 0 && (Game.selection.body == Game.race.mainBody
                || Game.selection.body == Game.race.secondBody
                || Game.selection.body == Game.race.thirdBody)) {
            // The spawned sprite is kept so the type 92 tick can chain the follow-up effects from
            // it once it reaches frame 4.
            capSpawn = spawnAt(false, Game.race.mainBody, 20, 3, 0, 0);
            capTrigger = 1;
            if (Game.selectTarget()) {
                Game.playSound(9);
                Game.vibrate(8, 30);
                Game.shakeScreen(100);
            }
        }
        // carTrigger goes straight to 2, so the car effect fires once per resetTriggers.
        if (carTrigger == 0 && Game.selection.body == Game.race.carBody) {
            carTrigger = 2;
            spawnAtWithFlags(false, Game.race.carBody, 6, 20, 6, true, 0, 0);
            spawnAtWithFlags(false, Game.race.carWheelFront, 6, 20, 6, true, 0, 0);
            spawnAtWithFlags(false, Game.race.carWheelRear, 6, 20, 6, true, 0, 0);
            if (Game.selectTarget()) {
                Game.playSound(9);
                Game.vibrate(8, 30);
                Game.shakeScreen(100);
            }
        }
    }

    /**
     * Storing activatedId lets a later event 9 tell whether this pickup was taken in the run being
     * restored.
     */
    private void markDone() {
        done = true;
        counters[0] = activatedId;
        createSprite(worldX, worldY, layer, 53, 0);
        stepCounter = 0;
    }

    public static void releaseActive() {
        // Walks backwards and then empties the queue, so each queued object is released once per
        // call.
        for (int i = releaseQueue.size() - 1; i >= 0; i--) {
            SceneObject object = (SceneObject) releaseQueue.elementAt(i);
            if (object != null) {
                Body body = object.body;
                body.state = 1;
                // Gives the released object a timer of 300 in fixed-point units.
                object.timer = Mathf.fromInt(300);
                body.reset();
            }
        }
        releaseQueue.setSize(0);
    }

    private void updateScreenPosition() {
        // The 480 flips world y, which grows upward, into screen y, which grows downward.
        counters[11] = Game.viewX - Game.toScreenX(worldX);
        counters[12] = Game.viewY - 480 - Game.toScreenY(worldY);
        if (Game.graphics != null) {
            boolean isNull = Game.graphics.equals(null);
            // counters[18] records that the layer was activated, so activateLayer runs once per
            // loaded layer.
            if (layer == 0 && !isNull && counters[18] != 1) {
                counters[18] = 1;
                TileLayerSoundManager.activateLayer(counters[4]);
            }
            if (layer == 0) {
                // Layer 0 is placed from the anchor recorded by the type 79 init, not from this
                // sprite's own position.
                TileLayerSoundManager.setLayerPosition(counters[4], Game.viewX - anchorX, anchorY - (Game.viewY + 480));
            } else {
                TileLayerSoundManager.setLayerPosition(counters[4], Game.viewX - worldX, worldY - (Game.viewY + 480));
            }
            TileLayerSoundManager.drawLayer(null, 0, 0, counters[4]);
        }
    }

    /**
     * Builds the tile layer data in counters, which holds 19 slots. Slot 4 is the layer handle,
     * and slots 5 to 10 hold the tile counts and pixel sizes that cover the view.
     */
    private void loadFrameData() {
        int primary = 1;
        counters = new int[19];
        int defIndex = params[0];
        // Layer 0 picks its layer definition from the level or world. An active alternate layer
        // takes precedence.
        if (layer == 0) {
            if (altLayerActive) {
                defIndex = 38;
            } else if (Game.levelIndex == 1) {
                defIndex = 43;
            } else if (Game.levelIndex == 2) {
                defIndex = 33;
            } else if (Game.levelIndex >= 3 && Game.levelIndex <= 6) {
                // Levels 3 to 6 map to definitions 39 to 42.
                defIndex = Game.levelIndex + 39 - 3;
            } else {
                defIndex = Game.worldIndex + 33;
            }
        }
        counters[0] = Game.layerDefs[defIndex][1];
        counters[1] = Game.layerDefs[defIndex][2];
        counters[2] = Game.layerDefs[defIndex][3];
        counters[3] = Game.layerDefs[defIndex][4];
        // Ceiling division. For example, a view width of 800 with 32-pixel tiles needs 25 tiles.
        counters[5] = (Game.viewWidth + counters[2] - 1) / counters[2];
        counters[6] = (Game.viewHeight + counters[3] - 1) / counters[3];
        // One extra tile in each direction covers the partial tiles shown while scrolling.
        counters[7] = counters[5] + 1;
        counters[8] = counters[6] + 1;
        counters[9] = counters[7] * counters[2];
        counters[10] = counters[8] * counters[3];
        counters[17] = 0;
        // Packs the two 16-bit values in counters[0] and counters[1] low byte first.
        byte[] header = {(byte) counters[0], (byte) (counters[0] >> 8), (byte) counters[1], (byte) (counters[1] >> 8)};
        byte[] tiles = Game.layerTiles[defIndex];
        byte[] tileFlags = Game.layerFlags[defIndex];
        int spriteIndex = params[1];
        if (layer == 0) {
            spriteIndex = Game.worldIndex + 5;
            if (altLayerActive) {
                spriteIndex = 10;
            }
        }
        SpriteFont tileSprite = Game.tileSprites[spriteIndex];
        counters[4] = frameIndex;
        // Remembers the handle of the first layer-0 layer created. It stays set until
        // firstFrameIndex is put back to -1.
        if (firstFrameIndex == -1 && layer == 0) {
            firstFrameIndex = frameIndex;
        }
        Game.layersReady = false;
        TileLayerSoundManager.createLayer(frameIndex, header, tiles, tileFlags, tileSprite, layer == 0 ? 1 : 2,
                layer != 0 ? 2 : primary);
        // Every created layer takes the next handle, so handles grow for as long as frameIndex is
        // not reset.
        frameIndex++;
    }

    /**
     * Builds the pool once, with 64 sprites whose ids run from 10000 to 10063. Later calls only
     * mark every slot free again.
     */
    public static void initPool() {
        if (spritePool == null) {
            spritePool = new SpriteManager[64];
            for (int i = 0; i < 64; i++) {
                spritePool[i] = new SpriteManager();
                spritePool[i].id = i + 10000;
            }
        }
        poolUsed = 0;
    }

    public static void releasePool() {
        if (spritePool != null) {
            for (int i = 0; i < 64; i++) {
                spritePool[i] = null;
            }
            spritePool = null;
        }
    }

    /**
     * Slots below poolUsed are in use. Finished sprites are swapped to the end and poolUsed
     * shrinks.
     */
    public static void compactPool() {
        if (spritePool != null) {
            if (spritePool != null) {
                // Walks backwards so a swap brings in a sprite that has already been checked.
                for (int i = poolUsed - 1; i >= 0; i--) {
                    SpriteManager sprite = spritePool[i];
                    if (!sprite.visible && !sprite.active) {
                        poolUsed--;
                        if (i < poolUsed) {
                            SpriteManager swap = spritePool[i];
                            spritePool[i] = spritePool[poolUsed];
                            spritePool[poolUsed] = swap;
                        }
                    }
                }
            }
            // Only pooled sprites that pass isOnScreen are added to their layer's draw list.
            for (int i = 0; i < poolUsed; i++) {
                SpriteManager sprite = spritePool[i];
                if (sprite.isOnScreen()) {
                    Game.layers[sprite.layer].addElement(sprite);
                }
            }
        }
    }

    /**
     * Draws an arrow at the view edge pointing to each pending sprite that
     * lies outside the view; the list is cleared once one of them is visible.
     */
    public static void drawPendingSprites() {
        // The focus position is converted to map units by scaling by 36 after toScreenCoords.
        int size = pendingSprites.size();
        Vec2 focus = ((Body) Game.race.focusSprite.target).getPosition();
        Game.toScreenCoords(focus);
        int focusX = Mathf.round(focus.x * 36.0F);
        int focusY = Mathf.round(focus.y * 36.0F);
        // For each pending sprite, an arrow is placed where the line from the clamped focus to the
        // sprite crosses the view edge.
        for (int i = 0; i < size; i++) {
            SpriteManager sprite = (SpriteManager) pendingSprites.elementAt(i);
            int angle = Game.angleOf(sprite.worldX - focusX, sprite.worldY - focusY);
            int cosValue = Game.sin(Game.quarterTurn - angle);
            int sinValue = Game.sin(angle);
            // viewBounds is refetched before every use because later steps change it in place.
            Game.getViewBounds(SpriteManager.viewBounds);
            if (Geometry.containsPoint(sprite.worldX, sprite.worldY, SpriteManager.viewBounds)) {
                // Once any pending sprite comes into view, all pending sprites are dropped and the
                // remaining arrows are not drawn.
                pendingSprites.removeAllElements();
                break;
            }
            Game.getViewBounds(SpriteManager.viewBounds);
            int[] hit = new int[2];
            int[] bounds = SpriteManager.viewBounds;
            // Shrinks the edge area by 8 at one side and 50 at the other, so arrows stay clear of
            // those screen margins.
            bounds[1] += 8;
            bounds[3] -= 50;
            int spriteX = sprite.worldX;
            int spriteY = sprite.worldY;
            int clampedX;
            // Clamps the focus to 2 units inside the bounds, so the segment starts inside the
            // rectangle and can cross its edge.
            if (focusX >= bounds[2]) {
                clampedX = bounds[2] - 2;
            } else {
                clampedX = focusX;
            }
            if (clampedX <= bounds[0]) {
                clampedX = bounds[0] + 2;
            }
            int clampedY;
            if (focusY >= bounds[3]) {
                clampedY = bounds[3] - 2;
            } else {
                clampedY = focusY;
            }
            if (clampedY <= bounds[1]) {
                clampedY = bounds[1] + 2;
            }
            // The top, bottom, left and right edges are tried in turn. The first crossing found
            // wins.
            boolean found = Geometry.intersectSegments(bounds[0], bounds[1], bounds[2], bounds[1], clampedX, clampedY,
                    spriteX, spriteY, hit);
            if (!found) {
                found = Geometry.intersectSegments(bounds[0], bounds[3], bounds[2], bounds[3], clampedX, clampedY,
                        spriteX, spriteY, hit);
            }
            if (!found) {
                found = Geometry.intersectSegments(bounds[0], bounds[1], bounds[0], bounds[3], clampedX, clampedY,
                        spriteX, spriteY, hit);
            }
            if (!found) {
                found = Geometry.intersectSegments(bounds[2], bounds[1], bounds[2], bounds[3], clampedX, clampedY,
                        spriteX, spriteY, hit);
            }
            if (!found) {
                hit = null;
            }
            // With no crossing, the list is dropped rather than drawing an arrow in an undefined
            // place.
            if (hit == null) {
                pendingSprites.removeAllElements();
                break;
            }
            int time = Game.frameCounter % Game.animDuration(Game.spriteFonts[49], 0);
            int frame = Game.frameAt(Game.spriteFonts[49], 0, time);
            int module = readByteAt(Game.spriteFonts[49], 0, frame);
            Geometry.drawRotated(Game.spriteFonts[49], module, Game.graphics, Game.toScreenX(hit[0]),
                    Game.toScreenY(hit[1]), cosValue, sinValue);
        }
        // A pending sprite behind the focus in x clears the whole list.
        int remaining = pendingSprites.size();
        for (int i = 0; i < remaining; i++) {
            if (((SpriteManager) pendingSprites.elementAt(i)).worldX < focusX) {
                pendingSprites.removeAllElements();
                break;
            }
        }
    }

    /**
     * Returns the animation frame entry as an unsigned byte.
     */
    static int readByteAt(SpriteFont font, int anim, int frame) {
        int index = font.animOffsets[anim] + frame;
        return font.animFrames[index] & 0xff;
    }

    /**
     * A one-shot type 91 effect. It returns null when the pool is missing or all 64 slots are
     * used.
     */
    private static SpriteManager createSprite(int x, int y, int layer, int stageId, int action) {
        SpriteManager sprite = obtainFromPool(91);
        if (sprite == null) {
            sprite = null;
        } else {
            sprite.worldX = x;
            sprite.worldY = y;
            sprite.layer = layer;
            sprite.hasStage = true;
            sprite.stageId = stageId;
            // changeAction leaves looping false, and the next line makes sure of it, so the effect
            // hides itself after its last frame.
            sprite.changeAction(action);
            sprite.looping = false;
        }
        return sprite;
    }

    /**
     * Places a type 92 effect at the mean of the contact points, measured as a distance and angle
     * from the body. It returns null when effects are off, there is no route, the route is the
     * ground, or there are no contacts.
     */
    public static SpriteManager createFromActor(Body body, Route route) {
        SpriteManager sprite;
        if (!Game.effectsEnabled) {
            sprite = null;
        } else if (route != null && route != Game.physics.ground.route) {
            Vec2 center = new Vec2();
            BaseSetting contacts = route.contacts();
            int count = 0;
            for (int i = 0; i < contacts.items.size(); i++) {
                Segment segment = (Segment) contacts.get(i);
                for (int j = 0; j < segment.count; j++) {
                    count++;
                    if (body == route.owner.body) {
                        // The same weight is added to both x and y.
                        center.x += segment.points[j].weightA;
                        center.y += segment.points[j].weightA;
                    } else {
                        center.x += segment.points[j].weightB;
                        center.y += segment.points[j].weightB;
                    }
                }
            }
            if (count == 0) {
                sprite = null;
            } else {
                // With one contact the sum is already the mean.
                if (count > 1) {
                    center.x /= (float) count;
                    center.y /= (float) count;
                }
                Game.toMapCoords(center);
                sprite = spawnAt(true, body, 54, 0, Game.isqrt(Game.mapX * Game.mapX + Game.mapY * Game.mapY),
                        Game.angleOf(Game.mapX, Game.mapY));
            }
        } else {
            sprite = null;
        }
        return sprite;
    }

    private static SpriteManager spawnAt(boolean relative, Body body, int stage, int action, int offsetA,
                                         int offsetB) {
        return spawnAtWithFlags(relative, body, 6, stage, action, false, offsetA, offsetB);
    }

    /**
     * Spawns a sprite that follows the body. Without {@code relative} the
     * offsets are x and y; with it they are a distance and an angle that
     * turn with the body.
     */
    private static SpriteManager spawnAtWithFlags(boolean relative, Body body, int layerHint, int stage, int action,
                                                  boolean loop, int offsetA, int offsetB) {
        SpriteManager sprite = obtainFromPool(92);
        if (sprite == null) {
            sprite = null;
        } else {
            sprite.layer = 6;
            sprite.hasStage = true;
            sprite.stageId = stage;
            sprite.changeAction(action);
            sprite.looping = loop;
            // counters[0] is the mode (1 means polar), and counters[1] and counters[2] are the
            // offsets. The type 92 tick reuses them.
            sprite.initCounters(3, 0);
            sprite.target = body;
            Game.toMapCoords(body.getPosition());
            sprite.worldX = Game.mapX;
            sprite.worldY = Game.mapY;
            // A polar offset of length 0 is treated as no offset.
            if (relative && offsetA == 0) {
                offsetB = 0;
                offsetA = 0;
                relative = false;
            }
            if (!relative) {
                sprite.counters[0] = 0;
                sprite.counters[1] = offsetA;
                sprite.counters[2] = offsetB;
                sprite.worldX += offsetA;
                sprite.worldY += offsetB;
            } else {
                sprite.counters[0] = 1;
                sprite.counters[1] = offsetA;
                sprite.counters[2] = offsetB;
                int direction = Geometry.toAngleUnits(body.getAngle()) + offsetB;
                // The sine product carries 13 fractional bits. Adding 4096 and then shifting by 13
                // rounds to the nearest unit.
                sprite.worldX += Game.sin(direction) * offsetA + 4096 >> 13;
                int y = sprite.worldY;
                // Game.sin(quarterTurn - a) gives the cosine of a.
                sprite.worldY = (Game.sin(Game.quarterTurn - direction) * offsetA + 4096 >> 13) + y;
            }
        }
        return sprite;
    }

    /**
     * Draws a strip made of a start part, repeated middle parts and an end
     * part, centred on (x, y) and turned by the given fixed-point cos/sin.
     */
    private void drawLinkedSegments(int stage, int startPart, int middlePart, int endPart, int x, int y, int length,
                                    int partWidth, int cos, int sin) {
        // halfLength is the distance from the centre to the outer end of the strip, one part width
        // short of the full length. For example, a length of 100 with 20-wide parts gives 40.
        int halfLength = (length - partWidth) / 2;
        SpriteFont font = Game.spriteFonts[stage];
        int endX = x - (sin * halfLength + 4096 >> 13);
        int endY = (halfLength * cos + 4096 >> 13) + y;
        int deltaX = Math.abs(endX - x);
        int deltaY = Math.abs(endY - y);
        // Both axes change, so the strip is drawn rotated. Otherwise the axis-aligned image path
        // further down is used.
        if (deltaX > 1 && deltaY > 1) {
            // Parts are spaced 2 units closer than their width, so rotated parts overlap and leave
            // no gaps.
            int spacing = partWidth - 2;
            Geometry.prepareRotated(font, middlePart, cos, sin);
            Geometry.drawPrepared(Game.graphics, x + frameOffsetX(5), frameOffsetY(5) + y);
            // Steps are measured along the axis with the larger change, so the end test stays
            // reliable for steep strips.
            int stepAlongX = Math.abs(sin) >= Math.abs(cos) ? 1 : 0;
            int step = 1;
            int offsetIndex = 6;
            while (true) {
                // Each step places a middle part on one side and its mirror about (x, y) on the
                // other, so the strip grows from the centre outwards.
                int stepX = x - (sin * spacing * step + 4096 >> 13);
                int stepY = (cos * spacing * step + 4096 >> 13) + y;
                ends: {
                    int lastY;
                    if (stepAlongX != 0) {
                        // The end is reached when the next step would pass endX in the direction
                        // of travel.
                        if ((sin <= 0 || stepX > endX) && (sin >= 0 || stepX < endX)) {
                            break ends;
                        }
                        lastY = (cos * spacing * (step - 1) + 4096 >> 13) + y;
                        if ((cos < 0 || lastY <= endY) && (cos > 0 || lastY >= endY)) {
                            lastY = endY;
                        }
                    } else {
                        if ((cos <= 0 || stepY < endY) && (cos >= 0 || stepY > endY)) {
                            break ends;
                        }
                        int lastX = x - (sin * spacing * (step - 1) + 4096 >> 13);
                        if (sin >= 0 && lastX < endX || sin <= 0 && lastX > endX) {
                            endX = lastX;
                            lastY = endY;
                        } else {
                            lastY = endY;
                        }
                    }
                    // Which end gets the start part and which the end part depends on which side
                    // of the centre the computed end lies.
                    if (endX <= x) {
                        Graphics graphics = Game.graphics;
                        int drawX = endX + frameOffsetX(offsetIndex);
                        int nextIndex = offsetIndex + 1;
                        Geometry.drawRotated(font, startPart, graphics, drawX, lastY + frameOffsetY(offsetIndex), cos,
                                sin);
                        Geometry.drawRotated(font, endPart, Game.graphics, frameOffsetX(nextIndex) + ((x << 1) - endX),
                                frameOffsetY(nextIndex) + ((y << 1) - lastY), cos, sin);
                        return;
                    }
                    Graphics graphics = Game.graphics;
                    int drawX = frameOffsetX(offsetIndex) + ((x << 1) - endX);
                    int nextIndex = offsetIndex + 1;
                    Geometry.drawRotated(font, endPart, graphics, drawX,
                            frameOffsetY(offsetIndex) + ((y << 1) - lastY), cos, sin);
                    Geometry.drawRotated(font, startPart, Game.graphics, endX + frameOffsetX(nextIndex),
                            lastY + frameOffsetY(nextIndex), cos, sin);
                    return;
                }
                if (stepX <= x) {
                    Graphics graphics = Game.graphics;
                    int drawX = frameOffsetX(offsetIndex) + stepX;
                    int nextIndex = offsetIndex + 1;
                    Geometry.drawPrepared(graphics, drawX, frameOffsetY(offsetIndex) + stepY);
                    Graphics mirrorGraphics = Game.graphics;
                    int mirrorX = frameOffsetX(nextIndex) + ((x << 1) - stepX);
                    // offsetIndex advances by two per step, once for each mirrored part, so each
                    // part takes its own jitter slot.
                    offsetIndex = nextIndex + 1;
                    Geometry.drawPrepared(mirrorGraphics, mirrorX, (y << 1) - stepY + frameOffsetY(nextIndex));
                } else {
                    Graphics graphics = Game.graphics;
                    int mirrorX = (x << 1) - stepX + frameOffsetX(offsetIndex);
                    int nextIndex = offsetIndex + 1;
                    Geometry.drawPrepared(graphics, mirrorX, frameOffsetY(offsetIndex) + ((y << 1) - stepY));
                    Graphics directGraphics = Game.graphics;
                    int drawX = frameOffsetX(nextIndex) + stepX;
                    offsetIndex = nextIndex + 1;
                    Geometry.drawPrepared(directGraphics, drawX, stepY + frameOffsetY(nextIndex));
                }
                step++;
            }
        }
        // An end within 1 unit of the centre is snapped onto the axis, so the strip is exactly
        // horizontal or vertical.
        if (deltaX <= 1) {
            endX = x;
        }
        if (deltaY <= 1) {
            endY = y;
        }
        Image startImage = lookupRegion(stage, startPart);
        Image middleImage = lookupRegion(stage, middlePart);
        Image endImage = lookupRegion(stage, endPart);
        int transform;
        // Picks the image transform from the direction of the strip. Cases 0, 3, 5 and 6 below
        // must match these values.
        if (deltaX <= 1) {
            if (endY < y) {
                transform = 5;
            } else {
                transform = 6;
            }
        } else if (endX < x) {
            transform = 0;
        } else {
            transform = 3;
        }
        Geometry.drawImage(middleImage, transform, x + frameOffsetX(5), frameOffsetY(5) + y);
        int offsetIndex = 6;
        int stepX = x;
        int stepY = y;
        while (true) {
            middle: {
                // Each case steps one part width, and the switch breaks once the end is reached.
                // The end caps are drawn there, and the method then leaves.
                switch (transform) {
                    case 0:
                        stepX -= partWidth;
                        if (stepX <= endX) {
                            break;
                        }
                        break middle;
                    case 3:
                        stepX += partWidth;
                        if (stepX >= endX) {
                            break;
                        }
                        break middle;
                    case 5:
                        stepY -= partWidth;
                        if (stepY <= endY) {
                            break;
                        }
                        break middle;
                    case 6:
                        stepY += partWidth;
                        if (stepY < endY) {
                            break middle;
                        }
                        break;
                    // Any other transform value would loop forever here, so only the four values
                    // chosen above may reach this switch.
                    default:
                        break middle;
                }
                if (endX <= x) {
                    int drawX = frameOffsetX(offsetIndex) + endX;
                    int nextIndex = offsetIndex + 1;
                    Geometry.drawImage(startImage, transform, drawX, frameOffsetY(offsetIndex) + endY);
                    Geometry.drawImage(endImage, transform, (x << 1) - endX + frameOffsetX(nextIndex),
                            (y << 1) - endY + frameOffsetY(nextIndex));
                    break;
                }
                int drawX = (x << 1) - endX + frameOffsetX(offsetIndex);
                int nextIndex = offsetIndex + 1;
                Geometry.drawImage(endImage, transform, drawX, (y << 1) - endY + frameOffsetY(offsetIndex));
                Geometry.drawImage(startImage, transform, frameOffsetX(nextIndex) + endX,
                        endY + frameOffsetY(nextIndex));
                break;
            }
            if (stepX <= x) {
                int drawX = frameOffsetX(offsetIndex) + stepX;
                int nextIndex = offsetIndex + 1;
                Geometry.drawImage(middleImage, transform, drawX, frameOffsetY(offsetIndex) + stepY);
                int mirrorX = frameOffsetX(nextIndex) + ((x << 1) - stepX);
                offsetIndex = nextIndex + 1;
                Geometry.drawImage(middleImage, transform, mirrorX, frameOffsetY(nextIndex) + ((y << 1) - stepY));
                continue;
            }
            int mirrorX = (x << 1) - stepX + frameOffsetX(offsetIndex);
            int nextIndex = offsetIndex + 1;
            Geometry.drawImage(middleImage, transform, mirrorX, frameOffsetY(offsetIndex) + ((y << 1) - stepY));
            int drawX = stepX + frameOffsetX(nextIndex);
            offsetIndex = nextIndex + 1;
            Geometry.drawImage(middleImage, transform, drawX, frameOffsetY(nextIndex) + stepY);
        }
    }

    /**
     * True for the five race bodies that may trigger pickups and switches.
     */
    public static boolean isTargetType(Body target) {
        return target == Game.race.mainBody || target == Game.race.partnerBody || target == Game.race.carBody
                || target == Game.race.secondBody || target == Game.race.thirdBody;
    }

    /**
     * Runs {@code count} commands of a script starting at {@code start}.
     * With {@code dryRun} only the recorded path positions are updated.
     */
    public static boolean runScript(boolean dryRun, int ownerId, short[] script, int count, int start) {
        int pc = start;
        for (int command = 0; command < count; command++) {
            int next = pc + 1;
            // An unknown command code advances by one word, so it counts as a command with no
            // operands.
            switch (script[pc]) {
                case 62:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].consumed = true;
                            Game.sprites[spriteIndex].visible = false;
                            Game.sprites[spriteIndex].done = true;
                        }
                        continue;
                    }
                case 63:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].update(4);
                            if (Game.sprites[spriteIndex].type == 76) {
                                pendingSprites.addElement(Game.sprites[spriteIndex]);
                            }
                        }
                        continue;
                    }
                case 64:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].update(5);
                        }
                        continue;
                    }
                case 65:
                    // In a dry run, this and the other operand-less commands fall through to pc =
                    // next, so the program counter stays in step.
                    if (!dryRun) {
                        Game.chargeValue = 0;
                        Game.chargeReset = true;
                        pc = next;
                        continue;
                    }
                    break;
                case 66:
                    {
                        int afterValue = next + 1;
                        short value = script[next];
                        pc = afterValue + 1;
                        short flagIndex = script[afterValue];
                        if (!dryRun) {
                            Game.levelFlags[flagIndex] = (byte) value;
                        }
                        continue;
                    }
                case 67:
                    {
                        pc = next + 1;
                        short eventId = script[next];
                        if (!dryRun) {
                            Game.activateEvent(eventId);
                        }
                        continue;
                    }
                case 68:
                    {
                        int afterTransition = next + 1;
                        short transition = script[next];
                        pc = afterTransition + 1;
                        short targetIndex = script[afterTransition];
                        if (!dryRun) {
                            Game.transitionPending = true;
                            Game.setTransition(transition);
                            // The second operand indexes transitionTargets, not a state directly.
                            Game.transitionTarget = transitionTargets[targetIndex];
                        }
                        continue;
                    }
                case 69:
                    {
                        int afterLane = next + 1;
                        short lane = script[next];
                        pc = afterLane + 1;
                        short mode = script[afterLane];
                        if (!dryRun) {
                            // A negative lane keeps the current target lane and only sets the
                            // mode.
                            if (lane >= 0) {
                                Game.laneTarget = lane;
                            }
                            Game.laneMode = mode;
                            if (mode == 0) {
                                // The first mode-0 command only records that the intro was shown.
                                // Later ones reset the player while the countdown is below 30.
                                if (!RaceController.introShown) {
                                    RaceController.introShown = true;
                                    continue;
                                }
                                if (RaceController.countdown < 30) {
                                    Game.resetPlayer();
                                }
                            }
                        }
                        continue;
                    }
                case 70:
                    {
                        pc = next + 1;
                        short soundIndex = script[next];
                        if (!dryRun) {
                            Game.playSound(soundTable[soundIndex]);
                        }
                        continue;
                    }
                case 71:
                    if (!dryRun) {
                        Game.resetPlayer();
                        pc = next;
                        continue;
                    }
                    break;
                case 72:
                    if (!dryRun) {
                        Game.chargeValue = 8;
                        Game.chargeReset = true;
                        pc = next;
                        continue;
                    }
                    break;
                case 73:
                    if (!dryRun) {
                        Game.updatesDisabled = true;
                        pc = next;
                        continue;
                    }
                    break;
                case 74:
                    {
                        int ownerX = Game.sprites[ownerId].worldX;
                        int ownerY = Game.sprites[ownerId].worldY;
                        int afterPower = next + 1;
                        short power = script[next];
                        pc = afterPower + 1;
                        short angleDegrees = script[afterPower];
                        if (!dryRun) {
                            // moveTo may change the camera offsets, so they are saved and restored
                            // around it.
                            float savedOffsetX = RaceController.cameraOffsetX;
                            float savedOffsetY = RaceController.cameraOffsetY;
                            RaceController race = Game.race;
                            ownerX -= 50;
                            ownerY -= 16;
                            race.moveTo(ownerX, ownerY);
                            RaceController.cameraOffsetX = savedOffsetX;
                            RaceController.cameraOffsetY = savedOffsetY;
                            RaceController.countdown = 30;
                            Game.holdTimer = 30;
                            Game.setCameraMode(0);
                            // Degrees to radians. power is a percentage of Mathf.toPhysics(10.0F).
                            float angle = Mathf.pi() * angleDegrees / 180.0F;
                            float cos = Mathf.cos(angle);
                            float sin = Mathf.sin(angle);
                            float speed = power * Mathf.toPhysics(10.0F) / 100.0F;
                            Game.race.applyVelocity(new Vec2(cos * speed, speed * sin));
                            Game.launchTimer = 50;
                            Game.setGameState(27);
                        }
                        continue;
                    }
                case 75:
                    // Runs even in a dry run and uses no operand slot.
                    Game.pendingAction = true;
                    break;
                case 95:
                    if (!dryRun) {
                        Game.sprites[ownerId].active = false;
                        pc = next;
                        continue;
                    }
                    break;
                case 99:
                    {
                        int afterStage = next + 1;
                        short stage = script[next];
                        pc = afterStage + 1;
                        short action = script[afterStage];
                        if (!dryRun) {
                            Game.sprites[ownerId].setActionAndStage(stage, action);
                        }
                        continue;
                    }
                case 101:
                    {
                        int afterX = next + 1;
                        short x = script[next];
                        pc = afterX + 1;
                        short y = script[afterX];
                        if (!dryRun) {
                            Game.sprites[ownerId].worldX = x;
                            Game.sprites[ownerId].worldY = y;
                        }
                        // A live run always records the position. A dry run records each
                        // coordinate only while its tick slot is still -1, so the first recorded
                        // value is kept.
                        if (!dryRun || pathTicks[0] == -1) {
                            pathCoords[0] = (short) x;
                            pathTicks[0] = (short) pathTick;
                        }
                        if (dryRun && pathTicks[1] != -1) {
                            continue;
                        }
                        pathCoords[1] = (short) y;
                        pathTicks[1] = (short) pathTick;
                        continue;
                    }
                case 102:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].active = false;
                        }
                        continue;
                    }
                case 103:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].active = true;
                        }
                        continue;
                    }
                case 104:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].visible = true;
                            Game.sprites[spriteIndex].done = false;
                        }
                        continue;
                    }
                case 105:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].visible = false;
                            Game.sprites[spriteIndex].done = true;
                        }
                        continue;
                    }
                case 106:
                    {
                        int afterStage = next + 1;
                        short stage = script[next];
                        int afterAction = afterStage + 1;
                        short action = script[afterStage];
                        pc = afterAction + 1;
                        short spriteIndex = script[afterAction];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].setActionAndStage(stage, action);
                        }
                        continue;
                    }
                case 108:
                    {
                        int afterX = next + 1;
                        short x = script[next];
                        int afterY = afterX + 1;
                        short y = script[afterX];
                        pc = afterY + 1;
                        short spriteIndex = script[afterY];
                        if (!dryRun) {
                            Game.sprites[spriteIndex].worldX = x;
                            Game.sprites[spriteIndex].worldY = y;
                        }
                        continue;
                    }
                case 109:
                    {
                        int afterFirst = next + 1;
                        short first = script[next];
                        int afterSecond = afterFirst + 1;
                        short second = script[afterFirst];
                        pc = afterSecond + 1;
                        short third = script[afterSecond];
                        if (!dryRun) {
                            Game.vibrationA = first;
                            Game.vibrationB = second;
                            Game.vibrationC = third;
                        }
                        continue;
                    }
                case 110:
                    {
                        pc = next + 1;
                        short transition = script[next];
                        if (!dryRun) {
                            Game.transitionPending = true;
                            Game.setTransition(transition);
                            Game.transitionTarget = -1;
                        }
                        continue;
                    }
                default:
                    break;
            }
            pc = next;
        }
        return false;
    }

    private void updateLinkedActions(boolean move) {
        short first = params[5];
        if (Game.sprites[first] != null && Game.sprites[first].type == 18) {
            // Rounds the linked sprite's action down to an even value, then adds 1 when moving.
            // For example, action 5 becomes 5 when moving and 4 when stopped.
            int action = move ? (Game.sprites[first].actionId / 2 << 1) + 1 : Game.sprites[first].actionId / 2 << 1;
            Game.sprites[first].setAction(action);
        }
        short second = params[6];
        if (Game.sprites[second] != null && Game.sprites[second].type == 18) {
            int action = move ? (Game.sprites[second].actionId / 2 << 1) + 1 : Game.sprites[second].actionId / 2 << 1;
            Game.sprites[second].setAction(action);
        }
    }

    private void fillSpriteBox(int[] box, int part) {
        // measureFrame returns a box with y downwards. The box is mirrored about worldY into world
        // y, which grows upward.
        Game.spriteFonts[stageId].measureFrame(box, part, 0, worldX, this.worldY, 0);
        int top = box[1];
        box[1] = this.worldY - (box[3] - this.worldY);
        int y = this.worldY;
        box[3] = this.worldY - top + y;
    }

    private static boolean isSelectedTarget(Body body) {
        return Game.selection.body == body;
    }

    private static SpriteManager spawnSelectionFor(Body body) {
        return !Game.effectsEnabled ? null : spawnAt(false, body, 54, 0, 0, 0);
    }

    /**
     * Only allocates when counters is null. A larger size on a sprite that already has a smaller
     * array would index past its end.
     */
    private void initCounters(int size, int value) {
        if (counters == null) {
            counters = new int[size];
        }
        for (int i = 0; i < size; i++) {
            counters[i] = value;
        }
    }

    /** Returns true if {@code ancestor} is {@code type} or one of its parents. */
    public static boolean isInChain(int type, int ancestor) {
        // Type and ancestor may be equal. A negative type returns false without a lookup.
        boolean found;
        for (; type >= 0; type = parentTypes[type]) {
            if (type == ancestor) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    private void setStage(int stageId, int actionId) {
        this.stageId = stageId;
        this.actionId = actionId;
        hasStage = true;
        // Asks for the stage's sprite data to be loaded. Drawing checks for a loaded font before
        // using it.
        Game.requestResource(1, this.stageId);
    }

    private void drawSprite(int x, int y) {
        int noFlags = 0;
        // Falls back to no remap when the font has no remap at that index.
        if (remapIndex >= 0 && (Game.spriteFonts[this.stageId].remaps == null
                || Game.spriteFonts[this.stageId].remaps[remapIndex] == null)) {
            remapIndex = -1;
        }
        int stageId = this.stageId;
        int actionId = this.actionId;
        if (Game.graphics != null) {
            Game.spriteFonts[stageId].setPalette(palette);
            if (remapIndex >= 0) {
                Game.spriteFonts[stageId].setActiveRemap(remapIndex);
            } else {
                Game.spriteFonts[stageId].setActiveRemap(-1);
            }
            int flags = (flipX ? 1 : 0) | (flipY ? 2 : noFlags);
            // Layers 0 to 3 are drawn into the tile layers relative to the anchor. Higher layers
            // are painted straight to the screen at (x, y).
            if (layer <= 3) {
                SpriteFont font = Game.spriteFonts[stageId];
                int part = Game.spriteFonts[stageId].partId(actionId, lastFrameTime);
                int offsetX = Game.spriteFonts[stageId].partOffsetXAt(actionId, lastFrameTime);
                int drawOffsetX = flipX ? -offsetX : offsetX;
                int offsetY = Game.spriteFonts[stageId].partOffsetYAt(actionId, lastFrameTime);
                int drawOffsetY = flipY ? -offsetY : offsetY;
                int partFlags = Game.spriteFonts[stageId].transformedFlags(actionId, lastFrameTime, flags);
                TileLayerSoundManager.drawModule(font, part, drawOffsetX + (worldX - anchorX),
                        drawOffsetY + (anchorY - worldY), partFlags);
            } else {
                Game.spriteFonts[stageId].paintFrame(Game.graphics, actionId, lastFrameTime, x, y, flags);
            }
        }
    }

    private void drawSpriteOffset(int x, int y) {
        if (alpha != 0 && stageId >= 0) {
            drawSprite(worldX - Game.viewX + x, 480 - (worldY - Game.viewY) + y);
        }
    }

    /**
     * The state machine. Event 0 is entering a state, 1 is leaving it, 2 is a tick and 8 is being
     * touched. idleTicks counts ticks since the last setState.
     */
    private void handleEvent(int state, int event) {
        switch (state) {
            case 0:
                if (event == 0) {
                    setAction(params[4] - 2);
                }
                // States 0 to 3 cycle through wait, open, hold and close. counters[0] and
                // counters[1] set the wait and hold lengths in ticks.
                if (event == 2 && idleTicks >= counters[0]) {
                    setState(1);
                }
                break;
            case 1:
                if (event == 0) {
                    changeAction(params[4] - 1);
                    Game.playSound(23);
                }
                if (event == 2 && animEnded) {
                    setState(2);
                }
                break;
            case 2:
                if (event == 0) {
                    setAction(params[4]);
                }
                if (event == 2 && idleTicks >= counters[1]) {
                    setState(3);
                }
                if (event == 8) {
                    updateTriggers();
                }
                break;
            case 3:
                if (event == 0) {
                    changeAction(params[4] + 1);
                }
                if (event == 2 && animEnded) {
                    setState(0);
                }
                break;
            case 4:
                if (event == 0) {
                    setAction(0);
                }
                break;
            case 5:
                if (event == 0) {
                    changeAction(1);
                }
                if (event == 2 && animEnded) {
                    setState(6);
                }
                break;
            case 6:
                if (event == 0) {
                    setAction(2);
                    this.done = true;
                }
                break;
            case 7:
                if (event == 0) {
                    setAction(0);
                }
                break;
            case 8:
                if (event == 0) {
                    setAction(4);
                    Game.playSound(29);
                }
                if (event == 2 && animEnded) {
                    setState(7);
                }
                break;
            case 9:
                if (event == 0) {
                    updateLinkedActions(false);
                }
                if (event == 2) {
                    updateLinkedActions(false);
                    // Entering state 9 stops the vehicle motor and holds it with a fixed torque.
                    Vehicle vehicle = (Vehicle) this.target;
                    if (vehicle != null) {
                        vehicle.resetMotor();
                        vehicle.enableMotor();
                        vehicle.setMotorSpeed(0.0F);
                        vehicle.setMaxMotorTorque(Mathf.toPhysics(50000.0F));
                    }
                }
                break;
            case 10:
                if (event == 0) {
                    updateLinkedActions(true);
                }
                if (event == 2) {
                    Vehicle vehicle = (Vehicle) this.target;
                    if (vehicle != null) {
                        // Uses twice the torque when the axis points up.
                        if (vehicle.axis.y > 0.0F) {
                            vehicle.setMaxMotorTorque(Mathf.toPhysics(100000.0F));
                        } else {
                            vehicle.setMaxMotorTorque(Mathf.toPhysics(50000.0F));
                        }
                        vehicle.setMotorSpeed(Mathf.toPhysics(params[16]));
                        float jointSpeed = vehicle.getJointSpeed();
                        float targetSpeed = vehicle.targetSpeed;
                        float expected = Math.abs(targetSpeed == 0.0F ? vehicle.targetSpeed : targetSpeed);
                        // Plays a sound and leaves the linked sprites moving while the joint speed
                        // is more than 20% off the target. For example, with a target of 10, any
                        // speed outside 8 to 12.
                        if (Math.abs(expected - Math.abs(jointSpeed)) > expected / 5.0F) {
                            Game.playSound(34);
                            break;
                        }
                        updateLinkedActions(false);
                    }
                }
                break;
            case 11:
                if (event == 0) {
                    setAction(0);
                }
                if (event == 2 && idleTicks > params[13]) {
                    setState(12);
                }
                break;
            case 12:
                if (event == 0) {
                    setAction(1);
                }
                if (event == 2 && animEnded) {
                    setState(13);
                }
                break;
            case 13:
                if (event == 0) {
                    setAction(2);
                }
                if (event == 2) {
                    // States 11 to 13 and 14 to 17 are two timed loops. params[13] and params[14]
                    // give the phase lengths in ticks.
                    if (idleTicks > params[14]) {
                        setState(11);
                    }
                    if (((SceneObject) this.target).body.contact != null) {
                        Game.selectTarget();
                    }
                }
                break;
            case 14:
                if (event == 0) {
                    setAction(0);
                }
                if (event == 2) {
                    if (idleTicks > params[14]) {
                        setState(15);
                    }
                    // In states 14 and 16 done is set every tick, true in one and false in the
                    // other, so it follows the current phase.
                    this.done = true;
                }
                break;
            case 15:
                if (event == 0) {
                    setAction(1);
                }
                if (event == 2 && animEnded) {
                    setState(16);
                }
                break;
            case 16:
                if (event == 0) {
                    setAction(2);
                }
                if (event == 2) {
                    if (idleTicks > params[13]) {
                        setState(17);
                    }
                    this.done = false;
                }
                break;
            case 17:
                if (event == 0) {
                    setAction(3);
                }
                if (event == 2 && animEnded) {
                    setState(14);
                }
                break;
            case 18:
                if (event == 0) {
                    counters[0] = 0;
                    setAction(params[10]);
                }
                if (event == 2 && this.target != null && ((Carrier) this.target).body.contact != null) {
                    counters[0]++;
                    // counters[0] was cleared on entry, so the first tick in contact already moves
                    // on to state 19.
                    if (counters[0] > 0) {
                        setState(19);
                    }
                }
                break;
            case 19:
                if (event == 0) {
                    changeAction(params[10] + 1);
                }
                if (event == 2 && this.target != null && ((Carrier) this.target).body.contact != null) {
                    counters[0]++;
                    // After 10 ticks in contact the sprite removes itself and leaves a one-shot
                    // effect at its offset.
                    if (counters[0] >= 10) {
                        Game.playSound(24);
                        this.done = true;
                        visible = false;
                        active = false;
                        short offsetX = params[11];
                        short offsetY = params[12];
                        createSprite(offsetX + worldX, offsetY + worldY, layer, stageId, params[10] + 2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Handles event {@code event} for a sprite of the given type. */
    private void handleStageEvent(int type, int event) {
        // Each case handles the events of one sprite type.
        switch (type) {
            case 13:
                if (event == 2 && this.target != null && ((Carrier) this.target).body.contact != null) {
                    short angleDegrees = params[7];
                    short power = params[9];
                    // A power of 0 means 100 percent.
                    if (power == 0) {
                        power = 100;
                    }
                    float angle = angleDegrees * Mathf.pi() / 180.0F;
                    float cos = Mathf.cos(angle);
                    float sin = Mathf.sin(angle);
                    // The push points opposite the given angle, since both parts are negated when
                    // applied.
                    float pushX = cos * pushSpeed;
                    float pushY = sin * pushSpeed;
                    Vec2 position = Game.race.mainBody.getPosition();
                    Game.race.mainBody.applyImpulse(new Vec2(-pushX * power / 100.0F, power * -pushY / 100.0F),
                            position);
                }
                break;
            case 14:
                if (event == 2 && this.target != null && ((Sensor) this.target).body.contact != null) {
                    short power = params[6];
                    if (power == 0) {
                        power = 100;
                    }
                    Vec2 position = Game.race.mainBody.getPosition();
                    Game.toMapCoords(position);
                    // The impulse points away from this sprite, along the line from it to the main
                    // body.
                    float angle = (Game.angleOf(Game.mapX - worldX, Game.mapY - this.worldY) - Geometry.quarterTurn)
                            * Mathf.pi() / Geometry.halfTurn;
                    float cos = Mathf.cos(angle);
                    float sin = Mathf.sin(angle);
                    float pushX = cos * pushSpeed;
                    float pushY = sin * pushSpeed;
                    Game.race.mainBody.applyImpulse(new Vec2(-pushX * power / 100.0F, power * -pushY / 100.0F),
                            position);
                }
                break;
            case 18:
                if (event == 0) {
                    this.stageId = params[9];
                    this.actionId = params[10];
                    hasStage = true;
                    Game.requestResource(1, this.stageId);
                }
                if (event == 3) {
                    int stageId = this.stageId;
                    int actionId = this.actionId;
                    int frames = Game.spriteFonts[stageId].animFrameCount(actionId);
                    if (this.target != null) {
                        Game.toScreenCoords(((SceneObject) this.target).body.getPosition());
                        short offsetX = params[11];
                        short offsetY = params[12];
                        Game.spriteFonts[stageId].paintFrame(Game.graphics, actionId, Game.animTime % frames,
                                offsetX + Game.screenX, Game.screenY - offsetY, 0);
                    }
                }
                break;
            case 20:
                if (event == 0) {
                    this.stageId = params[9];
                    this.actionId = params[10];
                    hasStage = true;
                    Game.requestResource(1, this.stageId);
                    initCounters(1, 0);
                }
                if (event == 2) {
                    handleEvent(actionState, 2);
                    advanceFrame();
                }
                if (event == 3) {
                    drawSpriteOffset(params[11], -params[12]);
                }
                if (event == 6) {
                    setState(18);
                }
                break;
            case 21:
                // On init the stage is remembered once in cachedStages, so drawAll builds its
                // images. Duplicates are skipped. The array holds 10 entries.
                cache: {
                    if (event == 0) {
                        this.stageId = params[9];
                        this.actionId = params[10];
                        hasStage = true;
                        Game.requestResource(1, this.stageId);
                        int stageId = this.stageId;
                        for (int i = 0; i < cachedStageCount; i++) {
                            if (cachedStages[i] == stageId) {
                                break cache;
                            }
                        }
                        cachedStages[cachedStageCount++] = stageId;
                    }
                }
                if (event == 3) {
                    if (this.target == null) {
                        break;
                    }
                    Body body = ((SceneObject) this.target).body;
                    Game.toScreenCoords(body.getPosition());
                    int screenX = Game.screenX;
                    int screenY = Game.screenY;
                    // 1414/1000 is about the square root of 2, giving the half-diagonal. For
                    // example, params of 100 and 60 give 70.
                    int reach = Math.max(params[5] / 2, params[6] / 2) * 1414 / 1000;
                    // Skips drawing when the strip cannot reach the 800 by 480 screen.
                    if (screenX + reach < 0 || screenX - reach > 800 || screenY + reach < 0 || screenY - reach > 480) {
                        break;
                    }
                    // (deg << 13) / 360 turns degrees into 8192nds of a turn. For example, 90
                    // becomes 2048.
                    int direction = Geometry.toAngleUnits(body.getAngle()) + (params[7] << 13) / 360;
                    int cos = Game.sin(Game.quarterTurn - direction);
                    int sin = Game.sin(direction);
                    drawLinkedSegments(this.stageId, Game.spriteFonts[this.stageId].partId(this.actionId, 0),
                            Game.spriteFonts[this.stageId].partId(this.actionId, 1),
                            Game.spriteFonts[this.stageId].partId(this.actionId, 2), screenX, screenY, params[5],
                            Game.spriteFonts[this.stageId].partWidth(
                                    Game.spriteFonts[this.stageId].partId(this.actionId, 0)), cos, sin);
                }
                if (event == 10) {
                    Body body = ((SceneObject) this.target).body;
                    if (body != null) {
                        SpriteManager flash = obtainFromPool(93);
                        if (flash != null) {
                            flash.layer = layer;
                            flash.hasStage = true;
                            flash.stageId = this.stageId;
                            flash.actionId = this.actionId;
                            // A type 93 flash uses 32 counters: 0 is its age, 1 to 4 hold the
                            // strip geometry, and 5 to 31 hold random jitter read by frameOffsetY.
                            flash.initCounters(32, 0);
                            flash.counters[0] = 0;
                            flash.counters[1] = params[5];
                            flash.counters[2] = Game.spriteFonts[this.stageId].partWidth(
                                    Game.spriteFonts[this.stageId].partId(this.actionId, 0));
                            int direction = Geometry.toAngleUnits(body.getAngle()) + (params[7] << 13) / 360;
                            flash.counters[3] = Game.sin(Game.quarterTurn - direction);
                            flash.counters[4] = Game.sin(direction);
                            Game.toMapCoords(body.getPosition());
                            flash.worldX = Game.mapX;
                            flash.worldY = Game.mapY;
                            flash.counters[5] = Game.randomRange(8, 16);
                            // Neighbouring jitter values always differ, so mirrored parts never
                            // line up.
                            do {
                                flash.counters[6] = Game.randomRange(8, 16);
                            } while (flash.counters[6] == flash.counters[5]);
                            // Each jitter value differs from the one two slots before it
                            int slot = 7;
                            // slot only advances when the new value differs. With a range of 8 to
                            // 16 this ends quickly.
                            while (slot < 32) {
                                flash.counters[slot] = Game.randomRange(8, 16);
                                if (flash.counters[slot] != flash.counters[slot - 2]) {
                                    slot++;
                                }
                            }
                        }
                    }
                }
                if (event == 6 && parentIndex >= 0) {
                    SpriteManager parent = Game.sprites[parentIndex];
                    short childCount = parent.params[1];
                    int parentId = parent.id;
                    for (int i = 0; i < childCount; i++) {
                        // Sibling children are taken to sit at consecutive ids just after the
                        // parent.
                        SpriteManager child = Game.sprites[parentId + 1 + i];
                        if (!child.equals(this)) {
                            child.update(9);
                            Game.detachSprite(child);
                            Game.removeFromArray(Game.sprites, child);
                        }
                    }
                }
                break;
            case 22:
                if (event == 0) {
                    setStage(params[9], params[10]);
                    setState(11);
                }
                if (event == 2) {
                    handleEvent(actionState, 2);
                    advanceFrame();
                }
                if (event == 3) {
                    drawSpriteOffset(params[11], params[12]);
                }
                break;
            case 23:
                if (event == 0) {
                    setStage(params[9], params[10]);
                    setState(16);
                }
                if (event == 2) {
                    handleEvent(actionState, 2);
                    advanceFrame();
                }
                if (event == 3) {
                    drawSpriteOffset(params[11], params[12]);
                }
                break;
            case 28:
                if (event == 3) {
                    short stage = params[4];
                    short action = params[5];
                    int frames = Game.spriteFonts[stage].animFrameCount(action);
                    short offsetX = params[6];
                    short offsetY = params[7];
                    if (this.target != null) {
                        Body body = (Body) this.target;
                        float angle = body.getAngle();
                        if (RaceController.rotating) {
                            angle -= Mathf.toPhysics(1.0F) * Game.frameCounter;
                        }
                        float scaled = frames * angle;
                        Mathf.pi();
                        float turns = scaled / 6.2831855F;
                        int frame;
                        // Rounds to the nearest frame, then adds whole turns until the frame is
                        // not negative.
                        for (frame = Mathf.round(turns > 0.0F ? (int) (turns + Mathf.toPhysics(0.5F))
                                : (int) (turns - Mathf.toPhysics(0.5F))); frame < 0; frame += frames) {}
                        int wrappedFrame = frame % frames;
                        float cos = Mathf.cos(angle);
                        float sin = Mathf.sin(angle);
                        int rotatedX = Mathf.round(offsetX * cos - offsetY * sin);
                        int rotatedY = Mathf.round(sin * offsetX + cos * offsetY);
                        // While jitter is on, the drawing bobs by one unit every two frames.
                        int shiftedY = jitter ? (Game.frameCounter % 4 < 2 ? -1 : 0) + rotatedY : rotatedY;
                        Game.toScreenCoords(body.getPosition());
                        int drawX = Game.screenX + rotatedX;
                        int drawY = Game.screenY - shiftedY;
                        remapIndex = 0;
                        if (remapIndex >= 0 && (Game.spriteFonts[stage].remaps == null
                                || Game.spriteFonts[stage].remaps[remapIndex] == null)) {
                            remapIndex = -1;
                        }
                        if (remapIndex >= 0) {
                            Game.spriteFonts[stage].setActiveRemap(remapIndex);
                        } else {
                            Game.spriteFonts[stage].setActiveRemap(-1);
                        }
                        Game.spriteFonts[stage].paintFrame(Game.graphics, action, wrappedFrame, drawX, drawY, 0);
                    }
                }
                break;
            case 35:
                if (event == 0) {
                    initCounters(1, 0);
                    setState(9);
                }
                if (event == 4) {
                    setState(10);
                }
                if (event == 2) {
                    handleEvent(actionState, 2);
                }
                if (event == 6) {
                    setState(9);
                }
                break;
            case 38:
                if (event == 8 && isSelectedTarget(Game.race.mainBody)) {
                    Game.selectTarget();
                }
                break;
            case 40:
                if (event == 8 && visible && Game.gameState == 27 && !Game.bonusCollected
                        && isSelectedTarget(Game.race.mainBody)) {
                    visible = false;
                    Game.collectBonus();
                }
                break;
            case 41:
                if (event == 8 && visible && isSelectedTarget(Game.race.mainBody)) {
                    visible = false;
                    if (Game.gameState == 27) {
                        Game.setGameState(41);
                    }
                }
                break;
            case 42:
                if (event == 2) {
                    Game.getViewBounds(viewBounds);
                    int halfWidth = params[2] >> 1;
                    int halfHeight = params[3] >> 1;
                    hitBox[0] = worldX - halfWidth;
                    hitBox[1] = this.worldY - halfHeight;
                    hitBox[2] = halfWidth + worldX;
                    hitBox[3] = halfHeight + this.worldY;
                    if (Geometry.intersects(hitBox, viewBounds)) {
                        hoveredSprite = this;
                    }
                }
                break;
            case 44:
                if (event == 0) {
                    setStage(params[3], params[4]);
                    setState(4);
                }
                if (event == 2) {
                    handleEvent(actionState, 2);
                }
                if (event == 3) {
                    // Only the selected sprite changes action by game state. Action 6 is used when
                    // no state applies.
                    if (this.id == selectedId) {
                        int action = -1;
                        switch (Game.gameState) {
                            case 31:
                                if (Game.subState == 0) {
                                    action = 4;
                                    break;
                                }
                                if (Game.subState == 1) {
                                    action = 5;
                                }
                                break;
                            case 37:
                                action = 3;
                                break;
                            case 39:
                                if (Game.hintShown) {
                                    action = 3;
                                }
                                break;
                            default:
                                break;
                        }
                        if (action == -1) {
                            action = 6;
                        }
                        if (action != this.actionId) {
                            setAction(action);
                        }
                    }
                    drawAndHold();
                }
                if (event == 8 && Game.gameState != 28) {
                    // A touch outside state 4 only marks the sprite done.
                    if (actionState != 4) {
                        this.done = true;
                        break;
                    }
                    if (Game.selection.body == Game.race.mainBody) {
                        setState(5);
                        activatedId = this.id;
                        Game.stopPlayer();
                        Game.showMessage(Game.getString(2097));
                        Game.playSound(8);
                        this.done = true;
                    }
                }
                break;
            case 46:
                if (event == 0) {
                    setStage(params[3], params[4]);
                    initCounters(1, 0);
                }
                if (event == 2) {
                    handleEvent(actionState, 2);
                    if (counters[0] > 0) {
                        counters[0]--;
                    }
                }
                if (event == 3) {
                    int middlePart = 1;
                    int fillPart = 3;
                    int rightPart;
                    int leftPart;
                    if (actionState == 8) {
                        middlePart = 5;
                        fillPart = 7;
                        rightPart = 6;
                        leftPart = 4;
                    } else {
                        rightPart = 2;
                        leftPart = 0;
                    }
                    short width = params[1];
                    fillSpriteBox(scratchBox, leftPart);
                    int leftWidth = scratchBox[2] - scratchBox[0];
                    fillSpriteBox(scratchBox, middlePart);
                    int middleWidth = scratchBox[2] - scratchBox[0];
                    fillSpriteBox(scratchBox, rightPart);
                    int rightWidth = scratchBox[2] - scratchBox[0];
                    int screenX = worldX - Game.viewX;
                    int screenY = 480 - (this.worldY - Game.viewY);
                    int innerWidth = width - leftWidth - rightWidth;
                    int halfInner = innerWidth >> 1;
                    Game.setClip(Game.graphics, screenX - halfInner, 0, innerWidth, 480);
                    // Number of middle tiles on each side, by ceiling division. For example,
                    // halfInner 50 and middleWidth 20 give 3, so i runs from -2 to 2.
                    int tiles = (halfInner + middleWidth - 1) / middleWidth << 1 >> 1;
                    for (int i = -(tiles - 1); i < tiles; i++) {
                        Game.drawAnimFrame(this.stageId, middlePart, lastFrameTime, i * middleWidth + screenX,
                                screenY, 0);
                        // The fill part is left out at the two outer tiles, where the end parts
                        // overlap.
                        if (i != -(tiles - 1) && i != tiles - 1) {
                            Game.drawAnimFrame(this.stageId, fillPart, lastFrameTime, screenX + i * middleWidth,
                                    screenY, 0);
                        }
                    }
                    Game.setClip(Game.graphics, 0, 0, 800, 480);
                    Game.drawAnimFrame(this.stageId, leftPart, lastFrameTime, screenX - halfInner + middleWidth,
                            screenY, 0);
                    Game.drawAnimFrame(this.stageId, rightPart, lastFrameTime, screenX + halfInner - middleWidth,
                            screenY, 0);
                }
                if (event == 6) {
                    counters[0] = 0;
                    setState(7);
                }
                if (event == 8) {
                    if (Game.selection != null) {
                        Body body = Game.selection.body;
                        if (body != null && (body.equals(Game.race.partnerBody) || body.equals(Game.race.carBody))
                                && Game.selectTarget()) {
                            Game.vibrate(5, 10);
                        }
                    }
                    // counters[0] is a 20-tick cooldown, counted down by the tick, between
                    // launches.
                    if (counters[0] <= 0) {
                        short angleDegrees = params[7];
                        short power = params[8];
                        Game.race.mainBody.getPosition();
                        float angle = angleDegrees * Mathf.pi() / 180.0F;
                        float velocityX = SpriteManager.launchSpeed * Mathf.cos(angle) * power / 100.0F;
                        float speed = SpriteManager.launchSpeed;
                        float velocityY = Mathf.sin(angle) * speed * power / 100.0F;
                        Game.race.mainBody.wakeUp();
                        Vec2 velocity = new Vec2(velocityX, velocityY);
                        Game.race.applyVelocity(velocity);
                        counters[0] = 20;
                        setState(8);
                        if (Game.race.pendingIndex != -1) {
                            Game.selectTarget();
                        }
                    }
                }
                break;
            case 47:
                if (event == 0) {
                    setStage(params[3], params[4]);
                    initCounters(1, 0);
                    counters[0] = 0;
                }
                if (event == 2 && counters[0] > 0) {
                    counters[0]--;
                }
                if (event == 3) {
                    drawSpriteOffset(params[5], params[6]);
                }
                if (event == 6) {
                    counters[0] = 0;
                }
                if (event == 8 && Game.gameState == 27 && counters[0] <= 0) {
                    Game.race.mainBody.getPosition();
                    counters[0] = 20;
                    visible = false;
                    active = false;
                    this.done = true;
                    RaceController.setDelay(30);
                    createSprite(worldX, this.worldY, layer, this.stageId, 1);
                }
                break;
            case 48:
                if (event == 0) {
                    setStage(params[3], params[4]);
                }
                if (event == 9) {
                    // On restore, the pickup stays taken only if it was taken in an earlier
                    // activation and the game is not restarting.
                    if (!Game.restarting && counters[0] != activatedId) {
                        if (counters[0] >= 0) {
                            this.done = true;
                            active = false;
                        }
                    } else {
                        this.done = false;
                        active = true;
                        initCounters(1, -1);
                    }
                }
                if (event == 3) {
                    drawAndHold();
                }
                if (event == 8 && !this.done && Game.gameState == 27 && isTargetType(Game.selection.body)) {
                    createSprite(worldX, this.worldY, layer, this.stageId, this.actionId + 1);
                    this.done = true;
                    active = false;
                    counters[0] = activatedId;
                    if (this.actionId == 0) {
                        Game.pickupCount++;
                    }
                    // Counts special pickups. Reaching the level target unlocks an achievement and
                    // marks the level complete.
                    if (this.actionId == 3 && ++Game.specialPickupCount == Game.levelTargets[9]) {
                        Game.unlockAchievement(2);
                        if ((Game.completedLevels & 1L << Game.levelIndex) == 0L) {
                            Game.completedLevels |= 1L << Game.levelIndex;
                            // Levels 2 to 26 must all be complete for the second achievement. The
                            // first gap saves and leaves, skipping the pickup sound.
                            for (int level = 2; level < 27; level++) {
                                if ((Game.completedLevels & 1L << level) == 0L) {
                                    Game.saveProgress(true);
                                    return;
                                }
                            }
                            Game.unlockAchievement(3);
                        }
                    }
                    Game.playSound(25);
                }
                break;
            case 49:
                if (event == 0) {
                    setStage(params[3], params[4]);
                }
                if (event == 4) {
                    if (this.done) {
                        break;
                    }
                    markDone();
                    Game.playSound(9);
                }
                if (event == 9) {
                    if (Game.restarting || counters[0] == activatedId) {
                        initCounters(1, -1);
                    }
                    this.done = false;
                    // listHead is a sentinel node. Clearing its link empties the chain of done
                    // sprites.
                    if (listTail != listHead) {
                        listHead.nextInChain = null;
                        listTail = listHead;
                    }
                    this.nextInChain = null;
                    prevInChain = null;
                    stepCounter = 0;
                }
                if (event == 2) {
                    if (!this.done) {
                        int halfWidth = params[1] >> 1;
                        int halfHeight = params[2] >> 1;
                        // Becomes done when within half its size plus 20 of any sprite already in
                        // the chain.
                        for (SpriteManager other = listHead.nextInChain; other != null; other = other.nextInChain) {
                            if (Math.abs(worldX - other.worldX) < halfWidth + 20
                                    && Math.abs(this.worldY - other.worldY) < halfHeight + 20) {
                                markDone();
                                Game.playSound(9);
                                return;
                            }
                        }
                    } else {
                        // A done sprite joins the chain after 2 ticks and leaves it 2 ticks later,
                        // so its effect spreads for a short window only.
                        stepCounter++;
                        if (prevInChain != null) {
                            if (stepCounter > 2) {
                                if (this == listTail) {
                                    (listTail = prevInChain).nextInChain = null;
                                } else {
                                    if (this.nextInChain != null) {
                                        this.nextInChain.prevInChain = prevInChain;
                                    }
                                    if (prevInChain != null) {
                                        prevInChain.nextInChain = this.nextInChain;
                                    }
                                }
                                prevInChain = null;
                                this.nextInChain = null;
                                stepCounter = 0;
                            }
                        } else if (stepCounter > 2) {
                            listTail.nextInChain = this;
                            prevInChain = listTail;
                            listTail = this;
                        }
                    }
                }
                if (event == 3 && !this.done) {
                    drawAndHold();
                }
                if (event == 8 && visible && !this.done) {
                    Body body = Game.selection.body;
                    if (isTargetType(body)) {
                        Vec2 bodyPosition = body.getPosition();
                        Vec2 direction = ((Carrier) this.target).body.getPosition();
                        // The velocity points from this sprite toward the touching body and has a
                        // length of 50 in physics units.
                        bodyPosition.subtract(direction, direction);
                        direction.setLength(Mathf.toPhysics(50.0F));
                        Game.race.applyVelocity(direction);
                        markDone();
                        if (Game.selectTarget()) {
                            spawnSelectionFor(Game.race.partnerBody);
                            spawnSelectionFor(Game.race.carBody);
                            Game.playSound(9);
                        }
                    }
                }
                break;
            case 50:
                if (event == 8 && Game.gameState != 28 && visible && isTargetType(Game.selection.body)) {
                    short scriptOwner = params[3];
                    this.done = true;
                    consumed = true;
                    // Index 0 and out-of-range owners do not start a script.
                    if (scriptOwner > 0 && scriptOwner < Game.sprites.length) {
                        Game.activeScript = Game.sprites[scriptOwner].params;
                        Game.setGameState(39);
                    }
                }
                break;
            case 52:
                if (event == 8 && !Game.isPaused() && visible && isTargetType(Game.selection.body)) {
                    short commandCount = params[3];
                    // The command count is in params[3]. The commands start at params[4].
                    runScript(false, 0, params, commandCount, 4);
                    this.done = true;
                    consumed = true;
                }
                break;
            case 54:
                if (event == 0) {
                    setStage(params[3], params[4]);
                }
                if (event == 3) {
                    drawAndHold();
                }
                if (event == 8) {
                    updateTriggers();
                }
                break;
            case 55:
                if (event == 0) {
                    setStage(params[3], params[4]);
                    initCounters(2, 0);
                }
                if (event == 3) {
                    drawAndHold();
                }
                if (event == 8) {
                    int anyHit = 0;
                    if (isSelectedTarget(Game.race.secondBody)) {
                        anyHit = 1;
                    }
                    if (isSelectedTarget(Game.race.thirdBody)) {
                        anyHit = 1;
                    }
                    // counters[0] and counters[1] make the partner and car effects fire once each
                    // until event 9 clears them.
                    if (counters[1] == 0 && isSelectedTarget(Game.race.carBody)) {
                        counters[1] = 1;
                        anyHit = 1;
                        spawnSelectionFor(Game.race.carBody);
                    }
                    if (counters[0] == 0 && isSelectedTarget(Game.race.partnerBody)) {
                        counters[0] = 1;
                        anyHit = 1;
                        spawnSelectionFor(Game.race.partnerBody);
                    }
                    if (anyHit != 0) {
                        Game.selectTarget();
                    }
                }
                if (event == 9) {
                    initCounters(2, 0);
                }
                break;
            case 56:
                if (event == 0) {
                    setStage(params[9], params[10]);
                    initCounters(1, 0);
                }
                if (event == 2 && params[13] == 1) {
                    if (this.target == null || ((SceneObject) this.target).body.state != 0) {
                        break;
                    }
                    Game.getViewBounds(viewBounds);
                    clipBox[0] = (short) (worldX - params[5] / 2);
                    clipBox[2] = (short) (worldX + params[5] / 2);
                    clipBox[1] = (short) (this.worldY - params[6] / 2);
                    clipBox[3] = (short) (this.worldY + params[6] / 2);
                    // Reaching the view queues the body for release through event 4.
                    if (Geometry.intersects(viewBounds, clipBox)) {
                        handleStageEvent(type, 4);
                    }
                }
                if (event == 3) {
                    if (this.target == null) {
                        break;
                    }
                    Game.toScreenCoords(((SceneObject) this.target).getMainBody().getPosition());
                    int drawX = Game.screenX + params[11];
                    int drawY = Game.screenY - params[12];
                    if (((SceneObject) this.target).body.state == 0) {
                        Game.drawAnimFrame(this.stageId, this.actionId + 1, Game.animTime, drawX, drawY, 0);
                    } else {
                        Game.drawAnimFrame(this.stageId, this.actionId, 0L, drawX, drawY, 0);
                    }
                }
                if (event == 4) {
                    releaseQueue.addElement(this.target);
                    counters[0] = 1;
                }
                // Marks done on the event 7 after a release only.
                if (event == 7 && counters[0] == 1) {
                    this.done = true;
                    counters[0] = 0;
                }
                if (event == 8) {
                    visible = false;
                    active = false;
                    this.done = true;
                    consumed = true;
                    Game.toMapCoords(((SceneObject) this.target).getMainBody().getPosition());
                    createSprite(Game.mapX, Game.mapY, 6, this.stageId, this.actionId + 2);
                    Game.playSound(24);
                    if (Game.gameState == 27 && (Game.selection.body == Game.race.partnerBody
                            || Game.selection.body == Game.race.carBody)) {
                        Game.selectTarget();
                    }
                }
                if (event == 9) {
                    visible = true;
                    active = true;
                    this.done = false;
                    consumed = false;
                    counters[0] = 0;
                }
                break;
            case 57:
                if (event == 0) {
                    setStage(params[0], params[1]);
                }
                if (event == 2 && !looping && animEnded) {
                    visible = false;
                    active = false;
                }
                if (event == 3) {
                    drawAndHold();
                }
                if (event == 4 && looping) {
                    Game.playSound(24);
                    changeAction(params[1] + 1);
                }
                if (event == 9) {
                    visible = true;
                    active = true;
                    setAction(params[1]);
                }
                break;
            case 60:
                if (event == 0) {
                    setStage(params[3], params[4]);
                    initCounters(2, 0);
                    // Durations in params are multiplied by 20 to give ticks.
                    counters[1] = params[7] * 20;
                }
                if (event == 2) {
                    handleEvent(actionState, 2);
                }
                if (event == 3 && actionState >= 0) {
                    drawSpriteOffset(params[5], -params[6]);
                }
                if (event == 6) {
                    setState(0);
                    counters[0] = params[8] * 20;
                    // The open and close animation lengths are taken out of the wait. The starting
                    // idleTicks then makes the first wait shorter by params[9] times 20 ticks.
                    counters[0] -= Game.animLength(this.stageId, this.actionId - 1);
                    counters[0] -= Game.animLength(this.stageId, this.actionId + 1);
                    idleTicks = counters[0] - params[9] * 20;
                }
                if (event == 8) {
                    handleEvent(actionState, 8);
                }
                break;
            case 61:
                if (event == 8) {
                    Game.finishReached = true;
                    this.done = true;
                }
                if (event == 9) {
                    this.done = false;
                }
                break;
            case 78:
                if (event == 3 && (39 == Game.gameState || 37 == Game.gameState)) {
                    Game.race.setFocus(worldX, this.worldY - 8);
                    if (active) {
                        selectionActive = params[4] == 1;
                        Game.race.applyFocus();
                    }
                }
                break;
            case 79:
                if (event == 0) {
                    Game.requestResource(8, params[0]);
                    Game.requestResource(17, params[1]);
                    anchorX = worldX;
                    anchorY = this.worldY;
                    // Layers 5 and 4 are moved down to 3 and 2. The resulting layer becomes the
                    // anchor layer.
                    if (layer == 5) {
                        layer = 3;
                    } else if (layer == 4) {
                        layer = 2;
                    }
                    anchorLayer = layer;
                }
                if (event == 1) {
                    TileLayerSoundManager.releaseLayer(counters[4]);
                }
                if (event == 3 && params[0] >= 0 && params[1] >= 0) {
                    if (counters == null) {
                        loadFrameData();
                    }
                    updateScreenPosition();
                }
                break;
            case 81:
                if (event == 0) {
                    this.stageId = params[0];
                    this.actionId = params[1];
                    hasStage = true;
                    Game.requestResource(1, this.stageId);
                    // Sprites of the listed stages that sit the shift amount above the anchor
                    // layer are moved onto tile layers 2 or 3, so they draw in the tile pass.
                    if (anchorLayer != 0 && layer >= anchorLayer && (this.stageId == 11 && this.actionId < 16
                            || this.stageId == 13 || this.stageId == 12 || this.stageId == 41 || this.stageId == 19
                            || this.stageId == 40 || this.stageId == 39 || this.stageId == 32 || this.stageId == 36
                            || this.stageId == 5 || this.stageId == 7 || this.stageId == 8 || this.stageId == 22
                            || this.stageId == 34 || this.stageId == 26 && (this.actionId >= 39 && this.actionId <= 44
                            || this.actionId == 36 || this.actionId == 36
                            || this.actionId >= 29 && this.actionId <= 32
                            || this.actionId >= 0 && this.actionId <= 4)
                            || this.stageId == 27)) {
                        int layerShift;
                        if (anchorLayer == 1) {
                            layerShift = 3;
                        } else {
                            layerShift = 2;
                        }
                        if (layer == anchorLayer + layerShift) {
                            layer = 2;
                        }
                        if (layer == layerShift + anchorLayer + 1) {
                            layer = 3;
                        }
                    }
                }
                if (event == 3) {
                    palette = params[4];
                    drawAndHold();
                    if (this.stageId == 35 && this.actionId == 2) {
                        Game.playSound(23);
                    }
                }
                if (event == 4) {
                    active = false;
                    if (this.stageId == 11) {
                        SpriteManager burst = obtainFromPool(94);
                        if (burst != null) {
                            burst.layer = layer;
                            burst.hasStage = true;
                            burst.stageId = this.stageId;
                            burst.actionId = this.actionId;
                            burst.worldX = worldX;
                            burst.worldY = this.worldY;
                            burst.flipX = flipX;
                            burst.flipY = flipY;
                            burst.initCounters(1, 0);
                            // The burst keeps copies of the part positions, so it can spread them
                            // without touching the shared font.
                            burst.savedSpriteX = Geometry.copy(Game.spriteFonts[burst.stageId].partXs);
                            burst.savedSpriteY = Geometry.copy(Game.spriteFonts[burst.stageId].partYs);
                        }
                    }
                }
                break;
            case 82:
                if (event == 0) {
                    int defIndex = Game.worldIndex + 33;
                    if (Game.levelIndex == 1) {
                        defIndex = 43;
                    } else if (Game.levelIndex == 2) {
                        defIndex = 33;
                    } else if (Game.levelIndex >= 3 && Game.levelIndex <= 6) {
                        defIndex = Game.levelIndex + 39 - 3;
                    }
                    if (altLayerRequested) {
                        Game.requestResource(8, 38);
                    } else {
                        Game.requestResource(8, defIndex);
                    }
                    int spriteIndex = Game.worldIndex + 5;
                    if (altLayerRequested) {
                        Game.requestResource(17, 10);
                    } else {
                        Game.requestResource(17, spriteIndex);
                    }
                    // After the first init, the alternate layer data is requested on later inits.
                    altLayerRequested = true;
                }
                if (event == 1) {
                    TileLayerSoundManager.releaseLayer(counters[4]);
                    altLayerRequested = false;
                    altLayerActive = false;
                }
                if (event == 3 && params[0] >= 0 && params[1] >= 0) {
                    if (counters == null) {
                        loadFrameData();
                        altLayerActive = true;
                    }
                    updateScreenPosition();
                }
                break;
            case 91:
                if (event == 2 && !looping && animEnded) {
                    visible = false;
                    active = false;
                }
                if (event == 3) {
                    drawAndHold();
                }
                break;
            case 92:
                if (event == 2) {
                    // The cap effect spawns the three follow-up effects once, at frame 4 of action
                    // 3. capTrigger 2 stops any repeat.
                    if (this.stageId == 20 && this.actionId == 3 && capSpawn == this && capTrigger == 1
                            && frameTime >= 4) {
                        capSpawn = null;
                        capTrigger = 2;
                        spawnAtWithFlags(false, Game.race.mainBody, 6, 20, 6, true, 0, 0);
                        spawnAtWithFlags(false, Game.race.secondBody, 6, 20, 5, true, 0, 0);
                        spawnAtWithFlags(false, Game.race.thirdBody, 6, 20, 4, true, 0, 0);
                    }
                    if (!looping && animEnded) {
                        visible = false;
                        active = false;
                    } else {
                        Body body = (Body) this.target;
                        Game.toMapCoords(body.getPosition());
                        worldX = Game.mapX;
                        this.worldY = Game.mapY;
                        // Mode 1 turns the stored distance and angle with the body each tick.
                        // Otherwise the offset stays fixed.
                        if (counters[0] != 1) {
                            worldX += counters[1];
                            this.worldY += counters[2];
                        } else {
                            int distance = counters[1];
                            if (distance != 0) {
                                int angleOffset = counters[2];
                                int direction = Geometry.toAngleUnits(body.getAngle()) + angleOffset;
                                worldX += Game.sin(direction) * distance + 4096 >> 13;
                                int y = this.worldY;
                                this.worldY = (Game.sin(Game.quarterTurn - direction) * distance + 4096 >> 13) + y;
                            }
                        }
                    }
                }
                if (event == 3) {
                    drawAndHold();
                }
                break;
            case 93:
                // A flash lasts 20 ticks.
                if (event == 2 && ++counters[0] >= 20) {
                    visible = false;
                    active = false;
                }
                if (event == 3) {
                    int screenX = worldX - Game.viewX;
                    int screenY = 480 - (this.worldY - Game.viewY);
                    drawLinkedSegments(this.stageId, Game.spriteFonts[this.stageId].partId(this.actionId, 0),
                            Game.spriteFonts[this.stageId].partId(this.actionId, 1),
                            Game.spriteFonts[this.stageId].partId(this.actionId, 2), screenX, screenY, counters[1],
                            counters[2], counters[3], counters[4]);
                }
                break;
            case 94:
                if (event == 2) {
                    if (++counters[0] >= 10) {
                        visible = false;
                        active = false;
                        this.savedSpriteX = null;
                        this.savedSpriteY = null;
                    } else {
                        // Spread the parts away from the first part's centre
                        int progress = counters[0];
                        SpriteFont font = Game.spriteFonts[this.stageId];
                        int part = font.partId(this.actionId, 0);
                        int left = font.partX(part);
                        int pivotX = font.partWidth(part) / 2 + left;
                        short[] baseXs = font.partXs;
                        for (int i = 0; i < this.savedSpriteX.length; i++) {
                            // The offset from the pivot grows by a fifth per tick. For example, a
                            // base of 30 with a pivot of 10 reaches 50 at tick 5.
                            this.savedSpriteX[i] = (short) ((baseXs[i] - pivotX) * progress / 5 + baseXs[i]);
                        }
                        int top = font.partY(part);
                        int pivotY = font.partHeight(part) / 2 + top;
                        short[] baseYs = font.partYs;
                        for (int i = 0; i < this.savedSpriteY.length; i++) {
                            this.savedSpriteY[i] = (short) ((baseYs[i] - pivotY) * progress / 5 + baseYs[i]);
                        }
                    }
                }
                if (event == 3) {
                    SpriteFont font = Game.spriteFonts[this.stageId];
                    short[] originalXs = font.partXs;
                    short[] originalYs = font.partYs;
                    // Swaps the spread positions into the shared font just for this draw, then
                    // puts the originals back.
                    font.partXs = this.savedSpriteX;
                    font.partYs = this.savedSpriteY;
                    drawAndHold();
                    font.partXs = originalXs;
                    font.partYs = originalYs;
                }
                break;
            default:
                break;
        }
    }

    private static Image lookupRegion(int stageId, int part) {
        // The key packs the stage above 8 bits for the part, so parts must be below 256.
        Integer key = new Integer(stageId << 8 | part);
        return (Image) imageCache.get(key);
    }

    private void setAction(int id) {
        changeAction(id);
        // Unlike changeAction, this sets looping even when the action is unchanged.
        looping = true;
    }

    private void changeAction(int id) {
        // Setting the same action again keeps the animation's progress.
        if (id != this.actionId) {
            this.actionId = id;
            frameTime = 0;
            elapsedTime = 0;
            animEnded = false;
            lastFrameTime = 0;
            looping = false;
        }
    }

    private int frameOffsetX(int index) {
        int offset = 0;
        if (type == 93) {
            int slot = index - 5;
            if (slot > 0) {
                int amplitude = counters[0];
                slot++;
                // Slots after index 5 alternate sides with growing spread. Index 6 gives -3 times
                // the amplitude, index 7 gives +3 times, and index 8 gives -6 times.
                offset = slot % 2 == 0 ? amplitude * (-slot / 2) * 3 : amplitude * (slot / 2) * 3;
            }
        }
        return offset;
    }

    private int frameOffsetY(int index) {
        // Reads counters[index], so on type 93 the index must stay below 32.
        return type == 93 ? counters[0] * counters[index] : 0;
    }

    /** Builds images of every part of a cached stage. */
    static void drawAll(int stageId) {
        for (int i = 0; i < cachedStageCount; i++) {
            if (cachedStages[i] == stageId) {
                SpriteFont font = Game.spriteFonts[stageId];
                int count = font.moduleCount();
                for (int part = 0; part < count; part++) {
                    Integer key = new Integer(stageId << 8 | part);
                    // Builds images only for stages registered by a type 21 init, using the font's
                    // current palette.
                    Image image = Image.createRGBImage(font.modulePixels(part, font.currentPalette),
                            font.partWidth(part), font.partHeight(part), true);
                    imageCache.put(key, image);
                }
            }
        }
    }

    private static SpriteManager obtainFromPool(int type) {
        SpriteManager sprite = null;
        // Returns null when the pool is missing or full.
        if (spritePool != null && poolUsed != 64) {
            sprite = spritePool[poolUsed++];
            // Runs event 0 of the slot's previous type before the fields are cleared.
            sprite.handleStageEvent(sprite.type, 0);
            sprite.type = -1;
            sprite.stageId = -1;
            sprite.actionId = -1;
            sprite.params = null;
            sprite.counters = null;
            sprite.target = null;
            sprite.flipX = false;
            sprite.flipY = false;
            sprite.type = type;
            sprite.visible = true;
            sprite.active = true;
        }
        return sprite;
    }

    private void drawAndHold() {
        if (alpha != 0 && stageId >= 0) {
            drawSprite(worldX - Game.viewX, 480 - (worldY - Game.viewY));
        }
    }

    public final short[] computeBounds(short[] bounds) {
        if (boundsCache != null) {
            bounds = boundsCache;
        } else {
            if (target == null) {
                // Culling bounds. Types under 19 without a target use params[5] and params[6], or
                // at least 1600 when params[8] is 1. A cached box wins over all of these.
                if (isInChain(type, 19)) {
                    int radius = Math.max(params[5], params[6]);
                    if (params[8] == 1) {
                        int extended = Math.max(Math.max(radius, 1600), 720);
                        bounds[0] = (short) (centerX - extended);
                        bounds[2] = (short) (centerX + extended);
                        bounds[1] = (short) (centerY - extended);
                        bounds[3] = (short) (extended + centerY);
                        return bounds;
                    }
                    bounds[0] = (short) (centerX - radius);
                    bounds[2] = (short) (centerX + radius);
                    bounds[1] = (short) (centerY - radius);
                    bounds[3] = (short) (radius + centerY);
                    return bounds;
                }
            } else if (isInChain(type, 19)) {
                Body body = null;
                if (target instanceof Body) {
                    body = (Body) target;
                } else if (target instanceof SceneObject) {
                    body = ((SceneObject) target).body;
                }
                if (body == null) {
                    bounds[0] = (short) (centerX - 400);
                    bounds[2] = (short) (centerX + 400);
                    bounds[1] = (short) (centerY - 240);
                    bounds[3] = (short) (centerY + 240);
                    return bounds;
                }
                // Bodies under type 19 get a 2400-unit box around the body's current position.
                body.copyPosition(scratchVec);
                Game.toMapCoords(scratchVec);
                bounds[0] = (short) (Game.mapX - 2400);
                bounds[2] = (short) (Game.mapX + 2400);
                bounds[1] = (short) (Game.mapY - 2400);
                bounds[3] = (short) (Game.mapY + 2400);
                return bounds;
            }
            // The default is an 800 by 480 box around the centre.
            bounds[0] = (short) (centerX - 400);
            bounds[2] = (short) (centerX + 400);
            bounds[1] = (short) (centerY - 240);
            bounds[3] = (short) (centerY + 240);
        }
        return bounds;
    }

    public final void setActionAndStage(int stageId, int actionId) {
        if (actionId != this.actionId || this.stageId != stageId) {
            this.stageId = stageId;
            this.actionId = actionId;
            frameTime = 0;
            elapsedTime = 0;
            lastFrameTime = 0;
            animEnded = false;
        }
    }

    public final void markFlag() {
        if (target != null && target instanceof Body) {
            ((Body) target).flags |= 8;
        }
    }

    public final void setState(int id) {
        if (this.actionState != id) {
            if (this.actionState >= 0) {
                // The old state gets event 1 and the new state event 0, and only then is idleTicks
                // cleared. A state entered from another state's event 0 handler also starts at
                // zero.
                handleEvent(this.actionState, 1);
            }
            this.actionState = id;
            handleEvent(this.actionState, 0);
            idleTicks = 0;
        }
    }

    /** Sends an event to this sprite; draw events (3) are skipped only for inactive sprites. */
    public final void update(int event) {
        // Event 4 and all other non-draw events reach inactive sprites too.
        if (event != 3 || active) {
            handleStageEvent(type, event);
            if (event == 2) {
                idleTicks++;
            }
        }
    }

    public final void buildBounds() {
        if (isInChain(type, 9)) {
            boundsCache = new short[4];
            // When params[8] is 1, the fixed box is 3200 by 1440.
            if (params[8] == 1) {
                boundsCache[0] = (short) (centerX - 1600);
                boundsCache[2] = (short) (centerX + 1600);
                boundsCache[1] = (short) (centerY - 720);
                boundsCache[3] = (short) (centerY + 720);
                return;
            }
            short width = params[5];
            short height = params[6];
            float angle = params[7] * Mathf.pi() / 180.0F;
            float cos = Mathf.cos(angle);
            float sin = Mathf.sin(angle);
            boundsCache[0] = 32767;
            boundsCache[2] = -32768;
            boundsCache[1] = -32768;
            boundsCache[3] = 32767;
            // Corners of the box before rotation by params[7] degrees about the centre.
            int[] corners = {-width / 2, -height / 2, width / 2, -height / 2, width / 2, height / 2, -width / 2,
                    height / 2};
            for (int i = 0; i < 4; i++) {
                int px = corners[i << 1];
                int py = corners[(i << 1) + 1];
                float cx = Mathf.round(px * cos - py * sin);
                float cy = Mathf.round(px * sin + py * cos);
                boundsCache[0] = (short) Math.min(boundsCache[0], (int) cx + centerX);
                boundsCache[2] = (short) Math.max(boundsCache[2], (int) cx + centerX);
                boundsCache[1] = (short) Math.min(boundsCache[1], (int) cy + centerY);
                boundsCache[3] = (short) Math.max(boundsCache[3], (int) cy + centerY);
            }
        }
        if (isInChain(type, 24)) {
            boundsCache = new short[4];
            boundsCache[0] = 32767;
            boundsCache[2] = -32768;
            boundsCache[1] = -32768;
            boundsCache[3] = 32767;
            // params[5] is the point count, with x and y pairs from params[6] onward, relative to
            // the centre.
            for (int i = 0; i < params[5]; i++) {
                int px = centerX + params[(i << 1) + 6];
                int py = centerY + params[(i << 1) + 6 + 1];
                boundsCache[0] = (short) Math.min(boundsCache[0], px);
                boundsCache[2] = (short) Math.max(boundsCache[2], px);
                boundsCache[1] = (short) Math.min(boundsCache[1], py);
                boundsCache[3] = (short) Math.max(boundsCache[3], py);
            }
        }
        if (isInChain(type, 1)) {
            boundsCache = new short[4];
            short radius = params[5];
            boundsCache[0] = (short) (centerX - radius);
            boundsCache[2] = (short) (centerX + radius);
            boundsCache[1] = (short) (centerY - radius);
            boundsCache[3] = (short) (radius + centerY);
        }
        if (isInChain(type, 39)) {
            boundsCache = new short[4];
            int halfWidth = params[1] / 2;
            int halfHeight = params[2] / 2;
            boundsCache[0] = (short) (centerX - halfWidth);
            boundsCache[2] = (short) (halfWidth + centerX);
            boundsCache[1] = (short) (centerY - halfHeight);
            boundsCache[3] = (short) (halfHeight + centerY);
        }
        if (isInChain(type, 45)) {
            boundsCache = new short[4];
            int halfWidth = params[1] / 2;
            int halfHeight = params[2] / 2;
            boundsCache[0] = (short) (centerX - halfWidth);
            boundsCache[2] = (short) (halfWidth + centerX);
            boundsCache[1] = (short) (centerY - halfHeight);
            boundsCache[3] = (short) (halfHeight + centerY);
        }
        if (isInChain(type, 26)) {
            boundsCache = new short[4];
            short radius = params[4];
            boundsCache[0] = (short) (centerX - radius);
            boundsCache[2] = (short) (centerX + radius);
            boundsCache[1] = (short) (centerY - radius);
            boundsCache[3] = (short) (radius + centerY);
        }
    }

    public final boolean isOnScreen() {
        boolean onScreen = false;
        if (active || visible) {
            switch (type) {
                case 13:
                case 14:
                case 18:
                case 20:
                case 21:
                case 22:
                case 35:
                case 42:
                case 46:
                case 56:
                    // These types stay listed while they have a target, or when kindByte is 1.
                    if (kindByte != 1 && target == null) {
                        break;
                    }
                    onScreen = true;
                    break;
                case 78:
                case 79:
                case 82:
                case 91:
                case 93:
                case 94:
                    onScreen = true;
                    break;
                default:
                    // Other types must be within 1600 of the camera on both axes and fall under
                    // type 58 or 45, or be type 23.
                    if (Math.abs(worldX - Game.cameraX) <= 1600 && Math.abs(this.worldY - Game.cameraY) <= 1600) {
                        boolean isSwitch = isInChain(type, 45);
                        if (!isInChain(type, 58) && !isSwitch && type != 23) {
                            break;
                        }
                        int stageId = this.stageId;
                        if (stageId >= 0 && actionId >= 0 && (stageId < 0 || Game.spriteFonts[stageId] != null)) {
                            int[] box = SpriteManager.hitBox;
                            int frame = this.frameTime;
                            int flags;
                            if (flipX) {
                                flags = 1;
                            } else {
                                flags = 0;
                            }
                            int allFlags = flipY ? flags | 2 : flags;
                            Game.spriteFonts[this.stageId].measureFrame(box, actionId, frame, worldX, this.worldY,
                                    allFlags);
                            int top = box[1];
                            // Mirrors the frame box into world y, the same way as fillSpriteBox.
                            box[1] = this.worldY - (box[3] - this.worldY);
                            int y = this.worldY;
                            box[3] = this.worldY - top + y;
                            int[] view = SpriteManager.viewBounds;
                            // Widens the shared viewBounds in place by 40. The result depends on
                            // viewBounds having been refreshed beforehand.
                            view[0] -= 40;
                            view[1] -= 40;
                            view[2] += 40;
                            view[3] += 40;
                            onScreen = Geometry.intersects(SpriteManager.hitBox, view);
                        }
                    }
                    break;
            }
        }
        return onScreen;
    }

    /** Advances the animation by the elapsed time; sets {@link #animEnded} at the last frame. */
    public final void advanceFrame() {
        if (this.stageId >= 0 && Game.spriteFonts[this.stageId] != null && hasStage) {
            int stageId = this.stageId;
            int actionId = this.actionId;
            lastFrameTime = frameTime;
            animEnded = false;
            int duration = Game.animDuration(Game.spriteFonts[stageId], actionId);
            // elapsedTime counts in units of 50, and the clamp holds the time at the last frame.
            // For example, 175 gives time 3.
            int elapsed = elapsedTime / 50;
            int time = elapsed <= duration ? elapsed : duration;
            frameTime = Game.frameAt(Game.spriteFonts[stageId], actionId, time);
            // Moves forward by at least 50 per call, so slow frame deltas still make progress.
            elapsedTime += Math.max(Game.frameDelta, 50);
            int frames = Game.spriteFonts[stageId].animFrameCount(actionId);
            if (frameTime >= frames) {
                // Looping animations restart at frame 0. Others stay on their last frame.
                if (looping) {
                    frames = 0;
                } else {
                    frames--;
                }
                frameTime = frames;
                if (looping) {
                    elapsedTime = 0;
                }
                animEnded = true;
            }
        }
    }

    public final boolean isEnded() {
        return animEnded;
    }
}
