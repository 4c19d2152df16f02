/*
 * Keeps the state of every level sprite and pooled effect sprite, plus the scene-wide state they
 * share, and drives them all through integer events. update passes an event to handleStageEvent,
 * which switches on the sprite's type. Many types hand ticks (event 2) to handleEvent, a state
 * machine on actionState whose states get entry event 0 and exit event 1 from setState, and draw
 * themselves on event 3 after advanceFrame has stepped their animation. Short-lived effects come
 * from a 64-slot pool: obtainFromPool hands out the next slot, and compactPool frees slots whose
 * sprite is neither visible nor active and lists on-screen ones in GameController.layers.
 * runScript executes command streams stored in sprite params. The static tables, image cache, type
 * 49 chain list and tile-layer anchor are shared by all sprites and change only through the static
 * methods and the type handlers that write them.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CanvasGraphics;
import javax.microedition.lcdui.BitmapImage;

public final class SpriteManager {
    public static int rectRight;
    public static int rectBottom;
    public static boolean selectionActive;
    /**
     * Filled by script command 101: index 0 holds an x and index 1 a y. Real runs always write
     * both; dry runs write an index only while its entry in pathTicks is still -1.
     */
    public static short[] pathCoords;
    /**
     * Tick stamp for each pathCoords entry, copied from pathTick when that entry is written; -1
     * marks an entry a dry run may still fill.
     */
    public static short[] pathTicks;
    public static int pathTick;
    /**
     * Handle the next tile layer gets from loadFrameData, which passes it to
     * TileLayerSoundManager.initLayer, stores it in counters[4] and then increments it.
     */
    public static int nextLayerHandle;
    private static int firstLayerHandle;
    /**
     * Sixty-four preallocated effect sprites, null until initPool. Slots below poolUsed are handed
     * out and the rest are free; releasePool drops the whole array.
     */
    private static SpriteManager[] spritePool;
    /**
     * When set, type 28 drawing subtracts 1 from its y offset for two of every four frames, which
     * moves the drawn frame by one pixel.
     */
    public static boolean jitter;
    /**
     * One-shot flag for the nearB branch of updateTriggers: 0 lets it fire, and it goes straight
     * to 2 when it does. Only resetTriggers puts it back to 0.
     */
    private static byte carTrigger;
    /**
     * Three-step flag for the player and rival branch: 0 lets updateTriggers spawn capSpawn and
     * move to 1, and the type 92 tick moves it to 2 once capSpawn reaches frame 4 and spawns the
     * follow-up effects.
     */
    private static byte capTrigger;
    /**
     * The effect spawned when capTrigger went to 1. The type 92 tick acts only on the sprite that
     * equals it, then clears it.
     */
    private static SpriteManager capSpawn;
    /**
     * A type 44 sprite whose id equals this value picks its drawn action from the game state.
     */
    public static int selectedId;
    /**
     * Id of the type 44 sprite last activated by the player. markDone and type 48 pickups copy it
     * into counters[0], and their restart handling on event 9 compares against it to tell what
     * happened since that activation.
     */
    public static int activatedId;
    /**
     * Last type 42 sprite whose box overlapped the view on a tick. Nothing in this class clears
     * it.
     */
    public static SpriteManager hoveredSprite;
    public static int rectLeft;
    public static int rectTop;
    /**
     * Scratch box shared by type 42 ticks and isOnScreen. Its contents hold only until the next
     * such call.
     */
    private static int[] hitBox = new int[4];
    /**
     * Filled by GameController.getScreenBounds before use. isOnScreen widens it by 40 in place and
     * drawPendingSprites trims it, so each reader refetches it first.
     */
    public static int[] viewBounds = new int[4];
    /**
     * Scratch box for fillSpriteBox while a type 46 sprite measures its part widths.
     */
    private static int[] scratchBox = new int[4];
    /**
     * Receives a body position in computeBounds, so that method allocates no Vec2.
     */
    private static Vec2 scratchVec = new Vec2();
    /**
     * Box around a type 56 sprite in short coordinates, tested against the view on its ticks.
     */
    public static short[] clipBox = new short[4];
    /**
     * Images built by drawAll, keyed by stageId << 8 | part; for example stage 21 part 2 is 5378.
     * A part above 255 would reach into the next stage's keys. clearPageCache empties it.
     */
    private static Hashtable imageCache;
    /**
     * Stages registered by type 21 setup, at most 10 as allocated. drawAll builds images only for
     * stages listed here.
     */
    private static int[] cachedStages;
    private static int cachedStageCount;
    /**
     * Sentinel of a doubly linked list of type 49 sprites through nextInChain and prevInChain.
     * listTail equals listHead exactly when the list is empty.
     */
    private static SpriteManager listHead;
    private static SpriteManager listTail;
    /**
     * SceneObjects queued by type 56 event 4. releaseActive switches their bodies and empties the
     * queue.
     */
    private static Vector releaseQueue;
    /**
     * Position of the type 79 anchor sprite, set on its setup. Layer-0 tile offsets and sprites
     * drawn on layers 0 to 3 are placed relative to it.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Layer of the anchor after its remap. 0 means no anchor yet, which turns off the type 81
     * layer remap.
     */
    private static int anchorLayer;
    /**
     * Set by type 82 setup after it requests resources; a later setup while it is set requests the
     * alternate resources 38 and 10. Cleared on type 82 event 1.
     */
    private static boolean altLayerRequested;
    /**
     * When true, loadFrameData gives layer-0 layers definition 38 and tile sprite 10. A type 82
     * sprite sets it after its own first loadFrameData.
     */
    private static boolean altLayerActive;
    /**
     * Base speed of a type 46 launch, scaled by the sprite's power percentage.
     */
    private static float launchSpeed;
    public static final float speedSmall;
    public static final float speedLarge;
    public static final float speedMedium;
    /**
     * Base impulse of types 13 and 14, scaled by their power percentage.
     */
    private static float pushSpeed;
    // Parent of each sprite type; -1 ends a chain
    private static int[] parentTypes;
    /**
     * Script command 68 maps its index operand through this table into
     * GameController.transitionTarget, so the index must lie in 0 to 9.
     */
    private static int[] transitionTargets;
    /**
     * Script command 70 maps its operand through this table to a sound id, so operands run from 0
     * to 5.
     */
    private static int[] soundTable;
    /**
     * Number of pool slots in use. obtainFromPool returns null once it reaches 64.
     */
    private static int poolUsed;
    /**
     * Sprites added by script command 63 when their type is 76. drawPendingSprites points edge
     * arrows at them until one comes into view; the same sprite can be added twice.
     */
    public static Vector pendingSprites;
    /**
     * Per-sprite copies of the stage's part x positions, used only by type 94, which moves them
     * and swaps them in while drawing.
     */
    private short[] savedSpriteX;
    private short[] savedSpriteY;
    /**
     * Index into GameController.layers. Layers 0 to 3 draw through TileLayerSoundManager relative
     * to the anchor; higher layers draw straight to the screen.
     */
    public int layer;
    public boolean visible;
    /**
     * Inactive sprites skip draw events in update, and a pool slot is freed once its sprite is
     * neither active nor visible.
     */
    public boolean active;
    public boolean done;
    public boolean consumed;
    /**
     * A Body, SceneObject or PrismaticJoint depending on type; each handler casts it to the class
     * it expects.
     */
    public Object target;
    /**
     * Per-type parameters. The same index means different things for different types, as each case
     * of handleStageEvent shows.
     */
    public short[] params;
    /**
     * Index in GameController.levelSprites of the sprite whose children type 21 event 6 removes;
     * negative means none.
     */
    public short parentIndex;
    public short linkIndex;
    public int palette;
    /**
     * Per-type scratch integers sized by initCounters, or 19 entries for tile layers built by
     * loadFrameData.
     */
    private int[] counters;
    public byte category;
    /**
     * Ticks since the last state change. update adds one after each tick event, and setState
     * clears it after the entry event.
     */
    private int idleTicks;
    public byte kindByte;
    public boolean marked;
    /**
     * Box built once by buildBounds. When present, computeBounds returns this array instead of
     * filling the caller's.
     */
    private short[] boundsCache;
    /**
     * Index into GameController.animations. -1 means no stage, which stops both drawing and
     * animation.
     */
    public int stageId;
    public boolean flipX;
    public int type;
    public int id;
    public int worldX;
    /**
     * World y grows upward: screen y is 480 - (worldY - viewY), so worldY 600 with viewY 400 draws
     * at 280.
     */
    public int worldY;
    /**
     * Centre used by buildBounds and computeBounds, kept apart from worldX and worldY.
     */
    public int centerX;
    public int centerY;
    public boolean flipY;
    public boolean hasStage;
    public int actionId;
    /**
     * Frame index computed by the latest advanceFrame.
     */
    private int frameTime;
    private boolean animEnded;
    /**
     * Frame index from before the latest advanceFrame. Drawing uses this one.
     */
    public int lastFrameTime;
    /**
     * Time fed into the animation. advanceFrame divides it by 50 to get a tick index and adds at
     * least 50 per call.
     */
    private int elapsedTime;
    /**
     * Colour remap table index. -1 means none, and drawSprite falls back to -1 when the stage has
     * no such table.
     */
    private int remapIndex = -1;
    /**
     * Zero stops drawAndHold and drawSpriteOffset from drawing.
     */
    private int alpha = 255;
    /**
     * State of the handleEvent machine. It is -1 before the first setState, so no exit event is
     * sent on that first change.
     */
    private int actionState = -1;
    /**
     * When true the animation restarts at its end; when false it holds the last frame and sets
     * animEnded.
     */
    private boolean looping = true;
    /**
     * Ticks since a type 49 sprite was marked or last joined or left the chain.
     */
    private int stepCounter = 0;
    private SpriteManager nextInChain = null;
    private SpriteManager prevInChain = null;

    static {
        int[][] emptyTables = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
        new Matrix22();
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
        launchSpeed = MathUtil.identity(17.5F);
        new Vec2();
        speedSmall = MathUtil.identity(10.0F);
        speedLarge = MathUtil.identity(16.0F);
        speedMedium = MathUtil.identity(12.0F);
        pushSpeed = MathUtil.identity(400.0F);
        // Example chain: 49, 45, 39, 3, 4, 5, 6, 7, then the end marker, so isInChain(49, 45) and
        // isInChain(49, 39) are both true. Indices run from 0 to 110, and every walk must reach
        // the end marker or isInChain never returns.
        parentTypes = new int[]{1, 2, 3, 4, 5, 6, 7, -1, 9, 2, 9, 9, 9, 9, 1, 9, 17, 3, 19, 9, 19, 19, 19, 19, 25, 2,
                27, 3, 29, 27, 31, 2, 33, 34, 2, 33, 37, 34, 39, 3, 39, 39, 43, 3, 45, 39, 45, 45, 45, 45, 51, 39, 53,
                39, 45, 45, 19, 58, 59, 4, 45, 39, -1, -1, -1, -1, -1, -1, 110, 110, -1, -1, -1, -1, -1, -1, 43, 58,
                58, 80, 4, 58, 58, 84, 4, 86, 4, 58, 89, 4, 4, 58, 58, 58, 58, -1, -1, -1, -1, -1, -1, -1, 95, 96, 97,
                98, 99, 100, 101, -1, -1};
        // Command 68 reads an index into this table, so a script's index operand must stay within
        // its ten entries.
        transitionTargets = new int[]{5, 1, 2, 3, 4, 7, 9, 13, 15, 6};
        soundTable = new int[]{32, 31, 26, 13, 23, 9};
        poolUsed = 0;
        pendingSprites = new Vector<>();
    }

    /**
     * Forgets every built image and every registered stage, so drawAll builds nothing until type
     * 21 setups register stages again.
     */
    static void clearPageCache() {
        imageCache.clear();
        cachedStageCount = 0;
    }

    /**
     * Re-arms both branches of updateTriggers and drops the pending capSpawn.
     */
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
        // Fires once while capTrigger is 0: a non-looping stage 20 action 3 effect on the player,
        // kept in capSpawn so its type 92 tick can start the follow-up effects at frame 4. Sound,
        // vibration and shake play only when selectTarget returns true.
        if (capTrigger == 0 && (GameController.selection.body == GameController.race.player
                || GameController.selection.body == GameController.race.rival1
                || GameController.selection.body == GameController.race.rival2)) {
            capSpawn = spawnAt(false, GameController.race.player, 20, 3, 0, 0);
            capTrigger = 1;
            if (GameController.selectTarget()) {
                GameController.playSound(9);
                GameController.vibrate(8, 30);
                GameController.shakeScreen(100);
            }
        }
        // The nearB branch goes straight to 2 and spawns three looping stage 20 action 6 effects
        // on nearB, farA and farB. It cannot fire again until resetTriggers.
        if (carTrigger == 0 && GameController.selection.body == GameController.race.nearB) {
            carTrigger = 2;
            spawnAtWithFlags(false, GameController.race.nearB, 6, 20, 6, true, 0, 0);
            spawnAtWithFlags(false, GameController.race.farA, 6, 20, 6, true, 0, 0);
            spawnAtWithFlags(false, GameController.race.farB, 6, 20, 6, true, 0, 0);
            if (GameController.selectTarget()) {
                GameController.playSound(9);
                GameController.vibrate(8, 30);
                GameController.shakeScreen(100);
            }
        }
    }

    /**
     * Records the current activatedId in counters[0] so type 49 restart handling can tell whether
     * this happened after that activation; counters must already exist. The stage 53 effect comes
     * from the pool, and clearing stepCounter restarts the chain timing of the type 49 ticks.
     */
    private void markDone() {
        done = true;
        counters[0] = activatedId;
        createSprite(worldX, worldY, layer, 53, 0);
        stepCounter = 0;
    }

    public static void releaseActive() {
        // Walks the queue from the end and skips null entries. Each body gets type 1 and density
        // 300, and resetMassData recomputes its mass so the new density takes effect.
        for (int i = releaseQueue.size() - 1; i >= 0; i--) {
            SceneObject object = (SceneObject) releaseQueue.elementAt(i);
            if (object != null) {
                Body body = object.body;
                body.bodyType = 1;
                object.density = MathUtil.toFloat(300);
                body.resetMassData();
            }
        }
        // Emptying the queue keeps the same objects from being switched again on the next call.
        releaseQueue.setSize(0);
    }

    private void updateScreenPosition() {
        // Offsets between the view and the sprite's screen position, kept in counters[11] and
        // counters[12].
        counters[11] = GameController.viewX - GameController.toScreenX(worldX);
        counters[12] = GameController.viewY - 480 - GameController.toScreenY(worldY);
        if (GameController.graphics != null) {
            boolean isNull = GameController.graphics.equals(null);
            // counters[18] makes invalidateLayer run once for a layer-0 layer, on its first draw
            // with graphics present.
            if (layer == 0 && !isNull && counters[18] != 1) {
                counters[18] = 1;
                TileLayerSoundManager.invalidateLayer(counters[4]);
            }
            // Layer-0 layers follow the anchor, other layers follow their own sprite. The y offset
            // subtracts the view's top edge, viewY + 480, because world y grows upward.
            if (layer == 0) {
                TileLayerSoundManager.setLayerOffset(counters[4], GameController.viewX - anchorX, anchorY - (GameController.viewY + 480));
            } else {
                TileLayerSoundManager.setLayerOffset(counters[4], GameController.viewX - worldX, worldY - (GameController.viewY + 480));
            }
            TileLayerSoundManager.drawLayer(null, 0, 0, counters[4]);
        }
    }

    /**
     * Builds the tile-layer record in counters and registers a new layer with
     * TileLayerSoundManager. It must run before updateScreenPosition, which reads counters[4]; the
     * callers run it lazily on the first draw while counters is null.
     */
    private void loadFrameData() {
        int primary = 1;
        counters = new int[19];
        int defIndex = params[0];
        // Layer 0 ignores params[0] and picks the definition from level and world: 38 for the
        // alternate layer, 43 for level 1, 33 for level 2, 39 to 42 for levels 3 to 6 (level 4
        // gives 40), and worldIndex + 33 otherwise.
        if (layer == 0) {
            if (altLayerActive) {
                defIndex = 38;
            } else if (GameController.levelIndex == 1) {
                defIndex = 43;
            } else if (GameController.levelIndex == 2) {
                defIndex = 33;
            } else if (GameController.levelIndex >= 3 && GameController.levelIndex <= 6) {
                defIndex = GameController.levelIndex + 39 - 3;
            } else {
                defIndex = GameController.worldIndex + 33;
            }
        }
        // Four values from the definition, at indices 1 to 4; counters[2] and counters[3] are the
        // cell width and height divided into the screen size below, so they must be positive.
        counters[0] = GameController.layerDefs[defIndex][1];
        counters[1] = GameController.layerDefs[defIndex][2];
        counters[2] = GameController.layerDefs[defIndex][3];
        counters[3] = GameController.layerDefs[defIndex][4];
        // Cells needed to cover the screen, rounded up, then one spare each way so a partly
        // scrolled row is covered. Example: width 800 with 64-wide cells gives (800 + 63) / 64 =
        // 13, counters[7] = 14 and counters[9] = 896.
        counters[5] = (GameController.screenWidth + counters[2] - 1) / counters[2];
        counters[6] = (GameController.screenHeight + counters[3] - 1) / counters[3];
        counters[7] = counters[5] + 1;
        counters[8] = counters[6] + 1;
        counters[9] = counters[7] * counters[2];
        counters[10] = counters[8] * counters[3];
        counters[17] = 0;
        // Packs counters[0] and counters[1] as two little-endian 16-bit values for initLayer.
        byte[] header = {(byte) counters[0], (byte) (counters[0] >> 8), (byte) counters[1], (byte) (counters[1] >> 8)};
        byte[] tiles = GameController.layerTiles[defIndex];
        byte[] tileFlags = GameController.layerFlags[defIndex];
        int spriteIndex = params[1];
        if (layer == 0) {
            // Layer 0 takes tile sprite worldIndex + 5, or 10 while the alternate layer is active.
            spriteIndex = GameController.worldIndex + 5;
            if (altLayerActive) {
                spriteIndex = 10;
            }
        }
        SpriteFont tileSprite = GameController.tileSprites[spriteIndex];
        counters[4] = nextLayerHandle;
        // Remembers the handle of the first layer-0 layer created. It stays set until
        // firstLayerHandle is put back to -1.
        if (firstLayerHandle == -1 && layer == 0) {
            firstLayerHandle = nextLayerHandle;
        }
        // Marks layers as not ready before the new layer is registered.
        GameController.layersReady = false;
        // Layer 0 passes 1 and 1 as the last two arguments, every other layer 2 and 2.
        TileLayerSoundManager.initLayer(nextLayerHandle, header, tiles, tileFlags, tileSprite, layer == 0 ? 1 : 2,
                layer != 0 ? 2 : primary);
        // Every created layer takes the next handle, so handles grow for as long as nextLayerHandle is
        // not reset.
        nextLayerHandle++;
    }

    /**
     * Allocates the 64 sprites only once, with ids 10000 to 10063. Every call sets poolUsed to 0,
     * which frees all slots at once; obtainFromPool clears each old sprite when it hands it out
     * again.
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

    /**
     * Drops the pool; obtainFromPool returns null until initPool runs again.
     */
    public static void releasePool() {
        if (spritePool != null) {
            for (int i = 0; i < 64; i++) {
                spritePool[i] = null;
            }
            spritePool = null;
        }
    }

    public static void compactPool() {
        if (spritePool != null) {
            if (spritePool != null) {
                // Walks the used slots from the top down. An idle sprite swaps with the last used
                // slot, which the loop has already checked, so each slot is seen once. Example:
                // poolUsed 5 with slots 1 and 3 idle leaves the three live sprites in slots 0 to 2
                // and poolUsed 3.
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
            // Adds every used sprite that isOnScreen accepts to its layer's list. viewBounds is
            // refetched on each pass because isOnScreen widens it in place.
            for (int i = 0; i < poolUsed; i++) {
                SpriteManager sprite = spritePool[i];
                GameController.getScreenBounds(SpriteManager.viewBounds);
                if (sprite.isOnScreen()) {
                    GameController.layers[sprite.layer].addElement(sprite);
                }
            }
        }
    }

    /**
     * Draws an arrow at the view edge pointing to each pending sprite that
     * lies outside the view; the list is cleared once one of them is visible.
     */
    public static void drawPendingSprites() {
        int size = pendingSprites.size();
        // Focus is the player sprite's body position, converted by toScreen and scaled by 36 so it
        // can be subtracted from sprite world coordinates.
        Vec2 focus = ((Body) GameController.race.playerSprite.target).getPosition();
        GameController.toScreen(focus);
        int focusX = MathUtil.toInt(focus.x * 36.0F);
        int focusY = MathUtil.toInt(focus.y * 36.0F);
        for (int i = 0; i < size; i++) {
            SpriteManager sprite = (SpriteManager) pendingSprites.elementAt(i);
            // Angle from focus to sprite. fixedSin of quarterTurn minus the angle gives its
            // cosine, and the pair turns the arrow.
            int angle = GameController.angleOf(sprite.worldX - focusX, sprite.worldY - focusY);
            int cosValue = GameController.fixedSin(GameController.quarterTurn - angle);
            int sinValue = GameController.fixedSin(angle);
            GameController.getScreenBounds(SpriteManager.viewBounds);
            // As soon as one pending sprite is inside the view, the whole list is dropped and no
            // more arrows are drawn this frame.
            if (Util.inside(sprite.worldX, sprite.worldY, SpriteManager.viewBounds)) {
                pendingSprites.removeAllElements();
                break;
            }
            // bounds is the shared viewBounds array, so the trims of 8 and 50 change it until the
            // next getScreenBounds.
            GameController.getScreenBounds(SpriteManager.viewBounds);
            int[] hit = new int[2];
            int[] bounds = SpriteManager.viewBounds;
            bounds[1] += 8;
            bounds[3] -= 50;
            int spriteX = sprite.worldX;
            int spriteY = sprite.worldY;
            int clampedX;
            // Clamps the focus 2 units inside the trimmed box so the segment starts inside it; for
            // example focusX 900 with bounds[2] 850 becomes 848.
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
            // Tests the segment from the clamped focus to the sprite against the bounds[1] edge,
            // the bounds[3] edge, the bounds[0] edge and the bounds[2] edge in that order; the
            // first crossing found is where the arrow goes.
            boolean found = Util.intersectLines(bounds[0], bounds[1], bounds[2], bounds[1], clampedX, clampedY,
                    spriteX, spriteY, hit);
            if (!found) {
                found = Util.intersectLines(bounds[0], bounds[3], bounds[2], bounds[3], clampedX, clampedY,
                        spriteX, spriteY, hit);
            }
            if (!found) {
                found = Util.intersectLines(bounds[0], bounds[1], bounds[0], bounds[3], clampedX, clampedY,
                        spriteX, spriteY, hit);
            }
            if (!found) {
                found = Util.intersectLines(bounds[2], bounds[1], bounds[2], bounds[3], clampedX, clampedY,
                        spriteX, spriteY, hit);
            }
            if (!found) {
                hit = null;
            }
            // With no crossing on any edge the whole list is dropped.
            if (hit == null) {
                pendingSprites.removeAllElements();
                break;
            }
            // The arrow frame loops over action 0 of animation 49 using the global frame count.
            int time = GameController.frameCount % GameController.getFrameCount(GameController.animations[49], 0);
            int frame = GameController.getFrameIndex(GameController.animations[49], 0, time);
            int module = readByteAt(GameController.animations[49], 0, frame);
            Util.drawSpriteClipped(GameController.animations[49], module, GameController.graphics, GameController.toScreenX(hit[0]),
                    GameController.toScreenY(hit[1]), cosValue, sinValue);
        }
        // After drawing, any remaining sprite with a smaller x than the focus drops the whole
        // list.
        int remaining = pendingSprites.size();
        for (int i = 0; i < remaining; i++) {
            if (((SpriteManager) pendingSprites.elementAt(i)).worldX < focusX) {
                pendingSprites.removeAllElements();
                break;
            }
        }
    }

    static int readByteAt(SpriteFont font, int anim, int frame) {
        // frameStart gives the animation's first entry; & 0xff reads the byte as 0 to 255.
        int index = font.frameStart[anim] + frame;
        return font.partIds[index] & 0xff;
    }

    private static SpriteManager createSprite(int x, int y, int layer, int stageId, int action) {
        // A pool type 91 one-shot effect at a fixed position. obtainFromPool leaves actionId at
        // -1, so changeAction resets the timing, and looping is cleared again so the type 91 tick
        // hides it at its last frame. Returns null when the pool is full or absent.
        SpriteManager sprite = obtainFromPool(91);
        if (sprite == null) {
            sprite = null;
        } else {
            sprite.worldX = x;
            sprite.worldY = y;
            sprite.layer = layer;
            sprite.hasStage = true;
            sprite.stageId = stageId;
            sprite.changeAction(action);
            sprite.looping = false;
        }
        return sprite;
    }

    public static SpriteManager createFromActor(Body body, ContactPair route) {
        SpriteManager sprite;
        // Returns null when effects are off, there is no route, either side is the ground body, or
        // the route has no contact points.
        if (!GameController.effectsEnabled) {
            sprite = null;
        } else if (route != null && route.objectA.body != GameController.ground && route.objectB.body != GameController.ground) {
            Vec2 center = new Vec2();
            BaseList contacts = route.getBatches();
            int count = 0;
            // Sums the local contact points on the given body's side of every batch, then averages
            // them; points (1, 2) and (3, 4) give (2, 3).
            for (int i = 0; i < contacts.items.size(); i++) {
                ContactBatch segment = (ContactBatch) contacts.get(i);
                for (int j = 0; j < segment.pointCount; j++) {
                    count++;
                    if (body == route.objectA.body) {
                        center.x += segment.points[j].localPointA.x;
                        center.y += segment.points[j].localPointA.y;
                    } else {
                        center.x += segment.points[j].localPointB.x;
                        center.y += segment.points[j].localPointB.y;
                    }
                }
            }
            if (count == 0) {
                sprite = null;
            } else {
                if (count > 1) {
                    center.x /= (float) count;
                    center.y /= (float) count;
                }
                GameController.toMapCoords(center);
                // The averaged point becomes a distance, isqrt of x squared plus y squared, and an
                // angle, so the stage 54 effect keeps that offset as the body turns.
                sprite = spawnAt(true, body, 54, 0, GameController.isqrt(GameController.mapX * GameController.mapX + GameController.mapY * GameController.mapY),
                        GameController.angleOf(GameController.mapX, GameController.mapY));
            }
        } else {
            sprite = null;
        }
        return sprite;
    }

    private static SpriteManager spawnAt(boolean relative, Body body, int stage, int action, int offsetA,
                                         int offsetB) {
        // Non-looping shortcut to spawnAtWithFlags.
        return spawnAtWithFlags(relative, body, 6, stage, action, false, offsetA, offsetB);
    }

    /**
     * Spawns a sprite that follows the body. Without {@code relative} the
     * offsets are x and y; with it they are a distance and an angle that
     * turn with the body.
     */
    private static SpriteManager spawnAtWithFlags(boolean relative, Body body, int layerHint, int stage, int action,
                                                  boolean loop, int offsetA, int offsetB) {
        // The sprite goes on layer 6 and stores its offset mode in counters[0] and its offsets in
        // counters[1] and counters[2], which its type 92 tick reapplies every tick.
        SpriteManager sprite = obtainFromPool(92);
        if (sprite == null) {
            sprite = null;
        } else {
            sprite.layer = 6;
            sprite.hasStage = true;
            sprite.stageId = stage;
            sprite.changeAction(action);
            sprite.looping = loop;
            sprite.initCounters(3, 0);
            sprite.target = body;
            GameController.toMapCoords(body.getPosition());
            sprite.worldX = GameController.mapX;
            sprite.worldY = GameController.mapY;
            // A relative offset with distance 0 becomes the plain offset (0, 0).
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
                int direction = Util.angleToFixed(body.getAngle()) + offsetB;
                // Addition binds tighter than >>, so this is (sin times distance + 4096) >> 13, a
                // rounded shift; a product of 12288 adds (12288 + 4096) >> 13 = 2. x uses the sine
                // and y the cosine, so direction 0 points along +y.
                sprite.worldX += GameController.fixedSin(direction) * offsetA + 4096 >> 13;
                int y = sprite.worldY;
                // GameController.fixedSin(quarterTurn - a) gives the cosine of a.
                sprite.worldY = (GameController.fixedSin(GameController.quarterTurn - direction) * offsetA + 4096 >> 13) + y;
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
        // Distance from the centre to the middle of each end part; length 200 and part width 40
        // give 80.
        int halfLength = (length - partWidth) / 2;
        SpriteFont font = GameController.animations[stage];
        // The end point is the centre moved halfLength along (-sin, cos), rounded like the other
        // fixed-point products.
        int endX = x - (sin * halfLength + 4096 >> 13);
        int endY = (halfLength * cos + 4096 >> 13) + y;
        int deltaX = Math.abs(endX - x);
        int deltaY = Math.abs(endY - y);
        // Both axes change by more than 1, so the strip is slanted and drawn from rotated sprite
        // parts; otherwise the axis-aligned image path further down runs.
        if (deltaX > 1 && deltaY > 1) {
            // Middle parts are spaced 2 less than their width, so neighbours overlap by 2.
            int spacing = partWidth - 2;
            // drawSprite prepares the rotated middle part once; each flushBuffer call then places
            // that prepared part at a position.
            Util.drawSprite(font, middlePart, cos, sin);
            Util.flushBuffer(GameController.graphics, x + frameOffsetX(5), frameOffsetY(5) + y);
            // Steps are tested along whichever axis the strip covers more of.
            int stepAlongX = Math.abs(sin) >= Math.abs(cos) ? 1 : 0;
            int step = 1;
            int offsetIndex = 6;
            // Each step places one middle part at step times spacing from the centre and its
            // mirror at (2x - stepX, 2y - stepY), so the strip grows equally both ways.
            while (true) {
                int stepX = x - (sin * spacing * step + 4096 >> 13);
                int stepY = (cos * spacing * step + 4096 >> 13) + y;
                // Entered when the next step would pass the end point; draws the start and end
                // parts, then returns.
                ends: {
                    int lastY;
                    if (stepAlongX != 0) {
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
                    // Both branches put the start part at the end point and the end part at its
                    // mirror; only the draw order and the offset index each one uses differ.
                    if (endX <= x) {
                        CanvasGraphics graphics = GameController.graphics;
                        int drawX = endX + frameOffsetX(offsetIndex);
                        int nextIndex = offsetIndex + 1;
                        Util.drawSpriteClipped(font, startPart, graphics, drawX, lastY + frameOffsetY(offsetIndex), cos,
                                sin);
                        Util.drawSpriteClipped(font, endPart, GameController.graphics, frameOffsetX(nextIndex) + ((x << 1) - endX),
                                frameOffsetY(nextIndex) + ((y << 1) - lastY), cos, sin);
                        return;
                    }
                    CanvasGraphics graphics = GameController.graphics;
                    int drawX = frameOffsetX(offsetIndex) + ((x << 1) - endX);
                    int nextIndex = offsetIndex + 1;
                    Util.drawSpriteClipped(font, endPart, graphics, drawX,
                            frameOffsetY(offsetIndex) + ((y << 1) - lastY), cos, sin);
                    Util.drawSpriteClipped(font, startPart, GameController.graphics, endX + frameOffsetX(nextIndex),
                            lastY + frameOffsetY(nextIndex), cos, sin);
                    return;
                }
                // offsetIndex grows by 2 per step, and the side drawn first takes the lower index,
                // which frameOffsetX and frameOffsetY read.
                if (stepX <= x) {
                    CanvasGraphics graphics = GameController.graphics;
                    int drawX = frameOffsetX(offsetIndex) + stepX;
                    int nextIndex = offsetIndex + 1;
                    Util.flushBuffer(graphics, drawX, frameOffsetY(offsetIndex) + stepY);
                    CanvasGraphics mirrorGraphics = GameController.graphics;
                    int mirrorX = frameOffsetX(nextIndex) + ((x << 1) - stepX);
                    offsetIndex = nextIndex + 1;
                    Util.flushBuffer(mirrorGraphics, mirrorX, (y << 1) - stepY + frameOffsetY(nextIndex));
                } else {
                    CanvasGraphics graphics = GameController.graphics;
                    int mirrorX = (x << 1) - stepX + frameOffsetX(offsetIndex);
                    int nextIndex = offsetIndex + 1;
                    Util.flushBuffer(graphics, mirrorX, frameOffsetY(offsetIndex) + ((y << 1) - stepY));
                    CanvasGraphics directGraphics = GameController.graphics;
                    int drawX = frameOffsetX(nextIndex) + stepX;
                    offsetIndex = nextIndex + 1;
                    Util.flushBuffer(directGraphics, drawX, stepY + frameOffsetY(nextIndex));
                }
                step++;
            }
        }
        // Axis-aligned path: a change of at most 1 on an axis is snapped to the centre.
        if (deltaX <= 1) {
            endX = x;
        }
        if (deltaY <= 1) {
            endY = y;
        }
        // Images come from imageCache, so they exist only after drawAll has built them for this
        // stage.
        BitmapImage startImage = lookupRegion(stage, startPart);
        BitmapImage middleImage = lookupRegion(stage, middlePart);
        BitmapImage endImage = lookupRegion(stage, endPart);
        int transform;
        // The transform code follows the direction of the end point: 5 or 6 for vertical strips, 0
        // or 3 for horizontal ones.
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
        // The centre middle image, then full-width steps with no overlap, mirrored as in the
        // slanted path.
        Util.drawImage(middleImage, transform, x + frameOffsetX(5), frameOffsetY(5) + y);
        int offsetIndex = 6;
        int stepX = x;
        int stepY = y;
        while (true) {
            middle: {
                // Advances one part width toward the end point; reaching or passing it leaves the
                // switch to draw both ends and stop.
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
                    default:
                        break middle;
                }
                // Start image at the end point and end image at its mirror, as in the slanted
                // path.
                if (endX <= x) {
                    int drawX = frameOffsetX(offsetIndex) + endX;
                    int nextIndex = offsetIndex + 1;
                    Util.drawImage(startImage, transform, drawX, frameOffsetY(offsetIndex) + endY);
                    Util.drawImage(endImage, transform, (x << 1) - endX + frameOffsetX(nextIndex),
                            (y << 1) - endY + frameOffsetY(nextIndex));
                    break;
                }
                int drawX = (x << 1) - endX + frameOffsetX(offsetIndex);
                int nextIndex = offsetIndex + 1;
                Util.drawImage(endImage, transform, drawX, (y << 1) - endY + frameOffsetY(offsetIndex));
                Util.drawImage(startImage, transform, frameOffsetX(nextIndex) + endX,
                        endY + frameOffsetY(nextIndex));
                break;
            }
            if (stepX <= x) {
                int drawX = frameOffsetX(offsetIndex) + stepX;
                int nextIndex = offsetIndex + 1;
                Util.drawImage(middleImage, transform, drawX, frameOffsetY(offsetIndex) + stepY);
                int mirrorX = frameOffsetX(nextIndex) + ((x << 1) - stepX);
                offsetIndex = nextIndex + 1;
                Util.drawImage(middleImage, transform, mirrorX, frameOffsetY(nextIndex) + ((y << 1) - stepY));
                continue;
            }
            int mirrorX = (x << 1) - stepX + frameOffsetX(offsetIndex);
            int nextIndex = offsetIndex + 1;
            Util.drawImage(middleImage, transform, mirrorX, frameOffsetY(offsetIndex) + ((y << 1) - stepY));
            int drawX = stepX + frameOffsetX(nextIndex);
            offsetIndex = nextIndex + 1;
            Util.drawImage(middleImage, transform, drawX, frameOffsetY(nextIndex) + stepY);
        }
    }

    /**
     * True for the player, both near bodies and both rivals.
     */
    public static boolean isTargetType(Body target) {
        return target == GameController.race.player || target == GameController.race.nearA || target == GameController.race.nearB
                || target == GameController.race.rival1 || target == GameController.race.rival2;
    }

    /**
     * Runs {@code count} commands of a script starting at {@code start}.
     * With {@code dryRun} only the recorded path positions are updated.
     */
    public static boolean runScript(boolean dryRun, int ownerId, short[] script, int count, int start) {
        // Each command is an opcode followed by its operands, and pc skips past both; count is a
        // number of commands, not of shorts. A dry run also sets pendingAction on command 75.
        // Unknown opcodes take no operands. Example: {62, 5, 70, 2} with count 2 hides level
        // sprite 5 and then plays soundTable[2], which is 26. The result is always false.
        int pc = start;
        for (int command = 0; command < count; command++) {
            int next = pc + 1;
            switch (script[pc]) {
                // Hides the sprite for good: consumed, invisible and done.
                case 62:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            GameController.levelSprites[spriteIndex].consumed = true;
                            GameController.levelSprites[spriteIndex].visible = false;
                            GameController.levelSprites[spriteIndex].done = true;
                        }
                        continue;
                    }
                // Sends event 4 to the sprite; type 76 sprites are also queued for edge arrows.
                case 63:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            GameController.levelSprites[spriteIndex].update(4);
                            if (GameController.levelSprites[spriteIndex].type == 76) {
                                pendingSprites.addElement(GameController.levelSprites[spriteIndex]);
                            }
                        }
                        continue;
                    }
                case 64:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            GameController.levelSprites[spriteIndex].update(5);
                        }
                        continue;
                    }
                case 65:
                    if (!dryRun) {
                        GameController.chargeValue = 0;
                        GameController.chargeReset = true;
                        pc = next;
                        continue;
                    }
                    break;
                // Operands are the value and then the flag index; the value is cut to a byte.
                case 66:
                    {
                        int afterValue = next + 1;
                        short value = script[next];
                        pc = afterValue + 1;
                        short flagIndex = script[afterValue];
                        if (!dryRun) {
                            GameController.levelFlags[flagIndex] = (byte) value;
                        }
                        continue;
                    }
                case 67:
                    {
                        pc = next + 1;
                        short eventId = script[next];
                        if (!dryRun) {
                            GameController.activateEvent(eventId);
                        }
                        continue;
                    }
                // Operands are a transition id and then an index into transitionTargets.
                case 68:
                    {
                        int afterTransition = next + 1;
                        short transition = script[next];
                        pc = afterTransition + 1;
                        short targetIndex = script[afterTransition];
                        if (!dryRun) {
                            GameController.transitionPending = true;
                            GameController.setTransition(transition);
                            GameController.transitionTarget = transitionTargets[targetIndex];
                        }
                        continue;
                    }
                // A negative lane keeps the current target. With mode 0 the first such command
                // only allows boost; later ones reset the player while boost fuel is below 30.
                case 69:
                    {
                        int afterLane = next + 1;
                        short lane = script[next];
                        pc = afterLane + 1;
                        short mode = script[afterLane];
                        if (!dryRun) {
                            if (lane >= 0) {
                                GameController.laneTarget = lane;
                            }
                            GameController.laneMode = mode;
                            if (mode == 0) {
                                if (!RaceController.boostAllowed) {
                                    RaceController.boostAllowed = true;
                                    continue;
                                }
                                if (RaceController.boostFuel < 30) {
                                    GameController.resetPlayer();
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
                            GameController.playSound(soundTable[soundIndex]);
                        }
                        continue;
                    }
                case 71:
                    if (!dryRun) {
                        GameController.resetPlayer();
                        pc = next;
                        continue;
                    }
                    break;
                case 72:
                    if (!dryRun) {
                        GameController.chargeValue = 8;
                        GameController.chargeReset = true;
                        pc = next;
                        continue;
                    }
                    break;
                case 73:
                    if (!dryRun) {
                        GameController.updatesDisabled = true;
                        pc = next;
                        continue;
                    }
                    break;
                // The owner's position is read before the dry-run check, so ownerId must index a
                // level sprite even in a dry run.
                case 74:
                    {
                        int ownerX = GameController.levelSprites[ownerId].worldX;
                        int ownerY = GameController.levelSprites[ownerId].worldY;
                        int afterPower = next + 1;
                        short power = script[next];
                        pc = afterPower + 1;
                        short angleDegrees = script[afterPower];
                        if (!dryRun) {
                            float savedOffsetX = RaceController.smoothX;
                            float savedOffsetY = RaceController.smoothY;
                            RaceController race = GameController.race;
                            ownerX -= 50;
                            ownerY -= 16;
                            // smoothX and smoothY are saved and put back around setOrigin, so
                            // moving the race origin keeps the camera smoothing values.
                            race.setOrigin(ownerX, ownerY);
                            RaceController.smoothX = savedOffsetX;
                            RaceController.smoothY = savedOffsetY;
                            RaceController.boostFuel = 30;
                            GameController.boostMeter = 30;
                            GameController.cameraMode = 0;
                            // Degrees to radians. power is a percentage of MathUtil.identity(10.0F).
                            float angle = MathUtil.getPi() * angleDegrees / 180.0F;
                            float cos = MathUtil.cos(angle);
                            float sin = MathUtil.sin(angle);
                            // Example: power 50 with angle 90 gives about 0 along x and half of
                            // MathUtil.identity(10.0F) along y.
                            float speed = power * MathUtil.identity(10.0F) / 100.0F;
                            GameController.race.pushAll(new Vec2(cos * speed, speed * sin));
                            GameController.launchTimer = 50;
                            GameController.setGameState(27);
                        }
                        continue;
                    }
                // Sets pendingAction even in a dry run, unlike the other state changes.
                case 75:
                    GameController.pendingAction = true;
                    break;
                case 95:
                    if (!dryRun) {
                        GameController.levelSprites[ownerId].active = false;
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
                            GameController.levelSprites[ownerId].setActionAndStage(stage, action);
                        }
                        continue;
                    }
                case 101:
                    {
                        // Real runs move the owner and record both coordinates. Dry runs only fill
                        // entries whose tick is still -1, so across dry runs the first value
                        // recorded stays.
                        int afterX = next + 1;
                        short x = script[next];
                        pc = afterX + 1;
                        short y = script[afterX];
                        if (!dryRun) {
                            GameController.levelSprites[ownerId].worldX = x;
                            GameController.levelSprites[ownerId].worldY = y;
                        }
                        if (!dryRun || pathTicks[0] == -1) {
                            pathCoords[0] = x;
                            pathTicks[0] = (short) pathTick;
                        }
                        if (dryRun && pathTicks[1] != -1) {
                            continue;
                        }
                        pathCoords[1] = y;
                        pathTicks[1] = (short) pathTick;
                        continue;
                    }
                case 102:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            GameController.levelSprites[spriteIndex].active = false;
                        }
                        continue;
                    }
                case 103:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            GameController.levelSprites[spriteIndex].active = true;
                        }
                        continue;
                    }
                case 104:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            GameController.levelSprites[spriteIndex].visible = true;
                            GameController.levelSprites[spriteIndex].done = false;
                        }
                        continue;
                    }
                case 105:
                    {
                        pc = next + 1;
                        short spriteIndex = script[next];
                        if (!dryRun) {
                            GameController.levelSprites[spriteIndex].visible = false;
                            GameController.levelSprites[spriteIndex].done = true;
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
                            GameController.levelSprites[spriteIndex].setActionAndStage(stage, action);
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
                            GameController.levelSprites[spriteIndex].worldX = x;
                            GameController.levelSprites[spriteIndex].worldY = y;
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
                            GameController.vibrationA = first;
                            GameController.vibrationB = second;
                            GameController.vibrationC = third;
                        }
                        continue;
                    }
                case 110:
                    {
                        pc = next + 1;
                        short transition = script[next];
                        if (!dryRun) {
                            GameController.transitionPending = true;
                            GameController.setTransition(transition);
                            GameController.transitionTarget = -1;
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
        // params[5] and params[6] name two level sprites; only those of type 18 change.
        short first = params[5];
        if (GameController.levelSprites[first] != null && GameController.levelSprites[first].type == 18) {
            // Keeps the even base of the linked sprite's action and adds 1 when moving: action 5
            // becomes 4 at rest and 5 when moving.
            int action = move ? (GameController.levelSprites[first].actionId / 2 << 1) + 1 : GameController.levelSprites[first].actionId / 2 << 1;
            GameController.levelSprites[first].setAction(action);
        }
        short second = params[6];
        if (GameController.levelSprites[second] != null && GameController.levelSprites[second].type == 18) {
            int action = move ? (GameController.levelSprites[second].actionId / 2 << 1) + 1 : GameController.levelSprites[second].actionId / 2 << 1;
            GameController.levelSprites[second].setAction(action);
        }
    }

    /**
     * Measures a part's box, then mirrors its vertical extent about worldY: with worldY 100,
     * box[1] 90 and box[3] 130 become 70 and 110. Type 46 uses only the widths.
     */
    private void fillSpriteBox(int[] box, int part) {
        GameController.animations[stageId].measurePartBounds(box, part, 0, worldX, this.worldY, 0);
        int top = box[1];
        box[1] = this.worldY - (box[3] - this.worldY);
        int y = this.worldY;
        box[3] = this.worldY - top + y;
    }

    private static boolean isSelectedTarget(Body body) {
        return GameController.selection.body == body;
    }

    private static SpriteManager spawnSelectionFor(Body body) {
        // Returns null when effects are off; otherwise a stage 54 effect on the body with no
        // offset.
        return !GameController.effectsEnabled ? null : spawnAt(false, body, 54, 0, 0, 0);
    }

    /**
     * Fills the first size entries with value. An existing array is kept, so it must already hold
     * at least size entries.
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
        boolean found;
        // Walks up the parent table: isInChain(49, 39) visits 49, 45, 39 and returns true. A
        // negative type returns false at once.
        for (; type >= 0; type = parentTypes[type]) {
            if (type == ancestor) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * Also sets hasStage, which advanceFrame requires, and asks the controller to load the stage.
     */
    private void setStage(int stageId, int actionId) {
        this.stageId = stageId;
        this.actionId = actionId;
        hasStage = true;
        GameController.requestResource(1, this.stageId);
    }

    private void drawSprite(int x, int y) {
        int noFlags = 0;
        // Falls back to no remap when the stage lacks the requested table.
        if (remapIndex >= 0 && (GameController.animations[this.stageId].remapTables == null
                || GameController.animations[this.stageId].remapTables[remapIndex] == null)) {
            remapIndex = -1;
        }
        int stageId = this.stageId;
        int actionId = this.actionId;
        // Nothing is drawn without graphics.
        if (GameController.graphics != null) {
            GameController.animations[stageId].setPalette(palette);
            if (remapIndex >= 0) {
                GameController.animations[stageId].setActiveRemap(remapIndex);
            } else {
                GameController.animations[stageId].setActiveRemap(-1);
            }
            int flags = (flipX ? 1 : 0) | (flipY ? 2 : noFlags);
            // Layers 0 to 3 go to the tile-layer renderer in anchor-relative coordinates with y
            // flipped, and x and y are not used; part offsets are negated when flipped.
            if (layer <= 3) {
                SpriteFont font = GameController.animations[stageId];
                int part = GameController.animations[stageId].partId(actionId, lastFrameTime);
                int offsetX = GameController.animations[stageId].partOffsetXAt(actionId, lastFrameTime);
                int drawOffsetX = flipX ? -offsetX : offsetX;
                int offsetY = GameController.animations[stageId].partOffsetYAt(actionId, lastFrameTime);
                int drawOffsetY = flipY ? -offsetY : offsetY;
                int partFlags = GameController.animations[stageId].transformedFlags(actionId, lastFrameTime, flags);
                TileLayerSoundManager.drawTransformed(font, part, drawOffsetX + (worldX - anchorX),
                        drawOffsetY + (anchorY - worldY), partFlags);
            } else {
                // Higher layers paint the frame straight to the screen at x, y.
                GameController.animations[stageId].paintFrame(GameController.graphics, actionId, lastFrameTime, x, y, flags);
            }
        }
    }

    private void drawSpriteOffset(int x, int y) {
        if (alpha != 0 && stageId >= 0) {
            // Converts world to screen position and adds the extra offset x, y.
            drawSprite(worldX - GameController.viewX + x, 480 - (worldY - GameController.viewY) + y);
        }
    }

    /**
     * State machine behind actionState: setState sends 0 on entering a state and 1 on leaving, and
     * ticks send 2. States 0 to 3 cycle through actions params[4] - 2 to params[4] + 1, waiting
     * counters[0] ticks in 0, counters[1] ticks in 2 and the end of the played animation in 1 and
     * 3. States 9 and 10 drive a PrismaticJoint, 11 to 13 and 14 to 17 are timed cycles on
     * params[13] and params[14], and 18 and 19 count contact ticks.
     */
    private void handleEvent(int state, int event) {
        switch (state) {
            case 0:
                if (event == 0) {
                    setAction(params[4] - 2);
                }
                if (event == 2 && idleTicks >= counters[0]) {
                    setState(1);
                }
                break;
            case 1:
                if (event == 0) {
                    changeAction(params[4] - 1);
                    // changeAction leaves looping false when the action changes, so the animation
                    // holds its end and animEnded can move the state on.
                    GameController.playSound(23);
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
                // In state 2, event 8 runs updateTriggers.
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
                    // Final state: holds action 2 and marks the sprite done.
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
                    GameController.playSound(29);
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
                    // State 9 holds the joint: motor on, speed 0 and torque capped at 50000.
                    PrismaticJoint vehicle = (PrismaticJoint) this.target;
                    if (vehicle != null) {
                        vehicle.resetMotor();
                        vehicle.enableMotor();
                        vehicle.setMotorSpeed(0.0F);
                        vehicle.setMaxMotorTorque(MathUtil.identity(50000.0F));
                    }
                }
                break;
            case 10:
                if (event == 0) {
                    updateLinkedActions(true);
                }
                if (event == 2) {
                    PrismaticJoint vehicle = (PrismaticJoint) this.target;
                    if (vehicle != null) {
                        // While moving, the torque cap is higher when the axis points along +y.
                        if (vehicle.axis.y > 0.0F) {
                            vehicle.setMaxMotorTorque(MathUtil.identity(100000.0F));
                        } else {
                            vehicle.setMaxMotorTorque(MathUtil.identity(50000.0F));
                        }
                        vehicle.setMotorSpeed(MathUtil.identity(params[16]));
                        float jointSpeed = vehicle.getJointSpeed();
                        float targetSpeed = vehicle.targetSpeed;
                        // Plays sound 34 while the joint speed differs from the target by more
                        // than a fifth of it; target 10 and speed 7.5 differ by 2.5, above 2.
                        // Otherwise the linked sprites go back to their resting action.
                        float expected = Math.abs(targetSpeed == 0.0F ? vehicle.targetSpeed : targetSpeed);
                        if (Math.abs(expected - Math.abs(jointSpeed)) > expected / 5.0F) {
                            GameController.playSound(34);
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
                    if (idleTicks > params[14]) {
                        setState(11);
                    }
                    // While the target body has contacts, every tick in state 13 calls
                    // selectTarget.
                    if (((SceneObject) this.target).body.contacts != null) {
                        GameController.selectTarget();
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
                    // Done is set on every tick of state 14 and cleared on every tick of state 16.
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
                    // The counter starts at 0 on entering 18 and is not reset on entering 19, so
                    // the break takes 10 contact ticks in all: the first moves to 19 and nine more
                    // finish it.
                    counters[0] = 0;
                    setAction(params[10]);
                }
                if (event == 2 && this.target != null && ((SceneObject) this.target).body.contacts != null) {
                    counters[0]++;
                    if (counters[0] > 0) {
                        setState(19);
                    }
                }
                break;
            case 19:
                if (event == 0) {
                    changeAction(params[10] + 1);
                }
                if (event == 2 && this.target != null && ((SceneObject) this.target).body.contacts != null) {
                    counters[0]++;
                    if (counters[0] >= 10) {
                        GameController.playSound(24);
                        this.done = true;
                        // Breaking detaches the sprite and spawns a one-shot effect with action
                        // params[10] + 2 at the offset params[11], params[12].
                        GameController.detachSprite(this);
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
        // Cases are sprite types. Within each, event 0 sets up, 2 ticks and 3 draws; other events
        // do something only where a case checks for them.
        switch (type) {
            case 13:
                // While the target has contacts, every tick pushes the player opposite to
                // direction params[7] degrees; power params[9] is a percentage with 0 read as 100.
                // The impulse is minus (cos, sin) times pushSpeed times power / 100, applied at
                // the player's position.
                if (event == 2 && this.target != null && ((SceneObject) this.target).body.contacts != null) {
                    short angleDegrees = params[7];
                    short power = params[9];
                    if (power == 0) {
                        power = 100;
                    }
                    float angle = angleDegrees * MathUtil.getPi() / 180.0F;
                    float cos = MathUtil.cos(angle);
                    float sin = MathUtil.sin(angle);
                    float pushX = cos * pushSpeed;
                    float pushY = sin * pushSpeed;
                    Vec2 position = GameController.race.player.getPosition();
                    GameController.race.player.applyImpulse(new Vec2(-pushX * power / 100.0F, power * -pushY / 100.0F),
                            position);
                }
                break;
            case 14:
                // The same push, but the direction runs from this sprite to the player, turned
                // back by quarterTurn and converted to radians with pi / halfTurn; power is
                // params[6].
                if (event == 2 && this.target != null && ((SceneObject) this.target).body.contacts != null) {
                    short power = params[6];
                    if (power == 0) {
                        power = 100;
                    }
                    Vec2 position = GameController.race.player.getPosition();
                    GameController.toMapCoords(position);
                    float angle = (GameController.angleOf(GameController.mapX - worldX, GameController.mapY - this.worldY) - GameController.quarterTurn)
                            * MathUtil.getPi() / GameController.halfTurn;
                    float cos = MathUtil.cos(angle);
                    float sin = MathUtil.sin(angle);
                    float pushX = cos * pushSpeed;
                    float pushY = sin * pushSpeed;
                    GameController.race.player.applyImpulse(new Vec2(-pushX * power / 100.0F, power * -pushY / 100.0F),
                            position);
                }
                break;
            case 18:
                if (event == 0) {
                    this.stageId = params[9];
                    this.actionId = params[10];
                    hasStage = true;
                    GameController.requestResource(1, this.stageId);
                }
                if (event == 3) {
                    int stageId = this.stageId;
                    int actionId = this.actionId;
                    // The value from extraFlagAt, which advanceFrame also uses as the frame limit,
                    // wraps animTime here.
                    int frames = GameController.animations[stageId].extraFlagAt(actionId);
                    if (this.target != null) {
                        GameController.toScreen(((SceneObject) this.target).body.getPosition());
                        short offsetX = params[11];
                        // Screen y grows downward, so the y offset is subtracted.
                        short offsetY = params[12];
                        GameController.animations[stageId].paintFrame(GameController.graphics, actionId, GameController.animTime % frames,
                                offsetX + GameController.screenX, GameController.screenY - offsetY, 0);
                    }
                }
                break;
            case 20:
                if (event == 0) {
                    this.stageId = params[9];
                    this.actionId = params[10];
                    hasStage = true;
                    GameController.requestResource(1, this.stageId);
                    initCounters(1, 0);
                }
                if (event == 2) {
                    // The state machine runs before the animation advances, so state changes see
                    // the animEnded of the previous tick.
                    handleEvent(actionState, 2);
                    advanceFrame();
                }
                if (event == 3) {
                    // params[12] is passed negated here, unlike types 22 and 23.
                    drawSpriteOffset(params[11], -params[12]);
                }
                // Restart: back to state 18, and a broken sprite without a target is shown and
                // placed again.
                if (event == 6) {
                    setState(18);
                    // Back after a restart: broken, it was hidden and its body destroyed (GameController.detachSprite).
                    if (this.target == null) {
                        visible = true;
                        active = true;
                        this.done = false;
                        GameController.placeLevelBody(this);
                    }
                }
                break;
            case 21:
                cache: {
                    if (event == 0) {
                        this.stageId = params[9];
                        this.actionId = params[10];
                        hasStage = true;
                        GameController.requestResource(1, this.stageId);
                        int stageId = this.stageId;
                        // Registers the stage once; cachedStages has room for 10 entries.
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
                    GameController.toScreen(body.getPosition());
                    int screenX = GameController.screenX;
                    int screenY = GameController.screenY;
                    // Culling radius: the larger half-size times 1414 / 1000, about the square
                    // root of 2, so the box still fits when turned; sizes 200 and 100 give 141.
                    // Sprites further than that outside the 800 by 480 screen are not drawn.
                    int reach = Math.max(params[5] / 2, params[6] / 2) * 1414 / 1000;
                    if (screenX + reach < 0 || screenX - reach > 800 || screenY + reach < 0 || screenY - reach > 480) {
                        break;
                    }
                    // (degrees << 13) / 360 maps 360 degrees to 8192 units, so params[7] of 90
                    // adds 2048.
                    int direction = Util.angleToFixed(body.getAngle()) + (params[7] << 13) / 360;
                    int cos = GameController.fixedSin(GameController.quarterTurn - direction);
                    int sin = GameController.fixedSin(direction);
                    // Parts 0, 1 and 2 of the action are the start, middle and end; the width of
                    // part 0 is the step size.
                    drawLinkedSegments(this.stageId, GameController.animations[this.stageId].partId(this.actionId, 0),
                            GameController.animations[this.stageId].partId(this.actionId, 1),
                            GameController.animations[this.stageId].partId(this.actionId, 2), screenX, screenY, params[5],
                            GameController.animations[this.stageId].partWidth(
                                    GameController.animations[this.stageId].partId(this.actionId, 0)), cos, sin);
                }
                if (event == 10) {
                    Body body = ((SceneObject) this.target).body;
                    if (body != null) {
                        // Event 10 spawns a type 93 copy of the strip that lasts 20 ticks:
                        // counters[0] counts ticks and scales the wobble, counters[1] to [4] hold
                        // length, part width, cos and sin, and counters[5] to [31] hold random
                        // offsets of 8 to 16 read by frameOffsetY.
                        SpriteManager flash = obtainFromPool(93);
                        if (flash != null) {
                            flash.layer = layer;
                            flash.hasStage = true;
                            flash.stageId = this.stageId;
                            flash.actionId = this.actionId;
                            flash.initCounters(32, 0);
                            flash.counters[0] = 0;
                            flash.counters[1] = params[5];
                            flash.counters[2] = GameController.animations[this.stageId].partWidth(
                                    GameController.animations[this.stageId].partId(this.actionId, 0));
                            int direction = Util.angleToFixed(body.getAngle()) + (params[7] << 13) / 360;
                            flash.counters[3] = GameController.fixedSin(GameController.quarterTurn - direction);
                            flash.counters[4] = GameController.fixedSin(direction);
                            GameController.toMapCoords(body.getPosition());
                            flash.worldX = GameController.mapX;
                            flash.worldY = GameController.mapY;
                            // Slots 5 and 6 must differ, so the two halves of the first pair never
                            // match.
                            flash.counters[5] = GameController.randomRange(8, 16);
                            do {
                                flash.counters[6] = GameController.randomRange(8, 16);
                            } while (flash.counters[6] == flash.counters[5]);
                            // Each jitter value differs from the one two slots before it
                            int slot = 7;
                            while (slot < 32) {
                                flash.counters[slot] = GameController.randomRange(8, 16);
                                if (flash.counters[slot] != flash.counters[slot - 2]) {
                                    slot++;
                                }
                            }
                        }
                    }
                }
                // The parent's children sit right after it in levelSprites, from parent id + 1 for
                // params[1] entries; every child but this one gets event 9, is detached and is
                // removed.
                if (event == 6 && parentIndex >= 0) {
                    SpriteManager parent = GameController.levelSprites[parentIndex];
                    short childCount = parent.params[1];
                    int parentId = parent.id;
                    for (int i = 0; i < childCount; i++) {
                        SpriteManager child = GameController.levelSprites[parentId + 1 + i];
                        if (!child.equals(this)) {
                            child.update(9);
                            GameController.detachSprite(child);
                            GameController.removeFromArray(GameController.levelSprites, child);
                        }
                    }
                }
                break;
            case 22:
                if (event == 0) {
                    // Starts in the 11 to 13 cycle.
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
                    // Starts in the 14 to 17 cycle at state 16.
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
                    int frames = GameController.animations[stage].extraFlagAt(action);
                    short offsetX = params[6];
                    short offsetY = params[7];
                    if (this.target != null) {
                        Body body = (Body) this.target;
                        float angle = body.getAngle();
                        // With selection on, the frame keeps turning with the frame count.
                        if (RaceController.selectionOn) {
                            angle -= MathUtil.identity(1.0F) * GameController.frameCount;
                        }
                        // Rounds frames times angle / 2π to the nearest frame, then adds frames
                        // until it is not negative. With 8 frames, π/2 gives 2, and -π/2 gives -2
                        // and then 6.
                        float scaled = frames * angle;
                        MathUtil.getPi();
                        float turns = scaled / 6.2831855F;
                        int frame;
                        for (frame = MathUtil.toInt(turns > 0.0F ? (int) (turns + MathUtil.identity(0.5F))
                                : (int) (turns - MathUtil.identity(0.5F))); frame < 0; frame += frames) {}
                        int wrappedFrame = frame % frames;
                        float cos = MathUtil.cos(angle);
                        float sin = MathUtil.sin(angle);
                        // The offset is turned by the body's angle before it is added to the
                        // screen position.
                        int rotatedX = MathUtil.toInt(offsetX * cos - offsetY * sin);
                        int rotatedY = MathUtil.toInt(sin * offsetX + cos * offsetY);
                        int shiftedY = jitter ? (GameController.frameCount % 4 < 2 ? -1 : 0) + rotatedY : rotatedY;
                        GameController.toScreen(body.getPosition());
                        int drawX = GameController.screenX + rotatedX;
                        int drawY = GameController.screenY - shiftedY;
                        // Forces remap 0, dropping back to none when the stage has no such table.
                        remapIndex = 0;
                        if (remapIndex >= 0 && (GameController.animations[stage].remapTables == null
                                || GameController.animations[stage].remapTables[remapIndex] == null)) {
                            remapIndex = -1;
                        }
                        if (remapIndex >= 0) {
                            GameController.animations[stage].setActiveRemap(remapIndex);
                        } else {
                            GameController.animations[stage].setActiveRemap(-1);
                        }
                        GameController.animations[stage].paintFrame(GameController.graphics, action, wrappedFrame, drawX, drawY, 0);
                    }
                }
                break;
            case 35:
                if (event == 0) {
                    initCounters(1, 0);
                    // Rests in state 9; event 4 moves to 10 and event 6 returns to 9.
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
                if (event == 8 && isSelectedTarget(GameController.race.player)) {
                    GameController.selectTarget();
                }
                break;
            case 40:
                // The bonus is taken only during game state 27, while none is collected and the
                // player is selected.
                if (event == 8 && visible && GameController.gameState == 27 && !GameController.bonusCollected
                        && isSelectedTarget(GameController.race.player)) {
                    visible = false;
                    GameController.collectBonus();
                }
                break;
            case 41:
                if (event == 8 && visible && isSelectedTarget(GameController.race.player)) {
                    visible = false;
                    if (GameController.gameState == 27) {
                        GameController.setGameState(41);
                    }
                }
                break;
            case 42:
                if (event == 2) {
                    // Sets hoveredSprite when the params[2] by params[3] box around the sprite
                    // overlaps the view.
                    GameController.getScreenBounds(viewBounds);
                    int halfWidth = params[2] >> 1;
                    int halfHeight = params[3] >> 1;
                    hitBox[0] = worldX - halfWidth;
                    hitBox[1] = this.worldY - halfHeight;
                    hitBox[2] = halfWidth + worldX;
                    hitBox[3] = halfHeight + this.worldY;
                    if (Util.overlaps(hitBox, viewBounds)) {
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
                    advanceFrame();
                }
                if (event == 3) {
                    // The selected sprite picks its action from game state: state 31 sub-states 0
                    // and 1 give 4 and 5, state 37 gives 3, state 39 gives 3 once the hint is
                    // shown, and anything else gives 6. setAction runs only on a change, so the
                    // animation is not restarted every frame.
                    if (this.id == selectedId) {
                        int action = -1;
                        switch (GameController.gameState) {
                            case 31:
                                if (GameController.subState == 0) {
                                    action = 4;
                                    break;
                                }
                                if (GameController.subState == 1) {
                                    action = 5;
                                }
                                break;
                            case 37:
                                action = 3;
                                break;
                            case 39:
                                if (GameController.hintShown) {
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
                // Outside state 4 the sprite is only marked done. In state 4 the player activates
                // it: state 5, activatedId set, player stopped, string 2097 shown and sound 8
                // played.
                if (event == 8 && GameController.gameState != 28) {
                    if (actionState != 4) {
                        this.done = true;
                        break;
                    }
                    if (GameController.selection.body == GameController.race.player) {
                        setState(5);
                        activatedId = this.id;
                        GameController.stopPlayer();
                        GameController.showMessage(GameController.getString(2097));
                        GameController.playSound(8);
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
                    advanceFrame();
                    // counters[0] is the launch cooldown, counted down each tick.
                    if (counters[0] > 0) {
                        counters[0]--;
                    }
                }
                if (event == 3) {
                    int middlePart = 1;
                    int fillPart = 3;
                    int rightPart;
                    int leftPart;
                    // State 8 draws parts 4 to 7 instead of 0 to 3.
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
                    int screenX = worldX - GameController.viewX;
                    int screenY = 480 - (this.worldY - GameController.viewY);
                    // Width params[1] minus the two caps is filled with middle parts, clipped to
                    // that inner width.
                    int innerWidth = width - leftWidth - rightWidth;
                    int halfInner = innerWidth >> 1;
                    GameController.setClip(GameController.graphics, screenX - halfInner, 0, innerWidth, 480);
                    // tiles is halfInner / middleWidth rounded up; the loop draws 2 times tiles -
                    // 1 middle parts centred on the sprite and fill parts on all but the outermost
                    // two. Width 300, caps of 40 and middle 50 give inner 220, tiles 3, middles
                    // from -100 to 100 and fills at -50, 0 and 50.
                    int tiles = (halfInner + middleWidth - 1) / middleWidth << 1 >> 1;
                    for (int i = -(tiles - 1); i < tiles; i++) {
                        GameController.drawAnimFrame(this.stageId, middlePart, lastFrameTime, i * middleWidth + screenX,
                                screenY, 0);
                        if (i != -(tiles - 1) && i != tiles - 1) {
                            GameController.drawAnimFrame(this.stageId, fillPart, lastFrameTime, screenX + i * middleWidth,
                                    screenY, 0);
                        }
                    }
                    // The clip goes back to the full 800 by 480 screen before the caps are drawn.
                    GameController.setClip(GameController.graphics, 0, 0, 800, 480);
                    GameController.drawAnimFrame(this.stageId, leftPart, lastFrameTime, screenX - halfInner + middleWidth,
                            screenY, 0);
                    GameController.drawAnimFrame(this.stageId, rightPart, lastFrameTime, screenX + halfInner - middleWidth,
                            screenY, 0);
                }
                if (event == 6) {
                    counters[0] = 0;
                    setState(7);
                }
                if (event == 8) {
                    if (GameController.selection != null) {
                        Body body = GameController.selection.body;
                        if (body != null && (body.equals(GameController.race.nearA) || body.equals(GameController.race.nearB))
                                && GameController.selectTarget()) {
                            GameController.vibrate(5, 10);
                        }
                    }
                    // Once the cooldown is spent, every race body is pushed at launchSpeed times
                    // params[8] percent in direction params[7] degrees, so power 50 gives half of
                    // launchSpeed; then a 20-tick cooldown starts and the state moves to 8.
                    if (counters[0] <= 0) {
                        short angleDegrees = params[7];
                        short power = params[8];
                        GameController.race.player.getPosition();
                        float angle = angleDegrees * MathUtil.getPi() / 180.0F;
                        float velocityX = SpriteManager.launchSpeed * MathUtil.cos(angle) * power / 100.0F;
                        float speed = SpriteManager.launchSpeed;
                        float velocityY = MathUtil.sin(angle) * speed * power / 100.0F;
                        GameController.race.player.wakeUp();
                        Vec2 velocity = new Vec2(velocityX, velocityY);
                        GameController.race.pushAll(velocity);
                        counters[0] = 20;
                        setState(8);
                        if (GameController.race.selectedIndex != -1) {
                            GameController.selectTarget();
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
                // Cooldown of the pickup, counted down each tick.
                if (event == 2 && counters[0] > 0) {
                    counters[0]--;
                }
                if (event == 3) {
                    drawSpriteOffset(params[5], params[6]);
                }
                if (event == 6) {
                    counters[0] = 0;
                    visible = true;
                    active = true;
                    this.done = false;
                }
                // Taken during state 27 with no cooldown: hidden, 30 boost added and a one-shot
                // effect with action 1 spawned; event 6 shows it again.
                if (event == 8 && GameController.gameState == 27 && counters[0] <= 0) {
                    GameController.race.player.getPosition();
                    counters[0] = 20;
                    visible = false;
                    active = false;
                    this.done = true;
                    RaceController.addBoost(30);
                    createSprite(worldX, this.worldY, layer, this.stageId, 1);
                }
                break;
            case 48:
                if (event == 0) {
                    setStage(params[3], params[4]);
                }
                if (event == 9) {
                    // Restore after a normal activation: a pickup taken before the current
                    // activatedId, with counters[0] at least 0 and different, stays taken.
                    if (!GameController.restarting && counters[0] != activatedId) {
                        if (counters[0] >= 0) {
                            this.done = true;
                            active = false;
                        }
                    } else {
                        // One taken since the restored checkpoint comes back and leaves the count.
                        if (counters != null && counters[0] >= 0) {
                            if (this.actionId == 0) {
                                GameController.pickupCount--;
                            }
                            if (this.actionId == 3) {
                                GameController.specialPickupCount--;
                            }
                        }
                        this.done = false;
                        active = true;
                        initCounters(1, -1);
                    }
                }
                if (event == 3) {
                    drawAndHold();
                }
                // Taken while not done, in state 27, by any target body: effect with the next
                // action, counters[0] records activatedId, and actions 0 and 3 count toward
                // pickupCount and specialPickupCount.
                if (event == 8 && !this.done && GameController.gameState == 27 && isTargetType(GameController.selection.body)) {
                    createSprite(worldX, this.worldY, layer, this.stageId, this.actionId + 1);
                    this.done = true;
                    active = false;
                    counters[0] = activatedId;
                    if (this.actionId == 0) {
                        GameController.pickupCount++;
                    }
                    // Reaching levelTargets[9] special pickups unlocks achievement 2 and sets this
                    // level's bit in completedLevels. Levels 2 to 26 are then checked: the first
                    // one not complete saves progress and returns, skipping sound 25; when all are
                    // complete, achievement 3 unlocks.
                    if (this.actionId == 3 && ++GameController.specialPickupCount == GameController.levelTargets[9]) {
                        GameController.unlockAchievement(2);
                        if ((GameController.completedLevels & 1L << GameController.levelIndex) == 0L) {
                            GameController.completedLevels |= 1L << GameController.levelIndex;
                            for (int level = 2; level < 27; level++) {
                                if ((GameController.completedLevels & 1L << level) == 0L) {
                                    GameController.saveProgress(true);
                                    return;
                                }
                            }
                            GameController.unlockAchievement(3);
                        }
                    }
                    GameController.playSound(25);
                }
                break;
            case 49:
                if (event == 0) {
                    setStage(params[3], params[4]);
                }
                if (event == 4) {
                    // Event 4 marks the sprite once.
                    if (this.done) {
                        break;
                    }
                    markDone();
                    GameController.playSound(9);
                }
                if (event == 9) {
                    // Restart: counters[0] is reset when restarting or when the mark came after
                    // the current activation; the chain list is emptied and this sprite unlinked.
                    if (GameController.restarting || counters[0] == activatedId) {
                        initCounters(1, -1);
                    }
                    this.done = false;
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
                        // Not yet marked: any chained sprite within half size plus 20 on both axes
                        // marks this one.
                        for (SpriteManager other = listHead.nextInChain; other != null; other = other.nextInChain) {
                            if (Math.abs(worldX - other.worldX) < halfWidth + 20
                                    && Math.abs(this.worldY - other.worldY) < halfHeight + 20) {
                                markDone();
                                GameController.playSound(9);
                                return;
                            }
                        }
                    } else {
                        // Marked: on the third tick after a change the sprite joins the chain
                        // tail, and one tick later it leaves and the count restarts. A marked
                        // sprite is thus in the chain for one tick in four, and unmarked
                        // neighbours within range get marked while it is.
                        stepCounter++;
                        if (prevInChain != null) {
                            if (stepCounter > 2) {
                                // Unlinking the tail moves listTail back; an inner sprite joins
                                // its two neighbours.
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
                // A target body touching an unmarked visible sprite pushes every race body with
                // length 50 along the vector subtractInto builds from the two positions, marks
                // this sprite, and when selectTarget returns true spawns effects on both near
                // bodies.
                if (event == 8 && visible && !this.done) {
                    Body body = GameController.selection.body;
                    if (isTargetType(body)) {
                        Vec2 bodyPosition = body.getPosition();
                        Vec2 direction = ((SceneObject) this.target).body.getPosition();
                        bodyPosition.subtractInto(direction, direction);
                        direction.setLength(MathUtil.identity(50.0F));
                        GameController.race.pushAll(direction);
                        markDone();
                        if (GameController.selectTarget()) {
                            spawnSelectionFor(GameController.race.nearA);
                            spawnSelectionFor(GameController.race.nearB);
                            GameController.playSound(9);
                        }
                    }
                }
                break;
            case 50:
                if (event == 8 && GameController.gameState != 28 && visible && isTargetType(GameController.selection.body)) {
                    short scriptOwner = params[3];
                    this.done = true;
                    consumed = true;
                    // A script owner of 0 or outside levelSprites is ignored; otherwise the
                    // owner's params become the active script for game state 39.
                    if (scriptOwner > 0 && scriptOwner < GameController.levelSprites.length) {
                        GameController.activeScript = GameController.levelSprites[scriptOwner].params;
                        GameController.setGameState(39);
                    }
                }
                break;
            case 52:
                if (event == 8 && !GameController.isPaused() && visible && isTargetType(GameController.selection.body)) {
                    // Runs params[3] commands from its own params starting at index 4, then is
                    // used up.
                    short commandCount = params[3];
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
                    // Rivals always count; each near body counts and spawns its effect only once
                    // until event 9 clears the flags.
                    int anyHit = 0;
                    if (isSelectedTarget(GameController.race.rival1)) {
                        anyHit = 1;
                    }
                    if (isSelectedTarget(GameController.race.rival2)) {
                        anyHit = 1;
                    }
                    if (counters[1] == 0 && isSelectedTarget(GameController.race.nearB)) {
                        counters[1] = 1;
                        anyHit = 1;
                        spawnSelectionFor(GameController.race.nearB);
                    }
                    if (counters[0] == 0 && isSelectedTarget(GameController.race.nearA)) {
                        counters[0] = 1;
                        anyHit = 1;
                        spawnSelectionFor(GameController.race.nearA);
                    }
                    if (anyHit != 0) {
                        GameController.selectTarget();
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
                // With params[13] set to 1, a target body of type 0 that comes into view sends
                // this sprite event 4, which queues it for releaseActive.
                if (event == 2 && params[13] == 1) {
                    if (this.target == null || ((SceneObject) this.target).body.bodyType != 0) {
                        break;
                    }
                    GameController.getScreenBounds(viewBounds);
                    clipBox[0] = (short) (worldX - params[5] / 2);
                    clipBox[2] = (short) (worldX + params[5] / 2);
                    clipBox[1] = (short) (this.worldY - params[6] / 2);
                    clipBox[3] = (short) (this.worldY + params[6] / 2);
                    if (Util.overlaps(viewBounds, clipBox)) {
                        handleStageEvent(type, 4);
                    }
                }
                if (event == 3) {
                    if (this.target == null) {
                        break;
                    }
                    GameController.toScreen(((SceneObject) this.target).getBody().getPosition());
                    int drawX = GameController.screenX + params[11];
                    int drawY = GameController.screenY - params[12];
                    // Body type 0 draws action + 1 animated; any other type draws the still first
                    // frame of the action.
                    if (((SceneObject) this.target).body.bodyType == 0) {
                        GameController.drawAnimFrame(this.stageId, this.actionId + 1, GameController.animTime, drawX, drawY, 0);
                    } else {
                        GameController.drawAnimFrame(this.stageId, this.actionId, 0L, drawX, drawY, 0);
                    }
                }
                if (event == 4) {
                    releaseQueue.addElement(this.target);
                    counters[0] = 1;
                }
                // Event 7 after a release marks the sprite done.
                if (event == 7 && counters[0] == 1) {
                    this.done = true;
                    counters[0] = 0;
                }
                // Destroyed: hidden and used up, with a one-shot effect of action + 2 on layer 6
                // at the body's position.
                if (event == 8) {
                    visible = false;
                    active = false;
                    this.done = true;
                    consumed = true;
                    GameController.toMapCoords(((SceneObject) this.target).getBody().getPosition());
                    createSprite(GameController.mapX, GameController.mapY, 6, this.stageId, this.actionId + 2);
                    GameController.playSound(24);
                    if (GameController.gameState == 27 && (GameController.selection.body == GameController.race.nearA
                            || GameController.selection.body == GameController.race.nearB)) {
                        GameController.selectTarget();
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
                // Non-looping copies hide at their animation end; event 4 acts only while looping
                // and switches to the one-shot action params[1] + 1.
                if (event == 2 && !looping && animEnded) {
                    visible = false;
                    active = false;
                }
                if (event == 3) {
                    drawAndHold();
                }
                if (event == 4 && looping) {
                    GameController.playSound(24);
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
                    // counters[1] is the wait of state 2: params[7] times 20 ticks.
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
                    // The wait of state 0 is params[8] times 20 ticks minus the lengths of the two
                    // transition actions. idleTicks is preset so the first transition comes after
                    // params[9] times 20 ticks; params[9] of 2 gives 40.
                    counters[0] = params[8] * 20;
                    counters[0] -= GameController.animLength(this.stageId, params[4] - 1);
                    counters[0] -= GameController.animLength(this.stageId, params[4] + 1);
                    idleTicks = counters[0] - params[9] * 20;
                }
                if (event == 8) {
                    handleEvent(actionState, 8);
                }
                break;
            case 61:
                if (event == 8) {
                    GameController.finishReached = true;
                    this.done = true;
                }
                if (event == 9) {
                    this.done = false;
                }
                break;
            case 78:
                if (event == 3 && (39 == GameController.gameState || 37 == GameController.gameState)) {
                    // In game states 37 and 39 the race bodies move to this sprite, 8 lower in y;
                    // an active sprite also sets selectionActive from params[4].
                    GameController.race.shiftAll(worldX, this.worldY - 8);
                    if (active) {
                        selectionActive = params[4] == 1;
                        GameController.race.updateSprites();
                    }
                }
                break;
            case 79:
                if (event == 0) {
                    GameController.requestResource(8, params[0]);
                    GameController.requestResource(17, params[1]);
                    // Becomes the anchor: layers 5 and 4 drop to 3 and 2, and anchorLayer records
                    // the result.
                    anchorX = worldX;
                    anchorY = this.worldY;
                    if (layer == 5) {
                        layer = 3;
                    } else if (layer == 4) {
                        layer = 2;
                    }
                    anchorLayer = layer;
                }
                if (event == 1) {
                    TileLayerSoundManager.resetLayer(counters[4]);
                }
                // Draws only with both resources set; the first draw builds the layer.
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
                    GameController.requestResource(1, this.stageId);
                    // With an anchor, the listed stages and actions on the two layers just above
                    // the anchor band move to 2 and 3. The band is 3 wide for anchorLayer 1 and 2
                    // otherwise, so anchorLayer 2 moves layer 4 to 2 and layer 5 to 3.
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
                    // The palette is taken from params[4] on every draw.
                    palette = params[4];
                    drawAndHold();
                    if (this.stageId == 35 && this.actionId == 2) {
                        GameController.playSound(23);
                    }
                }
                if (event == 4) {
                    active = false;
                    // Stage 11 sprites leave a type 94 burst holding copies of the stage's part
                    // positions, which it spreads out over 10 ticks.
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
                            burst.savedSpriteX = Util.duplicate(GameController.animations[burst.stageId].partX);
                            burst.savedSpriteY = Util.duplicate(GameController.animations[burst.stageId].partY);
                        }
                    }
                }
                break;
            case 82:
                if (event == 0) {
                    // Same definition choice as loadFrameData makes for layer 0.
                    int defIndex = GameController.worldIndex + 33;
                    if (GameController.levelIndex == 1) {
                        defIndex = 43;
                    } else if (GameController.levelIndex == 2) {
                        defIndex = 33;
                    } else if (GameController.levelIndex >= 3 && GameController.levelIndex <= 6) {
                        defIndex = GameController.levelIndex + 39 - 3;
                    }
                    // The first type 82 setup requests the normal resources and sets
                    // altLayerRequested; setups while it is set request definition 38 and tile
                    // sprite 10.
                    if (altLayerRequested) {
                        GameController.requestResource(8, 38);
                    } else {
                        GameController.requestResource(8, defIndex);
                    }
                    int spriteIndex = GameController.worldIndex + 5;
                    if (altLayerRequested) {
                        GameController.requestResource(17, 10);
                    } else {
                        GameController.requestResource(17, spriteIndex);
                    }
                    altLayerRequested = true;
                }
                if (event == 1) {
                    TileLayerSoundManager.resetLayer(counters[4]);
                    altLayerRequested = false;
                    altLayerActive = false;
                }
                if (event == 3 && params[0] >= 0 && params[1] >= 0) {
                    // altLayerActive is set after this sprite's own first build, so this build
                    // still uses the normal choice and later layer-0 builds use the alternate one.
                    if (counters == null) {
                        loadFrameData();
                        altLayerActive = true;
                    }
                    updateScreenPosition();
                }
                break;
            case 91:
                if (event == 2) {
                    advanceFrame();
                }
                // A non-looping effect hides at its last frame.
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
                    advanceFrame();
                    // Follow-up for capSpawn: once it reaches frame 4, capTrigger moves to 2 and
                    // looping effects with actions 6, 5 and 4 start on the player and both rivals.
                    if (this.stageId == 20 && this.actionId == 3 && capSpawn == this && capTrigger == 1
                            && frameTime >= 4) {
                        capSpawn = null;
                        capTrigger = 2;
                        spawnAtWithFlags(false, GameController.race.player, 6, 20, 6, true, 0, 0);
                        spawnAtWithFlags(false, GameController.race.rival1, 6, 20, 5, true, 0, 0);
                        spawnAtWithFlags(false, GameController.race.rival2, 6, 20, 4, true, 0, 0);
                    }
                    if (!looping && animEnded) {
                        visible = false;
                        active = false;
                    } else {
                        // While alive the effect follows its body: a plain offset, or a distance
                        // and angle turned with the body as in spawnAtWithFlags.
                        Body body = (Body) this.target;
                        GameController.toMapCoords(body.getPosition());
                        worldX = GameController.mapX;
                        this.worldY = GameController.mapY;
                        if (counters[0] != 1) {
                            worldX += counters[1];
                            this.worldY += counters[2];
                        } else {
                            int distance = counters[1];
                            if (distance != 0) {
                                int angleOffset = counters[2];
                                int direction = Util.angleToFixed(body.getAngle()) + angleOffset;
                                worldX += GameController.fixedSin(direction) * distance + 4096 >> 13;
                                int y = this.worldY;
                                this.worldY = (GameController.fixedSin(GameController.quarterTurn - direction) * distance + 4096 >> 13) + y;
                            }
                        }
                    }
                }
                if (event == 3) {
                    drawAndHold();
                }
                break;
            case 93:
                // The type 93 flash lasts 20 ticks; counters[0] also scales its wobble through
                // frameOffsetX and frameOffsetY.
                if (event == 2 && ++counters[0] >= 20) {
                    visible = false;
                    active = false;
                }
                if (event == 3) {
                    int screenX = worldX - GameController.viewX;
                    int screenY = 480 - (this.worldY - GameController.viewY);
                    drawLinkedSegments(this.stageId, GameController.animations[this.stageId].partId(this.actionId, 0),
                            GameController.animations[this.stageId].partId(this.actionId, 1),
                            GameController.animations[this.stageId].partId(this.actionId, 2), screenX, screenY, counters[1],
                            counters[2], counters[3], counters[4]);
                }
                break;
            case 94:
                if (event == 2) {
                    // After 10 ticks the burst hides and drops its copies.
                    if (++counters[0] >= 10) {
                        visible = false;
                        active = false;
                        this.savedSpriteX = null;
                        this.savedSpriteY = null;
                    } else {
                        // Spread the parts away from the first part's centre
                        int progress = counters[0];
                        SpriteFont font = GameController.animations[this.stageId];
                        int part = font.partId(this.actionId, 0);
                        int left = font.partLeft(part);
                        int pivotX = font.partWidth(part) / 2 + left;
                        short[] baseXs = font.partX;
                        for (int i = 0; i < this.savedSpriteX.length; i++) {
                            // Moves each part away from the pivot by progress / 5 of its distance:
                            // base 30, pivot 10 and progress 5 give 50.
                            this.savedSpriteX[i] = (short) ((baseXs[i] - pivotX) * progress / 5 + baseXs[i]);
                        }
                        int top = font.partTop(part);
                        int pivotY = font.partHeight(part) / 2 + top;
                        short[] baseYs = font.partY;
                        for (int i = 0; i < this.savedSpriteY.length; i++) {
                            this.savedSpriteY[i] = (short) ((baseYs[i] - pivotY) * progress / 5 + baseYs[i]);
                        }
                    }
                }
                if (event == 3) {
                    SpriteFont font = GameController.animations[this.stageId];
                    short[] originalXs = font.partX;
                    short[] originalYs = font.partY;
                    // Swaps the moved positions into the shared stage for this draw only and puts
                    // the stage's arrays back afterwards, so other sprites of the stage draw
                    // normally.
                    font.partX = this.savedSpriteX;
                    font.partY = this.savedSpriteY;
                    drawAndHold();
                    font.partX = originalXs;
                    font.partY = originalYs;
                }
                break;
            default:
                break;
        }
    }

    private static BitmapImage lookupRegion(int stageId, int part) {
        // Uses the same key layout as drawAll; returns null when that part was never built.
        Integer key = new Integer(stageId << 8 | part);
        return (BitmapImage) imageCache.get(key);
    }

    private void setAction(int id) {
        // Like changeAction, but leaves the animation looping.
        changeAction(id);
        looping = true;
    }

    private void changeAction(int id) {
        // Repeating the current action keeps its timing and looping flag; a new action restarts at
        // frame 0 and does not loop.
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
        // Only type 93 wobbles. Index 5 is the centre, and later indices alternate sides with
        // growing spread: index 6 gives -3, 7 gives +3, 8 gives -6 and 9 gives +6, each times
        // counters[0].
        if (type == 93) {
            int slot = index - 5;
            if (slot > 0) {
                int amplitude = counters[0];
                slot++;
                offset = slot % 2 == 0 ? amplitude * (-slot / 2) * 3 : amplitude * (slot / 2) * 3;
            }
        }
        return offset;
    }

    private int frameOffsetY(int index) {
        // The type 93 y offset is the tick count times the random value stored for that index, so
        // it grows every tick; the index must stay below 32.
        return type == 93 ? counters[0] * counters[index] : 0;
    }

    /** Builds images of every part of a cached stage. */
    static void drawAll(int stageId) {
        // Builds images only for stages registered by type 21: each part from 0 to frameCount() -
        // 1 becomes an image in the stage's current palette, replacing any earlier image under the
        // same key.
        for (int i = 0; i < cachedStageCount; i++) {
            if (cachedStages[i] == stageId) {
                SpriteFont font = GameController.animations[stageId];
                int count = font.frameCount();
                for (int part = 0; part < count; part++) {
                    Integer key = new Integer(stageId << 8 | part);
                    BitmapImage image = BitmapImage.fromPixels(font.getPixels(part, font.currentPalette, null),
                            font.partWidth(part), font.partHeight(part), true);
                    imageCache.put(key, image);
                }
            }
        }
    }

    private static SpriteManager obtainFromPool(int type) {
        SpriteManager sprite = null;
        // Null when the pool is absent or all 64 are in use. The reused sprite first receives
        // event 0 under its previous type, then its type-specific fields are cleared before the
        // new type, visible and active are set; layer, position and palette keep their old values.
        if (spritePool != null && poolUsed != 64) {
            sprite = spritePool[poolUsed++];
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
            // Draws at the sprite's own screen position when it has a stage and alpha is not 0.
            drawSprite(worldX - GameController.viewX, 480 - (worldY - GameController.viewY));
        }
    }

    public final short[] computeBounds(short[] bounds) {
        // A cached box wins and the caller's array is left untouched, so callers must not change
        // the returned cache.
        if (boundsCache != null) {
            bounds = boundsCache;
        } else {
            if (target == null) {
                // Chain 19 without a target: a square of the larger of params[5] and params[6].
                // With params[8] set to 1 the half-size is at least 1600, so radius 500 gives
                // 1600.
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
                // With a target, a square of 2400 around its body position; a target without a
                // body gets the default screen-sized box.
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
                body.copyPosition(scratchVec);
                GameController.toMapCoords(scratchVec);
                bounds[0] = (short) (GameController.mapX - 2400);
                bounds[2] = (short) (GameController.mapX + 2400);
                bounds[1] = (short) (GameController.mapY - 2400);
                bounds[3] = (short) (GameController.mapY + 2400);
                return bounds;
            }
            // Default: 400 by 240 either side of the centre, the size of an 800 by 480 screen.
            bounds[0] = (short) (centerX - 400);
            bounds[2] = (short) (centerX + 400);
            bounds[1] = (short) (centerY - 240);
            bounds[3] = (short) (centerY + 240);
        }
        return bounds;
    }

    public final void setActionAndStage(int stageId, int actionId) {
        // Unlike changeAction, it keeps the looping flag.
        if (actionId != this.actionId || this.stageId != stageId) {
            this.stageId = stageId;
            this.actionId = actionId;
            frameTime = 0;
            elapsedTime = 0;
            lastFrameTime = 0;
            animEnded = false;
        }
    }

    /**
     * Sets bit 8 of a Body target's flags; other targets are left alone.
     */
    public final void markFlag() {
        if (target != null && target instanceof Body) {
            ((Body) target).flags |= 8;
        }
    }

    public final void setState(int id) {
        if (this.actionState != id) {
            // The old state gets its exit event first, then the new state its entry event.
            // idleTicks is cleared only after entry, so entry code still sees the old count.
            if (this.actionState >= 0) {
                handleEvent(this.actionState, 1);
            }
            this.actionState = id;
            handleEvent(this.actionState, 0);
            idleTicks = 0;
        }
    }

    /** Sends an event to this sprite; draw events (3) are skipped only for inactive sprites. */
    public final void update(int event) {
        // Ticks count toward idleTicks after the handler runs, so a state entered during this tick
        // starts at 1.
        if (event != 3 || active) {
            handleStageEvent(type, event);
            if (event == 2) {
                idleTicks++;
            }
        }
    }

    public final void buildBounds() {
        // A type can sit in several of these chains; each matching block replaces boundsCache, so
        // the last one wins. Chain 9 takes the params[5] by params[6] box turned by params[7]
        // degrees, or a fixed half-size of 1600 by 720 when params[8] is 1; 100 by 40 at 90
        // degrees gives 20 either way in x and 50 in y.
        if (isInChain(type, 9)) {
            boundsCache = new short[4];
            if (params[8] == 1) {
                boundsCache[0] = (short) (centerX - 1600);
                boundsCache[2] = (short) (centerX + 1600);
                boundsCache[1] = (short) (centerY - 720);
                boundsCache[3] = (short) (centerY + 720);
                return;
            }
            short width = params[5];
            short height = params[6];
            float angle = params[7] * MathUtil.getPi() / 180.0F;
            float cos = MathUtil.cos(angle);
            float sin = MathUtil.sin(angle);
            boundsCache[0] = 32767;
            boundsCache[2] = -32768;
            boundsCache[1] = 32767;
            boundsCache[3] = -32768;
            int[] corners = {-width / 2, -height / 2, width / 2, -height / 2, width / 2, height / 2, -width / 2,
                    height / 2};
            for (int i = 0; i < 4; i++) {
                int px = corners[i << 1];
                int py = corners[(i << 1) + 1];
                float cx = MathUtil.toInt(px * cos - py * sin);
                float cy = MathUtil.toInt(px * sin + py * cos);
                boundsCache[0] = (short) Math.min(boundsCache[0], (int) cx + centerX);
                boundsCache[2] = (short) Math.max(boundsCache[2], (int) cx + centerX);
                boundsCache[1] = (short) Math.min(boundsCache[1], (int) cy + centerY);
                boundsCache[3] = (short) Math.max(boundsCache[3], (int) cy + centerY);
            }
        }
        // Chain 24: params[5] points from params[6] on, relative to the centre.
        if (isInChain(type, 24)) {
            boundsCache = new short[4];
            boundsCache[0] = 32767;
            boundsCache[2] = -32768;
            boundsCache[1] = 32767;
            boundsCache[3] = -32768;
            for (int i = 0; i < params[5]; i++) {
                int px = centerX + params[(i << 1) + 6];
                int py = centerY + params[(i << 1) + 6 + 1];
                boundsCache[0] = (short) Math.min(boundsCache[0], px);
                boundsCache[2] = (short) Math.max(boundsCache[2], px);
                boundsCache[1] = (short) Math.min(boundsCache[1], py);
                boundsCache[3] = (short) Math.max(boundsCache[3], py);
            }
        }
        // Chain 1: a square of half-size params[5].
        if (isInChain(type, 1)) {
            boundsCache = new short[4];
            short radius = params[5];
            boundsCache[0] = (short) (centerX - radius);
            boundsCache[2] = (short) (centerX + radius);
            boundsCache[1] = (short) (centerY - radius);
            boundsCache[3] = (short) (radius + centerY);
        }
        // Chains 39 and 45: half of params[1] by half of params[2] around the centre.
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
        // Chain 26: a square of half-size params[4].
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
        // The listed attached types count only with a target, unless kindByte is 1; layer and
        // effect types always count. Others must be within 1600 of the camera on both axes and,
        // for chain 58, chain 45 or type 23, have a frame box overlapping the view.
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
                    // Sprites beyond the 1600 range, or outside those three groups, stay off
                    // screen.
                    if (Math.abs(worldX - GameController.cameraX) <= 1600 && Math.abs(this.worldY - GameController.cameraY) <= 1600) {
                        boolean isSwitch = isInChain(type, 45);
                        if (!isInChain(type, 58) && !isSwitch && type != 23) {
                            break;
                        }
                        int stageId = this.stageId;
                        if (stageId >= 0 && actionId >= 0 && (stageId < 0 || GameController.animations[stageId] != null)) {
                            int[] box = SpriteManager.hitBox;
                            int frame = this.frameTime;
                            int flags;
                            if (flipX) {
                                flags = 1;
                            } else {
                                flags = 0;
                            }
                            int allFlags = flipY ? flags | 2 : flags;
                            // The frame box is mirrored about worldY as in fillSpriteBox.
                            GameController.animations[this.stageId].measurePartBounds(box, actionId, frame, worldX, this.worldY,
                                    allFlags);
                            int top = box[1];
                            box[1] = this.worldY - (box[3] - this.worldY);
                            int y = this.worldY;
                            box[3] = this.worldY - top + y;
                            // Widens the shared viewBounds by 40 in place, so it must be refetched
                            // before the next call.
                            int[] view = SpriteManager.viewBounds;
                            view[0] -= 40;
                            view[1] -= 40;
                            view[2] += 40;
                            view[3] += 40;
                            onScreen = Util.overlaps(SpriteManager.hitBox, view);
                        }
                    }
                    break;
            }
        }
        return onScreen;
    }

    /** Advances the animation by the elapsed time; sets {@link #animEnded} at the last frame. */
    public final void advanceFrame() {
        if (this.stageId >= 0 && GameController.animations[this.stageId] != null && hasStage) {
            int stageId = this.stageId;
            int actionId = this.actionId;
            // Keeps the previous frame for drawing before computing the new one.
            lastFrameTime = frameTime;
            animEnded = false;
            int duration = GameController.getFrameCount(GameController.animations[stageId], actionId);
            // elapsedTime / 50 is a tick index capped at the action's length and turned into a
            // frame index. Each call then adds the frame time, at least 50, so every call moves
            // the animation on by at least one tick.
            int elapsed = elapsedTime / 50;
            int time = elapsed <= duration ? elapsed : duration;
            frameTime = GameController.getFrameIndex(GameController.animations[stageId], actionId, time);
            elapsedTime += Math.max(GameController.frameTime, 50);
            int frames = GameController.animations[stageId].extraFlagAt(actionId);
            // At the frame limit a looping action returns to frame 0 and restarts its timer, while
            // a non-looping one holds the last frame, frames - 1. animEnded is set for this call
            // and cleared on the next.
            if (frameTime >= frames) {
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
