package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import javax.microedition.J2meTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Riding the demo's level: keys go to the game screen, whose frame loop steps the race in real time. */
@RunWith(J2meTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RidingTest {
    private ActivityController<GloftMOTR> game;

    @Before
    public void play() throws Exception {
        // The static keeps its value across tests. It starts false, so only the level's script
        // trigger can allow the boost.
        RaceController.boostAllowed = false;
        // setup() runs create, start and resume. The 20 frames after it must bring the game to
        // state 27 before any test.
        game = Robolectric.buildActivity(GloftMOTR.class, new Intent().putExtra("IS_DEMO", "demo")).setup();
        frames(20);
        assertEquals(27, GameController.gameState);
    }

    @After
    public void end() {
        game.pause().stop().destroy();
    }

    private static void frames(int n) throws InterruptedException {
        // Waits for n frames of the game's own loop, polling every 5 ms. After 12000 polls (about
        // a minute) it returns without failing, and the caller's assertions catch it.
        int until = GameController.frameCount + n;
        for (int i = 0; i < 12000 && GameController.frameCount < until; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void key(int code, boolean down) {
        game.get().dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code));
    }

    private void hold(int code, int n) throws InterruptedException {
        key(code, true);
        frames(n);
        key(code, false);
    }

    private static float x() {
        // The race is only touched under GameController's class lock, here and in every test.
        synchronized (GameController.class) {
            return GameController.race.player.getPosition().x;
        }
    }

    private static float vx() {
        synchronized (GameController.class) {
            return GameController.race.player.getVelocity().x;
        }
    }

    private static float angle() {
        synchronized (GameController.class) {
            return GameController.race.player.getAngle();
        }
    }

    /** Places the rig at rest at level pixel x, on the ground, as the game's own launch script does. */
    private static void placeAt(int x) {
        synchronized (GameController.class) {
            GameController.race.setOrigin(x, 220);
        }
    }

    /** A finger put down on the screen at (x, y), or lifted. */
    private void touch(int x, int y, boolean down) {
        long t = SystemClock.uptimeMillis();
        int action = down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
        // Down time and event time are the same, with no meta state.
        game.get().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The level sprite of the given type (the first, tools/gamedata.py). */
    private static SpriteManager sprite(int type) {
        for (int i = 0; i < GameController.levelSprites.length; i++) {
            if (GameController.levelSprites[i].type == type) {
                return GameController.levelSprites[i];
            }
        }
        // Fails with the type named rather than returning null.
        throw new AssertionError("no sprite " + type);
    }

    @Test
    public void throttleRidesForwardFastEnoughForTheFinishAndTheCameraFollows() throws Exception {
        float x0 = x();
        int view0 = GameController.viewX;
        // 60 frames are 3 s of throttle, so the loop runs at 20 frames per second.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 60);
        float travelled = x() - x0;
        // 3 s of throttle: at 4 units/s the finish (100 units on) is reached well inside the 60 s demo
        assertTrue("travelled " + travelled, travelled > 12.0F);
        assertTrue("camera", GameController.viewX - view0 > 300);
        assertTrue("upright", Math.abs(angle()) < 0.5F);
    }

    @Test
    public void brakeSlowsTheBikeThenReversesIt() throws Exception {
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
        float riding = vx();
        assertTrue(riding > 3.0F);
        key(KeyEvent.KEYCODE_DPAD_LEFT, true);
        // Holding brake first slows the bike, then 40 more frames take it backwards.
        frames(20);
        float slower = vx();
        frames(40);
        float reversing = vx();
        key(KeyEvent.KEYCODE_DPAD_LEFT, false);
        assertTrue(slower < riding - 1.0F);
        assertTrue("reversing " + reversing, reversing < -1.0F);
    }

    @Test
    public void leanBackIsTheStrongOneOnTheGroundAndBothTiltTheBikeInTheAir() throws Exception {
        float ground = angle();
        // DPAD_DOWN leans forward and DPAD_UP leans back.
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 5);
        float forwardOnGround = angle();
        frames(10);
        hold(KeyEvent.KEYCODE_DPAD_UP, 5);
        float backOnGround = angle();
        assertTrue("forward on the ground " + forwardOnGround, Math.abs(forwardOnGround - ground) < 0.15F);
        assertTrue("back on the ground " + backOnGround, backOnGround < ground - 0.3F);
        placeAt(200);
        frames(3);
        synchronized (GameController.class) {
            // Negative y pushes upward, so the lean keys below act in the air.
            GameController.race.pushAll(new Vec2(0.0F, -9.0F));
        }
        frames(3);
        float start = angle();
        hold(KeyEvent.KEYCODE_DPAD_UP, 6);
        float back = angle();
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 8);
        float forward = angle();
        // y is down in the physics world: lean back turns the nose up, counter-clockwise
        assertTrue("back " + start + " -> " + back, back < start - 0.2F);
        assertTrue("forward " + back + " -> " + forward, forward > back + 0.2F);
    }

    @Test
    public void boostSpendsFuelAndSpeedsUpOnlyWithThirtyFuel() throws Exception {
        // the level's script trigger, near the start, allows the boost
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
        assertTrue(RaceController.boostAllowed);
        placeAt(1000);
        frames(3);
        // One boost costs all 30 fuel.
        assertEquals(30, RaceController.boostFuel);
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 2);
        assertEquals(0, RaceController.boostFuel);
        assertTrue("boosted " + vx(), vx() > 8.0F);
        // the boost pushes for 3 frames
        frames(4);
        // The rig is placed at rest again once the 3-frame push has ended.
        placeAt(1000);
        frames(3);
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 2);
        frames(2);
        assertEquals(0, RaceController.boostFuel);
        // With no fuel the press does nothing and the rig stays near rest.
        assertTrue("not boosted " + vx(), Math.abs(vx()) < 1.0F);
    }

    @Test
    public void theBoostButtonHeldBoostsOnceAndEachPressAgain() throws Exception {
        // over the fuel pickup at 600 and the script trigger that allows the boost
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 45);
        assertEquals(60, RaceController.boostFuel);
        // the boost button, above the lean forward one at the bottom right
        touch(745, 325, true);
        frames(10);
        touch(745, 325, false);
        // Ten frames held spend only one boost's 30 fuel.
        assertEquals(30, RaceController.boostFuel);
        frames(2);
        touch(745, 325, true);
        frames(2);
        touch(745, 325, false);
        // A new press spends the next 30.
        assertEquals(0, RaceController.boostFuel);
    }

    @Test
    public void theCrumblingPlatformIsBackAfterARestartFromTheCheckpointBeforeIt() throws Exception {
        SpriteManager platform = sprite(20);
        placeAt(1050);
        frames(20);
        // After holding the bike for 20 frames, platform type 20 is gone: not visible and with no
        // target.
        assertTrue("broken", !platform.visible && platform.target == null);
        synchronized (GameController.class) {
            // Restarts the run from the checkpoint before the platform.
            assertTrue(GameController.selectTarget());
        }
        frames(15);
        assertTrue("restarted at " + x(), x() < 7.0F);
        assertTrue("back", platform.visible && platform.target != null);
        // and it holds the bike, and breaks, again
        placeAt(1050);
        frames(20);
        assertTrue("broken again", !platform.visible && platform.target == null);
    }

    @Test
    public void throttleHeldFromTheStartRidesOverTheRadialPushToTheFinish() throws Exception {
        SpriteManager push = sprite(14);
        boolean pushed = false;
        key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
        // Stops early once the state leaves 27.
        for (int i = 0; i < 500 && GameController.gameState == 27; i++) {
            frames(1);
            synchronized (GameController.class) {
                // Any contact on the push sprite's body in some frame counts as the bike reaching
                // it.
                pushed |= ((SceneObject) push.target).body.contacts != null;
            }
        }
        key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
        assertTrue("pushed", pushed);
        assertEquals("finish at " + x(), 41, GameController.gameState);
    }

    @Test
    public void theHazardCrashesTheRiderOnEveryPassAndTheRunRestartsAtTheCheckpoint() throws Exception {
        for (int pass = 0; pass < 2; pass++) {
            placeAt(1900);
            frames(3);
            key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
            // x falls to 20 or less once the run restarts.
            for (int i = 0; i < 100 && x() > 20.0F; i++) {
                frames(1);
            }
            key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
            // the checkpoint's place, 200 px from the level's left end
            assertTrue("pass " + pass + " restarted at " + x(), x() < 7.0F);
            assertEquals(27, GameController.gameState);
        }
    }

    @Test
    public void ridingOffTheGroundsEndRestartsAtTheCheckpoint() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_LEFT, true);
        float least = x();
        // The loop ends when x jumps more than 1 above the least seen, as the restart does, or
        // after 200 frames.
        for (int i = 0; i < 200 && x() <= least + 1.0F; i++) {
            least = Math.min(least, x());
            frames(1);
        }
        key(KeyEvent.KEYCODE_DPAD_LEFT, false);
        // Below -1 means past the ground's left end.
        assertTrue("went off the end " + least, least < -1.0F);
        assertTrue("restarted at " + x(), x() > 4.0F && x() < 7.0F);
    }
}
