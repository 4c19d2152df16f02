package com.solsatra.android.GAND.GloftMOTR;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.BitmapImage;
import javax.microedition.lcdui.CanvasGraphics;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.MenuItem;
import javax.microedition.lcdui.MenuItemListener;
import javax.microedition.rms.RecordStore;

/**
 * The game: one screen whose thread steps the race every frameTime ms and paints it into a back buffer, which the
 * screen's onDraw shows. Keys 1-6 and the on-screen buttons 31-36 drive the rider. Everything callers share is static.
 * World pixels (the level's x, y) have y up; the physics world has y down, as the race code turns it (positive angles and
 * spins turn clockwise on the screen; RaceController.rebuild negates y), 36 pixels per unit; the view's bottom-left
 * corner is (viewX, viewY).
 * The options menu's "More games" opens the promo screen (InGamePromo) over the game, which waits until it is done.
 */
public final class GameController extends Displayable implements Runnable, MenuItemListener {
    public static final int screenWidth = 800;
    public static final int screenHeight = 480;
    // Angles in fixed point: 8192 units a turn.
    public static final int quarterTurn = 2048;
    public static final int halfTurn = 4096;
    // On-screen buttons 31 to 36 (lean forward: clockwise, lean back, brake, accelerate, boost, trick): x, y, w, h.
    private static final int[][] BUTTONS = { { 700, 380, 90, 90 }, { 600, 380, 90, 90 }, { 10, 380, 90, 90 },
            { 110, 380, 90, 90 }, { 700, 280, 90, 90 }, { 600, 280, 90, 90 } };

    public static GloftMOTR midlet;
    public static CanvasGraphics graphics;
    public static RaceController race;
    public static World world;
    public static SceneObject selection;
    static Body ground;
    public static SpriteFont[] animations = new SpriteFont[128];
    public static SpriteFont[] tileSprites = new SpriteFont[16];
    public static SpriteManager[] levelSprites;
    private static SpriteManager[] rigSprites;
    public static Vector[] layers = new Vector[7];
    public static int[][] layerDefs = new int[48][];
    public static byte[][] layerTiles = new byte[48][];
    public static byte[][] layerFlags = new byte[48][];
    public static boolean layersReady;

    public static int gameState;
    public static int subState;
    public static int gameMode;
    public static int score;
    public static int cameraMode;
    public static int controlScheme;
    public static int boostFlameTicks;
    public static int boostMeter;
    public static int loopingSound = -1;
    public static int frameCount;
    public static int frameTime = 50;
    public static int animTime;
    public static long airTime;
    public static int screenX;
    public static int screenY;
    public static int mapX;
    public static int mapY;
    public static int viewX;
    public static int viewY;
    public static int cameraX;
    public static int cameraY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int[] bikeStats = { 100, 100, 100, 100, 100, 100 };
    public static int[] itemTimers = new int[8];
    public static int[] rgbBuffer;
    public static boolean soundSuspended;
    public static boolean textParamSet;

    public static int levelIndex;
    public static int worldIndex;
    public static boolean effectsEnabled = true;
    public static boolean restarting;
    public static boolean finishReached;
    public static boolean bonusCollected;
    public static boolean hintShown;
    public static boolean transitionPending;
    public static boolean chargeReset;
    public static boolean updatesDisabled;
    public static boolean pendingAction;
    public static int chargeValue;
    public static int transitionTarget;
    public static int laneTarget;
    public static int laneMode;
    public static int launchTimer;
    public static int vibrationA;
    public static int vibrationB;
    public static int vibrationC;
    public static int pickupCount;
    public static int specialPickupCount;
    public static byte[] levelFlags = new byte[32];
    public static short[] activeScript;
    public static int[] levelTargets = new int[10];
    public static long completedLevels;
    public static long raceTime;

    private static Hashtable strings;
    private static String textParam;
    private static int argbColor;
    private static Random random = new Random();
    private static boolean loading;
    private static boolean paused;
    private static int pendingState = -1;
    private static int pendingDelay;
    private static int shakeTicks;
    private static String message;
    private static int messageTicks;
    private static int keysDown;
    private static int keysPressed;
    private static int buttonsDown;
    private static Vector touched = new Vector();
    private static BitmapImage backBuffer;
    /**
     * Only the newest game's thread keeps looping, and only it releases the shared sound and
     * sprite pool at the end.
     */
    private static GameController running;
    private static boolean promoOpen;
    private static int promoKey;

    static {
        // One sound worker for the process.
        TileLayerSoundManager.init();
    }

