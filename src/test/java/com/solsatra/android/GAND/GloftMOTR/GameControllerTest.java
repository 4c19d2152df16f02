package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import javax.microedition.J2meTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(J2meTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameControllerTest {

    /**
     * Waits until frameCount has grown by frames, at most 400 tries of 25 ms (10 s), without
     * failing on a timeout. Idling the main looper runs the posted UI work.
     */
    private static void waitFrames(int frames) throws InterruptedException {
        int until = GameController.frameCount + frames;
        for (int i = 0; i < 400 && GameController.frameCount < until; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Alpha is masked off, so only the exact RGB counts.
     */
    private static int count(Bitmap bitmap, int rgb) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if ((bitmap.getPixel(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void playDemoShowsTheLevelWhileFramesKeepComing() throws Exception {
        ActivityController<GloftMOTR> controller =
                Robolectric.buildActivity(GloftMOTR.class, new Intent().putExtra("IS_DEMO", "demo")).setup();
        waitFrames(20);
        // The second wait is measured from here, so at least 10 more frames must follow.
        int frames = GameController.frameCount;
        waitFrames(10);
        assertTrue(MIDlet.isDemo);
        assertTrue(GameController.frameCount >= frames + 10);
        assertTrue(GameController.gameState == 27);

        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // The bitmap matches the 800x480 screen of the qualifiers.
        controller.get().getWindow().getDecorView().draw(new Canvas(bitmap));
        new File("target").mkdirs();
        // Saved so the frame can be looked at after the run.
        FileOutputStream out = new FileOutputStream("target/game-demo.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The thresholds are pixel counts, out of 384000.
        assertTrue("sky", count(bitmap, 0x87CEEB) > 1000);
        assertTrue("ground", count(bitmap, 0x8B5A2B) > 1000);
        assertTrue("bike", count(bitmap, 0xD02020) > 50);
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void onAnotherScreenTheGameFitsKeepingItsAspectWithOneStart() throws Exception {
        ActivityController<GloftMOTR> controller =
                Robolectric.buildActivity(GloftMOTR.class, new Intent().putExtra("IS_DEMO", "demo")).setup();
        waitFrames(5);
        // 800x480 on 1280x800: 1.6 on both axes, 16 px bands above and below
        assertEquals(1.6F, Display.scaleX, 0.001F);
        assertEquals(1.6F, Display.scaleY, 0.001F);
        assertEquals(0, Display.translateX);
        // 480 * 1.6 = 768, and (800 - 768) / 2 = 16.
        assertEquals(16, Display.translateY);
        assertEquals(800, Display.canvasWidth);
        assertEquals(480, Display.canvasHeight);
        // Fitting the screen starts the game again once, single top, so the start comes back as a
        // new intent rather than a second activity.
        Intent relaunch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(GloftMOTR.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(relaunch);
        waitFrames(5);
        // The new intent must not cause another start.
        assertNull("started once", shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(1.6F, Display.scaleX, 0.001F);
        controller.pause().stop().destroy();
    }

    @Test
    public void theFullGameRunsToo() throws Exception {
        ActivityController<GloftMOTR> controller =
                Robolectric.buildActivity(GloftMOTR.class, new Intent().putExtra("IS_FULL", "full")).setup();
        waitFrames(10);
        assertFalse(MIDlet.isDemo);
        assertTrue(GameController.gameState == 27);
        controller.pause().stop().destroy();
    }

    @Test
    public void offScreenArrowsMeetTheViewEdgeWhereTheLineToTheSpriteCrossesIt() {
        // the view's edge y = 5 from x 0 to 10, the line from (0, 0) to the sprite at (10, 10)
        int[] hit = new int[2];
        // hit receives the crossing point: y = 5 meets y = x at (5, 5).
        assertTrue(Util.intersectLines(0, 5, 10, 5, 0, 0, 10, 10, hit));
        assertEquals(5, hit[0]);
        assertEquals(5, hit[1]);
    }
}
