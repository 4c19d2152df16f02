package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** The promo screen over the game: from the options menu, its pages and list, a game's URL, back to the game. */
@RunWith(J2meTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InGamePromoTest {

    private static void waitFrames(int frames) throws InterruptedException {
        int until = GameController.frameCount + frames;
        for (int i = 0; i < 400 && GameController.frameCount < until; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bitmap screen(GloftMOTR game) {
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        game.getWindow().getDecorView().draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels of about the colour (edges are smoothed), and the lowest row that has one (-1 if none). */
    private static int[] find(Bitmap bitmap, int rgb) {
        int[] found = {0, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // The channel differences, added up, must be under 40, so smoothed edges still
                // count. 0xF07000 against 0xFC7804 gives 12 + 8 + 4 = 24.
                if (Math.abs((p >> 16 & 255) - (rgb >> 16)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255))
                        + Math.abs((p & 255) - (rgb & 255)) < 40) {
                    found[0]++;
                    // Rows are scanned top to bottom, so this ends on the lowest matching row.
                    found[1] = y;
                }
            }
        }
        return found;
    }

    private static void key(GloftMOTR game, int code) throws InterruptedException {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        waitFrames(6);
    }

    private static void touch(GloftMOTR game, int x, int y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t; the up comes 50 ms later.
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFrames(6);
    }

    /** The game with its options menu's "More games" chosen. */
    private static ActivityController<GloftMOTR> openPromo() throws InterruptedException {
        ActivityController<GloftMOTR> controller =
                Robolectric.buildActivity(GloftMOTR.class, new Intent().putExtra("IS_DEMO", "demo")).setup();
        GloftMOTR game = controller.get();
        // the game's screen fit relaunches its intent once, single top: off the queue, so that only the browser is left
        assertEquals(GloftMOTR.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        waitFrames(10);
        RoboMenu menu = new RoboMenu(game);
        game.onCreateOptionsMenu(menu);
        // True only when the current screen has menu items.
        assertTrue(game.onPrepareOptionsMenu(menu));
        assertEquals("More games", menu.getItem(0).getTitle());
        // The options panel passes the choice on to onOptionsItemSelected.
        game.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        waitFrames(1);
        return controller;
    }

    @Test
    public void thePromoOpensFromTheMenuPagesOpensAGameUrlAndGoesBackToTheGame() throws Exception {
        // The URL below expects this name with its space removed.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("Vodafone UK");
        ActivityController<GloftMOTR> controller = openPromo();
        GloftMOTR game = controller.get();
        Bitmap loading = screen(game);
        // While loading, the screen shows white and none of the sky colour.
        assertTrue("loading bar", find(loading, 0xFFFFFF)[0] > 1000);
        assertEquals("black screen", 0, find(loading, 0x87CEEB)[0]);

        waitFrames(15);
        // More than 30000 of 384000 pixels means the page fills much of the screen.
        assertTrue("first game's page", find(screen(game), 0x2040D0)[0] > 30000);
        key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("second game's page", find(screen(game), 0xA000B0)[0] > 30000);
        key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        Bitmap list = screen(game);
        assertTrue("new games list", find(list, 0x00A000)[0] > 1000);
        // The highlight's lowest row; moving down must push it lower.
        int highlight = find(list, 0xFC7804)[1];
        key(game, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue("second row chosen", find(screen(game), 0xFC7804)[1] > highlight);

        key(game, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent browser = null;
        // Polls for up to 100 * 25 ms = 2.5 s, since the browser start comes after the key's
        // frames.
        for (int i = 0; i < 100 && browser == null; i++) {
            Thread.sleep(25);
            browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the browser opens", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        assertTrue(url, url.startsWith("http://ingameads.example/redir/?from=GloftMOTR&op=VodafoneUK&game=DIG1&ver=1.0.0&d="));
        assertTrue(url, url.endsWith("&lg=EN"));

        Thread.sleep(500); // the promo comes back to its page 200 ms after the browser opened
        key(game, KeyEvent.KEYCODE_BACK);
        assertTrue("back in the game", find(screen(game), 0x87CEEB)[0] > 1000);
        assertEquals(27, GameController.gameState);
        controller.pause().stop().destroy();
    }

    @Test
    public void touchesTurnPagesAndTheBackSoftkeyReturnsToTheGame() throws Exception {
        ActivityController<GloftMOTR> controller = openPromo();
        GloftMOTR game = controller.get();
        waitFrames(15);
        // The right edge's middle turns the page; the bottom-right corner below is the back
        // softkey.
        touch(game, 780, 240);
        assertTrue("second game's page", find(screen(game), 0xA000B0)[0] > 30000);
        touch(game, 750, 460);
        assertTrue("back in the game", find(screen(game), 0x87CEEB)[0] > 1000);
        controller.pause().stop().destroy();
    }
}