    public GameController(GloftMOTR midlet, Display display) {
        GameController.midlet = midlet;
        gameState = 0;
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Vector();
        }
        // The frame thread paints into this 800x480 buffer and onDraw copies it out, so the screen
        // never shows a half-painted frame.
        backBuffer = BitmapImage.createBlank(screenWidth, screenHeight);
        // Completed levels are loaded before the first frame, so the state-0 load already sees
        // them.
        loadProgress();
        // Sound slot n plays raw resource snd_n; slots without one stay empty.
        for (int id = 0; id < 35; id++) {
            TileLayerSoundManager.setSoundData(readResource("snd_" + id), 0, id);
        }
        promoOpen = false;
        InGamePromo.init(midlet, display);
        if (InGamePromo.isAvailable()) {
            MenuItem more = new MenuItem();
            more.label = "More games";
            menuItems.add(more);
            listener = this;
        }
        display.setCurrent(this);
        // This must be set before the thread starts, because the loop exits as soon as running is
        // not this; an older game's loop stops at its next check.
        running = this;
        new Thread(this).start();
    }

    /** The frame loop: one step and one paint every frameTime ms while the MIDlet runs and no newer game took over. */
    public final void run() {
        while (Display.running && running == this) {
            long start = System.currentTimeMillis();
            soundSuspended = !Display.active;
            if (Display.active) {
                // This is the same lock that onDraw, the menu and the promo's touch input take, so
                // none of them sees a frame in the middle of its update or paint.
                synchronized (GameController.class) {
                    update();
                    paint(backBuffer.getGraphics());
                }
                frameCount++;
                postInvalidate();
            }
            // The sleep is what is left of frameTime, but never less than 1 ms: with frameTime 50,
            // 30 ms of work sleeps 20 ms and 70 ms of work sleeps 1 ms.
            long rest = frameTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        // A replaced game skips this, so it does not stop the sound of the game that took over.
        if (running == this) {
            TileLayerSoundManager.stopAll();
            SpriteManager.releasePool();
        }
    }

    protected void onDraw(Canvas canvas) {
        synchronized (GameController.class) {
            new CanvasGraphics(canvas).drawImage(backBuffer, 0, 0, 0);
        }
    }

    // ScreenAdapter fits the canvas to the screen at the game's start; without its canvas size the view stretches
    protected void onSizeChanged(int width, int height) {
        // The scale is set only while Display has no canvas size yet. For example, a 1600x960 view
        // gives a scale of 2.0 on each axis.
        if (width > 0 && height > 0 && Display.canvasWidth == 0) {
            Display.setScale(width / (float) screenWidth, height / (float) screenHeight);
        }
    }

    /** The promo screen opens from the menu; the game waits until it is done. */
    public void onItemSelected(MenuItem item) {
        synchronized (GameController.class) {
            // A second menu pick while the promo is open does nothing.
            if (!promoOpen) {
                InGamePromo.open("Loading...", 0);
                promoOpen = true;
            }
        }
    }

    public boolean onKeyEvent(KeyEvent evt) {
        int code = evt.getKeyCode();
        // While the promo is open, every key goes to it and the rider gets none. A key that maps
        // to no promo action is returned unhandled.
        if (promoOpen) {
            // the promo's actions: 21 up, 32 down, 23 previous page, 24 next page, 25 select, 26 back
            int action = code == KeyEvent.KEYCODE_DPAD_UP ? 21 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 32
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? 23 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 24
                    : code == KeyEvent.KEYCODE_DPAD_CENTER ? 25
                    : code == KeyEvent.KEYCODE_BACK ? 26 : 0;
            // Only key-downs are kept, one at a time; a later key replaces one that update has not
            // read yet.
            if (evt.getAction() == KeyEvent.ACTION_DOWN && action != 0) {
                promoKey = action;
            }
            return action != 0;
        }
        // Keys 1-6 become bits 1-6 (KEYCODE_1 - KEYCODE_0 = 1), and the d-pad reuses those bits;
        // bit 0 is never set.
        int key = code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_6 ? code - KeyEvent.KEYCODE_0
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? 1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 2
                : code == KeyEvent.KEYCODE_DPAD_UP ? 4 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 3
                : code == KeyEvent.KEYCODE_DPAD_CENTER ? 5 : 0;
        if (key == 0) {
            return false;
        }
        if (evt.getAction() == KeyEvent.ACTION_DOWN) {
            // keysPressed stays set until the end of the next full update, so wasKeyPressed
            // reports a press for one frame even when key-down and key-up come between two frames.
            keysPressed |= 1 << key;
            keysDown |= 1 << key;
        } else if (evt.getAction() == KeyEvent.ACTION_UP) {
            keysDown &= ~(1 << key);
        }
        return true;
    }

    public boolean onTouchEvent(MotionEvent evt) {
        int action = evt.getActionMasked();
        if (promoOpen) {
            synchronized (GameController.class) {
                if (action == MotionEvent.ACTION_DOWN) {
                    InGamePromo.pointerPressed((int) evt.getX(), (int) evt.getY());
                } else if (action == MotionEvent.ACTION_MOVE) {
                    InGamePromo.pointerDragged((int) evt.getX(), (int) evt.getY());
                } else if (action == MotionEvent.ACTION_UP) {
                    InGamePromo.pointerReleased((int) evt.getX(), (int) evt.getY());
                }
            }
            return true;
        }
        // buttonsDown is rebuilt from every pointer still down on each event. The pointer being
        // lifted is skipped, and UP or CANCEL clears everything.
        int down = 0;
        for (int i = 0; i < evt.getPointerCount(); i++) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_UP && i == evt.getActionIndex()) {
                continue;
            }
            int x = (int) evt.getX(i);
            int y = (int) evt.getY(i);
            for (int button = 0; button < BUTTONS.length; button++) {
                int[] rect = BUTTONS[button];
                if (x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3]) {
                    down |= 1 << button;
                }
            }
        }
        buttonsDown = down;
        return true;
    }

    public static boolean isKeyDown(int key) {
        return (keysDown & 1 << key) != 0;
    }

    public static boolean wasKeyPressed(int key) {
        return (keysPressed & 1 << key) != 0;
    }

    public static boolean isButtonDown(int button) {
        // Button ids run from 31 to 36; for example, 33 (brake) tests bit 2.
        return (buttonsDown & 1 << button - 31) != 0;
    }

    public static boolean isInputLocked() {
        // The rider takes input only while racing (state 27), after the launch countdown, and when
        // not paused.
        return gameState != 27 || launchTimer > 0 || paused;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setFlag(boolean pause) {
        paused = pause;
    }

    // ---- states

    public static void setGameState(int state) {
        // A direct state change cancels any queued changeState, and the new state starts from
        // subState 0.
        gameState = state;
        subState = 0;
        pendingState = -1;
    }

    /** Goes to state after the given number of frames. */
    public static void changeState(int state, int frames) {
        pendingState = state;
        pendingDelay = frames;
    }

    public static boolean canCrash() {
        // Crashes count only while racing and with no state change queued, so a second crash
        // during the 10-frame delay is ignored.
        return gameState == 27 && pendingState == -1;
    }

    /** A crash: the rider lets go of the bike and the run restarts from the last checkpoint. */
    public static boolean selectTarget() {
        if (!canCrash()) {
            return false;
        }
        race.releaseRaw();
        // After 10 frames, update enters state 5, which runs resetPlayer.
        changeState(5, 10);
        return true;
    }

    /**
     * Back to the last checkpoint: every level sprite is reset (event 6) and restored (event 9); pickups taken since
     * that checkpoint come back, all of them when the level is restarting. The hazards' one-hit triggers are re-armed, as
     * RaceController.begin does at the level start.
     */
    public static void resetPlayer() {
        resetSprites();
        SpriteManager.resetTriggers();
        race.enableRace();
        RaceController.reset();
        setGameState(27);
    }

    private static void resetSprites() {
        // Every sprite gets event 6 before event 9. restarting is cleared only after all of them
        // have seen it.
        for (int i = 0; i < levelSprites.length; i++) {
            levelSprites[i].update(6);
            levelSprites[i].update(9);
        }
        restarting = false;
    }

    public static void stopPlayer() {
        TileLayerSoundManager.stopAll();
    }

    public static void beginLoading() {
        loading = true;
    }

    public static void endLoading() {
        loading = false;
    }

    public static void onLanding() {
        airTime = 0L;
    }

    public static void addAirTime(long time) {
        if (gameMode == 3) {
            // One point per 100 of time; for example, 2500 adds 25.
            score += (int) (time / 100L);
        }
    }

    public static void addFlip(float angle) {
        if (gameMode == 3) {
            score += 100;
        }
        // The angle is shown as whole turns, truncated toward zero: 12.6 rad shows 2, and a
        // negative angle shows a negative count.
        showMessage(formatNumber((int) (angle / 6.2831855F)));
    }

    public static void collectRing(int index, int value) {
        if (gameMode == 3) {
            score += value;
        }
    }

    public static void collectBonus() {
        bonusCollected = true;
        itemTimers[0] = 100;
    }

    public static void activateEvent(int id) {
        for (int i = 0; i < levelSprites.length; i++) {
            if (levelSprites[i].id == id) {
                levelSprites[i].update(4);
            }
        }
    }

    public static void setTransition(int transition) {
        // A negative transitionTarget re-enters the current state after transition frames, which
        // restarts its subState at 0.
        changeState(transitionTarget >= 0 ? transitionTarget : gameState, transition);
    }

    public static void unlockAchievement(int id) {
        // Achievements are an outside service this port does not have.
    }

    /** Completed levels as saveProgress left them in the record store "save"; none when there is no record. */
    private static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            if (store.getNumRecords() > 0) {
                // The low int is masked so its sign does not spill into the high half: high 0 and
                // low -1 give 0xFFFFFFFF, not -1.
                Util.setData(store.getRecord(1));
                completedLevels = (long) Util.readInt() << 32 | Util.readInt() & 0xFFFFFFFFL;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Completed levels go to the record store "save" as a big-endian long, ended by the end marker. */
    public static void saveProgress(boolean now) {
        try {
            // The buffer is sized for the two ints and the end marker.
            Util.setData(new byte[10]);
            Util.writeInt((int) (completedLevels >> 32));
            Util.writeInt((int) completedLevels);
            Util.writeEnd();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save adds the record; later saves overwrite record 1, which is the one
            // loadProgress reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(Util.data, 0, Util.data.length);
            } else {
                store.setRecord(1, Util.data, 0, Util.data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void shakeScreen(int ticks) {
        // Milliseconds become frames: 500 ms at 50 ms a frame gives 10 frames. Anything below
        // frameTime gives no shake.
        shakeTicks = ticks / frameTime;
    }

    public static void vibrate(int strength, int duration) {
        try {
            Display.vibrate(duration);
        } catch (Exception e) {
        }
    }

    public static void showMessage(String text) {
        message = text;
        // 40 frames, which is 2 s at the default frameTime of 50.
        messageTicks = 40;
    }

    // ---- the frame

    private void update() {
        // The promo takes whole frames: the race, the timers and the key latch all stay frozen
        // until it is done.
        if (promoOpen) {
            int key = promoKey;
            promoKey = 0;
            promoOpen = !InGamePromo.update(key);
            return;
        }
        if (gameState == 0) {
            loadLevel();
            return;
        }
        // Loading or pause freezes everything below, including the keysPressed clear at the end.
        if (loading || paused) {
            return;
        }
        if (gameState == 41) {
            finish();
            return;
        }
        // The pre-decrement means a delay of 0 or 1 both fire on the next running frame.
        if (pendingState >= 0 && --pendingDelay <= 0) {
            int state = pendingState;
            setGameState(state);
            if (state == 5) {
                resetPlayer();
            }
        }
        if (launchTimer > 0) {
            launchTimer--;
        }
        for (int i = 0; i < itemTimers.length; i++) {
            if (itemTimers[i] > 0) {
                itemTimers[i]--;
            }
        }
        if (gameState == 27) {
            // Race time adds up the nominal frameTime for racing frames only, not the wall clock.
            raceTime += frameTime;
        }
        race.step();
        // The physics step is frameTime in seconds (0.05 at the default) with 10 iterations.
        world.step(frameTime / 1000.0F, 10);
        // Level sprites touched by a rig body hear event 8 (selection is the rig's shape) once the step is done.
        touched.removeAllElements();
        // Each touching pair is checked both ways, because either object may be the level sprite.
        for (ContactPair pair = world.contactList; pair != null; pair = pair.next) {
            if (pair.manifoldCount > 0) {
                touch(pair.objectA, pair.objectB);
                touch(pair.objectB, pair.objectA);
            }
        }
        for (int i = 0; i < touched.size(); i += 2) {
            // touched holds flat (sprite, rig shape) pairs. selection is set before event 8 so the
            // sprite's handler can see which rig shape touched it.
            selection = (SceneObject) touched.elementAt(i + 1);
            ((SpriteManager) touched.elementAt(i)).update(8);
        }
        race.tick();
        // The viewport centre goes to world pixels (36 per unit, y negated), shifted by half a
        // screen. For example, a centre of (10, -5) gives viewX = 360 - 400 = -40 and viewY = 180
        // - 240 = -60.
        viewX = (int) (world.viewport.centerX * 36.0F) - screenWidth / 2;
        viewY = (int) (-world.viewport.centerY * 36.0F) - screenHeight / 2;
        if (shakeTicks > 0) {
            shakeTicks--;
            // randomRange(-4, 5) jitters each axis by -4 to 4 pixels.
            viewX += randomRange(-4, 5);
            viewY += randomRange(-4, 5);
        }
        cameraX = viewX + screenWidth / 2;
        cameraY = viewY + screenHeight / 2;
        for (int i = 0; i < layers.length; i++) {
            layers[i].removeAllElements();
        }
        for (int i = 0; i < levelSprites.length; i++) {
            getScreenBounds(SpriteManager.viewBounds);
            if (levelSprites[i].isOnScreen()) {
                // A sprite's layer must be in 0..6, because layers has 7 lists.
                layers[levelSprites[i].layer].addElement(levelSprites[i]);
            }
        }
        SpriteManager.compactPool();
        for (int layer = 0; layer < layers.length; layer++) {
            for (int i = 0; i < layers[layer].size(); i++) {
                ((SpriteManager) layers[layer].elementAt(i)).update(2);
            }
        }
        SpriteManager.releaseActive();
        animTime++;
        if (messageTicks > 0) {
            messageTicks--;
        }
        // Cleared only at the end of a full frame, so presses made during loading or pause stay
        // pending.
        keysPressed = 0;
    }

    /**
     * The finish line was crossed (state 41): the race stops where it is, the level is marked completed and saved,
     * and its time shows (text 2098). After 100 frames the level loads again from its start.
     */
    private static void finish() {
        // subState++ == 0 runs the finish work only on the first frame of state 41.
        if (subState++ == 0) {
            // There is one bit per level, so levelIndex must be in 0..63.
            completedLevels |= 1L << levelIndex;
            saveProgress(true);
            TileLayerSoundManager.stopAll();
            setTextParam(Util.formatClock(raceTime));
            showMessage(applyTextParams(getString(2098)));
            // The flag is cleared right after use, so later texts with %0 are not filled with this
            // time.
            textParamSet = false;
        } else if (subState > 100) {
            // State 0 reloads the level on the next frame.
            setGameState(0);
        }
    }

    private static void paint(CanvasGraphics g) {
        graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (promoOpen) {
            InGamePromo.paint(g);
            return;
        }
        // Until a level is loaded, the screen is plain black.
        if (race == null || loading) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        for (int layer = 0; layer < layers.length; layer++) {
            for (int i = 0; i < layers[layer].size(); i++) {
                ((SpriteManager) layers[layer].elementAt(i)).update(3);
            }
            // Sprites of layers 0 to 3 were drawn into the tile layers' image, which now goes to the screen.
            if (layer == 3) {
                for (int handle = 0; handle < SpriteManager.nextLayerHandle; handle++) {
                    TileLayerSoundManager.drawLayer(g, 0, 0, handle);
                }
            }
        }
        race.updateSprites();
        drawHud(g);
    }

    /**
     * The HUD strip on RaceController.HUD_RECTS (source x, width, -, screen x; drawn three times as wide): fuel icon,
     * fuel bar, pickup icon, pickups, boost ready. Then score (game mode 3), the message and the on-screen buttons.
     */
    private static void drawHud(CanvasGraphics g) {
        int[][] rects = RaceController.HUD_RECTS;
        g.setColor(0x202020);
        // Widths are HUD_RECTS widths times 3. The strip runs from rect 0's screen x to the right
        // end of rect 4.
        g.fillRect(rects[0][3], 8, rects[4][3] + rects[4][1] * 3 - rects[0][3], 27);
        g.setColor(0xFF8000);
        g.fillRect(rects[0][3] + 6, 14, rects[0][1] * 3 - 12, 15);
        // The fuel bar scales with boostFuel in percent: with a width of 40 and fuel at 50, the
        // bar is 40 * 3 * 50 / 100 = 60 px.
        g.fillRect(rects[1][3], 12, rects[1][1] * 3 * RaceController.boostFuel / 100, 19);
        g.setColor(0x00E0E0);
        g.fillArc(rects[2][3] + 18, 12, 19, 19, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawString(formatNumber(pickupCount), rects[3][3] + 4, 21, 2);
        // The boost-ready box shows from 30 fuel up.
        if (RaceController.boostFuel >= 30) {
            g.setColor(0xFFE000);
            g.fillRect(rects[4][3] + 6, 14, rects[4][1] * 3 - 12, 15);
        }
        g.setColor(0xFFFFFF);
        if (gameMode == 3) {
            g.drawString(formatNumber(score), 790, 10, 8);
        }
        if (messageTicks > 0 && message != null) {
            g.drawString(message, screenWidth / 2, 120, 1);
        }
        for (int button = 0; button < BUTTONS.length; button++) {
            g.setColor(isButtonDown(31 + button) ? 0xFFFFFF : 0x606060);
            g.drawRect(BUTTONS[button][0], BUTTONS[button][1], BUTTONS[button][2], BUTTONS[button][3]);
        }
    }

    // ---- loading

    /** Reads a raw resource by name, null when it is missing. */
    static byte[] readResource(String name) {
        try {
            int id = midlet.getResources().getIdentifier(name, "raw", midlet.getPackageName());
            // getIdentifier returns 0 when no resource has that name.
            if (id == 0) {
                return null;
            }
            InputStream in = midlet.getResources().openRawResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reading stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Kind 1 loads sprite spr_id into animations, 8 the tile layer layer_id, 17 the tile font tiles_id. */
    public static void requestResource(int kind, int id) {
        // Negative ids are ignored. Each slot is loaded only once, while it is still null.
        if (id < 0) {
            return;
        }
        if (kind == 1 && animations[id] == null) {
            animations[id] = loadFont("spr_" + id);
        } else if (kind == 17 && tileSprites[id] == null) {
            tileSprites[id] = loadFont("tiles_" + id);
        } else if (kind == 8 && layerTiles[id] == null) {
            byte[] data = readResource("layer_" + id);
            if (data != null) {
                // The layer file is little-endian: width and height as unsigned shorts, then
                // width*height tile bytes, then an optional flag table of the same size. For
                // example, 100x12 gives 1200 tiles, and flags are read only if the file is at
                // least 2404 bytes.
                int width = readShort(data, 0);
                int height = readShort(data, 2);
                int count = width * height;
                layerDefs[id] = new int[] { id, width, height, 40, 40 };
                layerTiles[id] = new byte[count];
                System.arraycopy(data, 4, layerTiles[id], 0, count);
                if (data.length >= 4 + 2 * count) {
                    layerFlags[id] = new byte[count];
                    System.arraycopy(data, 4 + count, layerFlags[id], 0, count);
                }
            }
        }
    }

    private static SpriteFont loadFont(String name) {
        byte[] data = readResource(name);
        if (data == null) {
            return null;
        }
        SpriteFont font = new SpriteFont();
        font.load(data, 0);
        return font;
    }

    /** Sprite resource ids are the stage plus 105. */
    public static void loadSprite(int id) {
        // For example, stage 105 uses slot 0, so the stage must be in 105..232.
        requestResource(1, id - 105);
    }

    public static void loadSpritePalettes(int id, int mask) {
        SpriteFont font = animations[id - 105];
        for (int palette = 0; font != null && palette < font.paletteCount; palette++) {
            // Palette p is chosen by mask bit p + 4; for example, palette 0 is bit 4 (16).
            if ((mask & 1 << palette + 4) != 0) {
                font.preloadPixels(palette, 0, -1);
            }
        }
    }

    public static void releaseSprites() {
        for (int i = 0; i < animations.length; i++) {
            animations[i] = null;
        }
    }

    /** The text pack: one "id text" line per string. */
    public static String getString(int id) {
        // The text pack is read on first use. For example, the line "12 Hello" maps 12 to "Hello".
        // Lines without a space after the id are skipped.
        if (strings == null) {
            strings = new Hashtable();
            byte[] data = readResource("strings");
            String[] lines = data == null ? new String[0] : new String(data).split("\n");
            for (int i = 0; i < lines.length; i++) {
                int space = lines[i].indexOf(' ');
                if (space > 0) {
                    strings.put(Integer.valueOf(lines[i].substring(0, space)), lines[i].substring(space + 1));
                }
            }
        }
        String text = (String) strings.get(Integer.valueOf(id));
        // Unknown ids give an empty string.
        return text == null ? "" : text;
    }

    public static void setTextParam(String text) {
        textParam = text;
        textParamSet = true;
    }

    /** Puts the text parameter in place of %0. */
    public static String applyTextParams(String text) {
        int at = text.indexOf("%0");
        // Only the first %0 is replaced, and only after setTextParam. For example, "Time %0" with
        // "1:02" gives "Time 1:02".
        return textParamSet && at >= 0 ? text.substring(0, at) + textParam + text.substring(at + 2) : text;
    }

    public static String formatNumber(int value) {
        return Integer.toString(value);
    }

    /**
     * The level file (big-endian): the rig table, then the object table; each is a count and per sprite type, worldX,
     * worldY, centerX, centerY (shorts), layer, flip bits, kind (bytes), parent index, param count and params (shorts);
     * then the count and values of the level targets (shorts).
     */
    private static SpriteManager[] readSprites() {
        SpriteManager[] sprites = new SpriteManager[Util.readShort()];
        for (int i = 0; i < sprites.length; i++) {
            SpriteManager sprite = new SpriteManager();
            sprite.id = i;
            sprite.type = Util.readShort();
            sprite.worldX = Util.readShort();
            sprite.worldY = Util.readShort();
            sprite.centerX = Util.readShort();
            sprite.centerY = Util.readShort();
            sprite.layer = Util.readByte();
            int flip = Util.readByte();
            sprite.flipX = (flip & 1) != 0;
            sprite.flipY = (flip & 2) != 0;
            sprite.kindByte = (byte) Util.readByte();
            sprite.parentIndex = (short) Util.readShort();
            int count = Util.readShort();
            // params has at least 20 entries, so fixed indices up to 19 read 0 when the file gives
            // fewer.
            sprite.params = new short[Math.max(count, 20)];
            for (int p = 0; p < count; p++) {
                sprite.params[p] = (short) Util.readShort();
            }
            sprite.visible = true;
            sprite.active = true;
            sprites[i] = sprite;
        }
        return sprites;
    }

    private void loadLevel() {
        beginLoading();
        Aabb bounds = new Aabb();
        bounds.lower.set(-100.0F, -200.0F);
        bounds.upper.set(1000.0F, 100.0F);
        // The world runs from -100 to 1000 units in x and from -200 to 100 units in y. Gravity is
        // +10 along y, which points down in the physics world.
        world = new World(bounds, new Vec2(0.0F, 10.0F), true);
        TileLayerSoundManager.allocate();
        SpriteManager.initPool();
        SpriteManager.nextLayerHandle = 0;
        Util.setData(readResource("level_" + levelIndex));
        // The rig table comes first in the file, so it must be read before the level table.
        rigSprites = readSprites();
        levelSprites = readSprites();
        // The level's target counts follow its object table.
        for (int i = 0, count = Util.readShort(); i < count; i++) {
            levelTargets[i] = Util.readShort();
        }
        pickupCount = 0;
        specialPickupCount = 0;
        raceTime = 0L;
        race = new RaceController();
        // The rig is bound before the level bodies are placed.
        race.bind(rigSprites);
        RaceController.layoutHud();
        requestResource(1, 55);
        for (int i = 0; i < rigSprites.length; i++) {
            if (rigSprites[i].type == 28) {
                requestResource(1, rigSprites[i].params[4]);
            }
        }
        SpriteManager.activatedId = -1;
        for (int i = 0; i < levelSprites.length; i++) {
            SpriteManager sprite = levelSprites[i];
            // activatedId starts at the first type-44 sprite, or 0 when the level has none.
            if (sprite.type == 44 && SpriteManager.activatedId < 0) {
                SpriteManager.activatedId = i;
            }
            sprite.buildBounds();
            placeLevelBody(sprite);
            sprite.update(0);
        }
        if (SpriteManager.activatedId < 0) {
            SpriteManager.activatedId = 0;
        }
        // Images of the stages that type 21 sprites registered.
        for (int i = 0; i < animations.length; i++) {
            if (animations[i] != null) {
                SpriteManager.drawAll(i);
            }
        }
        // With restarting set, resetSprites brings back every pickup, not just those taken since a
        // checkpoint.
        restarting = true;
        resetSprites();
        race.begin();
        RaceController.reset();
        setGameState(27);
    }

    /** Notes a level sprite's shape touched by a rig shape. */
    private static void touch(SceneObject shape, SceneObject other) {
        // Only a level sprite touching a rig part (type 28) counts. Rig-rig and level-level
        // contacts are skipped.
        if (shape.userData instanceof SpriteManager && ((SpriteManager) shape.userData).type != 28
                && other.userData instanceof SpriteManager && ((SpriteManager) other.userData).type == 28) {
            touched.addElement(shape.userData);
            touched.addElement(other);
        }
    }

    /** Static boxes (type 9 and its kinds), circles (type 1) and sensor boxes (type 39 kinds) of the level. */
    static void placeLevelBody(SpriteManager sprite) {
        ObjectParams shape;
        if (SpriteManager.isInChain(sprite.type, 9)) {
            PolygonParams box = new PolygonParams();
            // setAsBox takes half sizes, hence 72 = 2 * 36: a width of 144 px is 2 units wide,
            // with a half width of 1.
            box.setAsBox(sprite.params[5] / 72.0F, sprite.params[6] / 72.0F);
            shape = box;
        } else if (SpriteManager.isInChain(sprite.type, 1)) {
            CircleParams circle = new CircleParams();
            circle.radius = sprite.params[5] / 36.0F;
            shape = circle;
        } else if (SpriteManager.isInChain(sprite.type, 39)) {
            PolygonParams box = new PolygonParams();
            box.setAsBox(sprite.params[1] / 72.0F, sprite.params[2] / 72.0F);
            box.sensor = true;
            shape = box;
        } else {
            return;
        }
        BodyDef def = new BodyDef();
        // Level y is up, so it is negated for the physics world.
        toWorld(sprite.centerX, -sprite.centerY, def.position);
        Body body = world.createBody(def, 0);
        if (SpriteManager.isInChain(sprite.type, 9)) {
            // The angle in degrees is negated along with y, so it still turns the same way on
            // screen.
            body.setTransform(def.position, -sprite.params[7] * 3.1415927F / 180.0F);
        }
        shape.friction = 0.6F;
        SceneObject object = body.addObject(shape);
        object.userData = sprite;
        body.userData = sprite;
        sprite.target = object;
        // Only the first plain type-9 body becomes ground.
        if (ground == null && sprite.type == 9) {
            ground = body;
        }
    }

    /** A rig body: params 0 shape (0 box, 1 circle), 1 width or radius, 2 height, 3 density, 8 friction %. */
    public static void placeCar(SpriteManager[] slots, SpriteManager sprite, int offsetX, int offsetY) {
        BodyDef def = new BodyDef();
        // The position is relative to the rig's slot 2, plus the offset, with y flipped.
        toWorld(sprite.worldX - slots[2].worldX + offsetX, slots[2].worldY - sprite.worldY - offsetY, def.position);
        Body body = world.createBody(def, 1);
        ObjectParams shape;
        if (sprite.params[0] == 1) {
            CircleParams circle = new CircleParams();
            circle.radius = sprite.params[1] / 36.0F;
            shape = circle;
        } else {
            PolygonParams box = new PolygonParams();
            box.setAsBox(sprite.params[1] / 72.0F, sprite.params[2] / 72.0F);
            shape = box;
        }
        shape.density = sprite.params[3];
        // Friction is in percent, so 60 gives 0.6. Density is taken as given.
        shape.friction = sprite.params[8] / 100.0F;
        // The rig's bodies share a negative group and never collide with each other.
        shape.groupIndex = -1;
        body.addObject(shape).userData = sprite;
        // The mass is recomputed once the shape is attached.
        body.resetMassData();
        body.userData = sprite;
        sprite.target = body;
    }

    /** A hinge at the sprite between the rig bodies in slots params 0 and 1, limited to params 2..3 degrees. */
    public static void placeSprite(SpriteManager[] slots, SpriteManager sprite, int offsetX, int offsetY) {
        RevoluteJointDef def = new RevoluteJointDef();
        Vec2 anchor = new Vec2();
        jointBodies(def, slots, sprite, offsetX, offsetY, anchor);
        // The anchors are the hinge point's offset from each body's position.
        def.localAnchorA.set(anchor.x - def.bodyA.getPosition().x, anchor.y - def.bodyA.getPosition().y);
        def.localAnchorB.set(anchor.x - def.bodyB.getPosition().x, anchor.y - def.bodyB.getPosition().y);
        // Zero for both params 2 and 3 means no limit.
        def.limitEnabled = sprite.params[2] != 0 || sprite.params[3] != 0;
        def.lowerAngle = sprite.params[2] * 3.1415927F / 180.0F;
        def.upperAngle = sprite.params[3] * 3.1415927F / 180.0F;
        // The motor is on from the start with no force: RaceController gives it force and speed.
        def.frictionEnabled = true;
        sprite.target = world.createJoint(def);
    }

    /** A slider at the sprite between the rig bodies in slots params 0 and 1, along params 4 degrees, params 2..3 px. */
    public static void placePedal(SpriteManager[] slots, SpriteManager sprite, int offsetX, int offsetY) {
        PrismaticJointDef def = new PrismaticJointDef();
        Vec2 anchor = new Vec2();
        jointBodies(def, slots, sprite, offsetX, offsetY, anchor);
        def.localAnchorA.set(anchor.x - def.bodyA.getPosition().x, anchor.y - def.bodyA.getPosition().y);
        def.localAnchorB.set(anchor.x - def.bodyB.getPosition().x, anchor.y - def.bodyB.getPosition().y);
        float axis = sprite.params[4] * 3.1415927F / 180.0F;
        // The axis comes from degrees; for example, 90 gives (0, 1).
        def.localAxis.set((float) Math.cos(axis), (float) Math.sin(axis));
        def.limitEnabled = true;
        // Travel is in pixels, turned into units at 36 px each.
        def.lowerTranslation = sprite.params[2] / 36.0F;
        def.upperTranslation = sprite.params[3] / 36.0F;
        def.frictionEnabled = true;
        sprite.target = world.createJoint(def);
    }

    private static void jointBodies(ConstraintDef def, SpriteManager[] slots, SpriteManager sprite, int offsetX, int offsetY, Vec2 anchor) {
        // params 0 and 1 are indices into slots; their targets must already be bodies placed by
        // placeCar.
        def.bodyA = (Body) slots[sprite.params[0]].target;
        def.bodyB = (Body) slots[sprite.params[1]].target;
        toWorld(sprite.worldX - slots[2].worldX + offsetX, slots[2].worldY - sprite.worldY - offsetY, anchor);
    }

    public static void destroyBody(SpriteManager sprite) {
        if (sprite.target instanceof Body) {
            world.destroyBody((Body) sprite.target);
        }
        sprite.target = null;
    }

    public static void detachSprite(SpriteManager sprite) {
        sprite.visible = false;
        sprite.active = false;
        // Here the target is a shape, so its whole body is removed.
        if (sprite.target instanceof SceneObject) {
            world.destroyBody(((SceneObject) sprite.target).body);
        }
        sprite.target = null;
    }

    public static void removeFromArray(SpriteManager[] sprites, SpriteManager sprite) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == sprite) {
                Util.removeElement(i, sprites.length, sprites);
                // The array keeps its length, and the removed sprite ends up in the last slot.
                sprites[sprites.length - 1] = sprite;
                return;
            }
        }
    }

    // ---- coordinates and maths

    public static void toWorld(int x, int y, Vec2 out) {
        out.set(x / 36.0F, y / 36.0F);
    }

    public static void toScreen(Vec2 v) {
        screenX = (int) (v.x * 36.0F) - viewX;
        // Screen y points down. For example, (2, -3) with view (0, 0) gives screen (72, 372).
        screenY = screenHeight - ((int) (-v.y * 36.0F) - viewY);
    }

    public static void toMapCoords(Vec2 v) {
        mapX = (int) (v.x * 36.0F);
        mapY = (int) (-v.y * 36.0F);
    }

    public static int toScreenX(int x) {
        return x - viewX;
    }

    public static int toScreenY(int y) {
        // World pixel y points up and screen y points down, so y is flipped inside the 480-pixel
        // height.
        return screenHeight - (y - viewY);
    }

    /** The view as left, bottom, right, top in world pixels. */
    public static void getScreenBounds(int[] bounds) {
        bounds[0] = viewX;
        bounds[1] = viewY;
        bounds[2] = viewX + screenWidth;
        bounds[3] = viewY + screenHeight;
    }

    /** sin of angle (8192 a turn) times 8192. */
    public static int fixedSin(int angle) {
        // For example, angle 2048 (a quarter turn) gives 8192.
        return (int) Math.round(Math.sin(angle * Math.PI / halfTurn) * 8192.0);
    }

    /** The same sine times 4096. */
    public static int sinFixed(int angle) {
        return fixedSin(angle) >> 1;
    }

    public static int angleOf(int dx, int dy) {
        int angle = (int) Math.round(Math.atan2(dy, dx) * halfTurn / Math.PI);
        // The result is in 0..8191; for example, (0, 1) gives 2048.
        return angle < 0 ? angle + 8192 : angle;
    }

    public static int isqrt(int value) {
        return (int) Math.sqrt(value);
    }

    public static int distance(int dx, int dy) {
        // dx*dx + dy*dy must fit in an int.
        return isqrt(dx * dx + dy * dy);
    }

    /** A random int from lo up to, not including, hi. */
    public static int randomRange(int lo, int hi) {
        // For example, (-4, 5) gives -4 to 4. When hi <= lo, the result is lo.
        return hi <= lo ? lo : lo + random.nextInt(hi - lo);
    }

    public static int readShort(byte[] data, int offset) {
        return Util.readUShortLE(data, offset);
    }

    // ---- sprites and animation times

    /** Total time of an animation: the sum of its frames' times. */
    public static int getFrameCount(SpriteFont font, int anim) {
        int total = 0;
        for (int i = font.extraFlagAt(anim) - 1; i >= 0; i--) {
            total += font.partAttribute(anim, i);
        }
        return total;
    }

    /** The frame shown at time t of an animation; the frame count once t is past its end. */
    public static int getFrameIndex(SpriteFont font, int anim, int time) {
        int count = font.extraFlagAt(anim);
        for (int i = 0; i < count; i++) {
            time -= font.partAttribute(anim, i);
            // For example, frame times 3, 3, 4 at t = 5 give frame 1.
            if (time < 0) {
                return i;
            }
        }
        return count;
    }

    public static int animLength(int stage, int anim) {
        return animations[stage] == null ? 0 : getFrameCount(animations[stage], anim);
    }

    public static void drawAnimFrame(int stage, int anim, long time, int x, int y, int flags) {
        SpriteFont font = animations[stage];
        if (font != null) {
            // The animation loops on its total time; max(1, ...) avoids dividing by zero when the
            // total is 0.
            int frame = getFrameIndex(font, anim, (int) (time % Math.max(1, getFrameCount(font, anim))));
            font.paintFrame(graphics, anim, frame, x, y, flags);
        }
    }

    /** Nothing to preset: the Player finds the sound's format from its data. */
    public static void setSoundFormat(int format) {
    }

    public static void playSound(int id) {
        TileLayerSoundManager.playSound(0, id, 1);
    }

    // ---- graphics

    public static int getClipX(CanvasGraphics g) {
        return g.getClipX();
    }

    public static int getClipY(CanvasGraphics g) {
        return g.getClipY();
    }

    public static int getClipWidth(CanvasGraphics g) {
        return g.getClipWidth();
    }

    public static int getClipHeight(CanvasGraphics g) {
        return g.getClipHeight();
    }

    public static void setClip(CanvasGraphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void clipRect(CanvasGraphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public static void fillRect(CanvasGraphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void drawRect(CanvasGraphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public static void drawLine(CanvasGraphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawArc(CanvasGraphics g, int x, int y, int width, int height, int start, int arc) {
        g.drawArc(x, y, width, height, start, arc);
    }

    public static void fillArc(CanvasGraphics g, int x, int y, int width, int height, int start, int arc) {
        g.fillArc(x, y, width, height, start, arc);
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Direction 4 and 8 blend left to right, 16 and 32 top to bottom. */
    public static void fillGradient(int x, int y, int width, int height, int from, int to, int direction) {
        boolean vertical = direction >= 16;
        int steps = vertical ? height : width;
        for (int i = 0; i < steps; i++) {
            int color = 0;
            // Only the low 24 bits (RGB) are blended, channel by channel. A single step uses just
            // the from colour.
            for (int shift = 0; shift < 24; shift += 8) {
                int fromPart = from >> shift & 0xFF;
                int toPart = to >> shift & 0xFF;
                color |= fromPart + (toPart - fromPart) * i / Math.max(1, steps - 1) << shift;
            }
            graphics.setColor(color);
            if (vertical) {
                graphics.fillRect(x, y + i, width, 1);
            } else {
                graphics.fillRect(x + i, y, 1, height);
            }
        }
    }

    public static void setArgbColor(int argb) {
        argbColor = argb;
    }

    public static void fillArgbRect(CanvasGraphics g, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argbColor;
        }
        for (int j = 0; j < height; j++) {
            // One row of the colour is drawn height times, with alpha blending on.
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }

    public static void drawPixelBlock(CanvasGraphics g, int[] pixels, int offset, int scan, int x, int y, int width,
                                      int height, boolean alpha, int transform) {
        // Transform 0 draws the pixels directly; any other transform goes through an image.
        if (transform == 0) {
            g.drawRGB(pixels, offset, scan, x, y, width, height, alpha);
        } else {
            BitmapImage image = BitmapImage.fromPixels(pixels, width, height, alpha);
            g.drawRegion(image, 0, 0, width, height, transform, x, y, 0);
        }
    }

    public static void drawImage(CanvasGraphics g, BitmapImage image, int x, int y) {
        g.drawImage(image, x, y, 0);
    }

    public static void drawImage(BitmapImage image, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
    }

    public static void readPixels(BitmapImage image, int[] buffer, int offset, int scan, int x, int y, int width, int height) {
        image.getPixels(buffer, offset, scan, x, y, width, height);
    }
}
