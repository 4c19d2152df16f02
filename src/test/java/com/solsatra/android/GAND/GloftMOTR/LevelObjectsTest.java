package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import javax.microedition.J2meTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The shipped level's objects, met by setting the bike down on them (RaceController.setOrigin) in the running game. */
@RunWith(J2meTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LevelObjectsTest {
    private ActivityController<GloftMOTR> game;

    @Before
    public void start() throws Exception {
        // The phone's media player knows the shipped tones.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        game = startGame();
    }

    @After
    public void stop() {
        game.pause().stop().destroy();
    }

    private static ActivityController<GloftMOTR> startGame() throws InterruptedException {
        ActivityController<GloftMOTR> game =
                Robolectric.buildActivity(GloftMOTR.class, new Intent().putExtra("IS_FULL", "full")).setup();
        waitFrames(5);
        return game;
    }

    private static void waitFrames(int frames) throws InterruptedException {
        int until = GameController.frameCount + frames;
        for (int i = 0; i < 400 && GameController.frameCount < until; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sets the bike's frame down at world pixels (x, y) and lets the given frames run. */
    private static void ride(int x, int y, int frames) throws InterruptedException {
        synchronized (GameController.class) {
            GameController.race.setOrigin(x, y);
        }
        waitFrames(frames);
    }

    /** The level sprite of the given type at x (tools/gamedata.py). */
    private static SpriteManager sprite(int type, int x) {
        for (int i = 0; i < GameController.levelSprites.length; i++) {
            if (GameController.levelSprites[i].type == type && GameController.levelSprites[i].worldX == x) {
                return GameController.levelSprites[i];
            }
        }
        throw new AssertionError("no sprite " + type + " at " + x);
    }

    @Test
    public void pickupsGiveFuelVanishCountUpAndTheTargetCompletesTheLevel() throws Exception {
        assertEquals(30, RaceController.boostFuel);
        ride(600, 205, 3);
        assertEquals(60, RaceController.boostFuel);
        assertFalse(sprite(47, 600).visible);
        ride(1400, 205, 3);
        assertEquals(90, RaceController.boostFuel);
        waitFrames(10);
        synchronized (GameController.class) {
            for (int layer = 0; layer < GameController.layers.length; layer++) {
                for (int i = 0; i < GameController.layers[layer].size(); i++) {
                    assertTrue("taken effect gone", ((SpriteManager) GameController.layers[layer].elementAt(i)).type != 91);
                }
            }
        }

        ride(900, 205, 3);
        assertEquals(1, GameController.pickupCount);
        // The sound worker loads the tone into a player (slow the first time) and starts it.
        for (int i = 0; i < 100 && !TileLayerSoundManager.isPlaying(0); i++) {
            waitFrames(1);
        }
        assertEquals(25, TileLayerSoundManager.getPlayingId(0));
        assertTrue("pickup sound plays", TileLayerSoundManager.isPlaying(0));

        assertEquals(0L, GameController.completedLevels);
        ride(1300, 205, 3);
        assertEquals(1, GameController.specialPickupCount);
        assertEquals(0L, GameController.completedLevels);
        ride(2450, 205, 3);
        assertEquals(2, GameController.specialPickupCount);
        assertEquals(1L, GameController.completedLevels);
        assertEquals(1, GameController.pickupCount);
    }

    @Test
    public void pushZoneCrumblingPlatformAndBoosterMoveTheBike() throws Exception {
        ride(3060, 205, 15);
        assertTrue("push zone", GameController.race.player.getVelocity().x > 1.0F);

        ride(1050, 210, 5);
        assertNotNull(sprite(20, 1050).target);
        waitFrames(15);
        assertFalse(sprite(20, 1050).visible);
        assertNull("broken platform leaves the world", sprite(20, 1050).target);

        ride(1700, 205, 2);
        assertTrue("booster", GameController.race.player.getVelocity().x > 5.0F);
    }

    @Test
    public void aCrashRestartsAtTheLastCheckpointWithPickupsAsTheTypesSay() throws Exception {
        ride(900, 205, 3);
        ride(1200, 205, 3);
        assertEquals(sprite(44, 1200).id, SpriteManager.activatedId);
        ride(1400, 205, 3);
        ride(1700, 205, 3);
        ride(1300, 205, 3);
        assertEquals(2, GameController.pickupCount);
        assertEquals(1, GameController.specialPickupCount);
        synchronized (GameController.class) {
            assertTrue(GameController.selectTarget());
        }
        waitFrames(15);
        assertEquals(27, GameController.gameState);
        assertEquals(1140 / 36.0F, GameController.race.player.getPosition().x, 1.0F);
        // Collectibles taken since the checkpoint come back off the count; the one before it stays taken.
        assertEquals(1, GameController.pickupCount);
        assertEquals(0, GameController.specialPickupCount);
        assertTrue(sprite(48, 1700).active && !sprite(48, 1700).done);
        assertTrue(sprite(48, 1300).active);
        assertFalse(sprite(48, 900).active);
        // A taken fuel pickup is back, and gives fuel once more.
        assertTrue(sprite(47, 1400).visible);
        int fuel = RaceController.boostFuel;
        ride(1400, 205, 3);
        assertEquals(Math.min(100, fuel + 30), RaceController.boostFuel);
        ride(1700, 205, 3);
        assertEquals(2, GameController.pickupCount);
    }

    @Test
    public void theFinishEndsTheRaceSavesAndTheProgressIsThereOnTheNextStart() throws Exception {
        ride(3600, 205, 3);
        assertEquals(41, GameController.gameState);
        float x = GameController.race.player.getPosition().x;
        waitFrames(10);
        assertEquals("the race stops", x, GameController.race.player.getPosition().x, 0.0F);
        assertTrue(GameController.isInputLocked());
        assertEquals(1L, GameController.completedLevels);
        waitFrames(100);
        assertEquals("the level starts again", 27, GameController.gameState);
        assertEquals(260 - 60, (int) (GameController.race.player.getPosition().x * 36.0F), 30);

        game.pause().stop().destroy();
        GameController.completedLevels = 0L;
        game = startGame();
        assertEquals(1L, GameController.completedLevels);
    }
}
