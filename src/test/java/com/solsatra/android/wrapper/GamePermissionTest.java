package com.solsatra.android.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import javax.microedition.J2meTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J2meTestRunner is needed because GamePermission reaches javax.microedition classes, which the
 * plain Robolectric runner leaves outside the sandbox.
 */
@RunWith(J2meTestRunner.class)
public class GamePermissionTest {

	/**
	 * DeviceInfo keeps these in static fields, which can outlive one test. Reset them so the next
	 * test starts with no context, no request flag and SMS mode 0.
	 */
	@After
	public void clearStatics() {
		DeviceInfo.setContext(null);
		DeviceInfo.permissionRequested = false;
		DeviceInfo.smsMode = 0;
	}

	@Test
	public void smsRefusedForGoodOffersContinueWhichGoesOnWithoutIt() {
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		DeviceInfo.smsMode = 1;
		DeviceInfo.permissionRequested = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePermission.class);
		intent.putExtra("permission", new String[] { Manifest.permission.SEND_SMS });
		GamePermission activity = Robolectric.buildActivity(GamePermission.class, intent).setup().get();

		// This simulates the user refusing SEND_SMS.
		activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.SEND_SMS },
				new int[] { PackageManager.PERMISSION_DENIED });

		assertFalse(DeviceInfo.smsPermissionGranted);
		// The refusal is stored as a shared boolean under the permission's name.
		assertTrue(DeviceInfo.getSharedBoolean("game_permission_denied", false, Manifest.permission.SEND_SMS));
		// The positive button goes on without SMS. Idling the main looper runs what the click
		// posted, so the finish and its result are visible.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void theDialogsFollowTheWrappersLanguage() throws Exception {
		com.solsatra.android.GAND.GloftMOTR.AppUtils.setContext(RuntimeEnvironment.getApplication());
		// DemoUnlockSettings.setLanguage("SP") keeps the wrapper's code "es"
		com.solsatra.android.GAND.GloftMOTR.AppUtils.setPreference("PREFERENCES_GAME_LANGUAGE", "es");
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		DeviceInfo.smsMode = 1;
		DeviceInfo.permissionRequested = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePermission.class);
		intent.putExtra("permission", new String[] { Manifest.permission.SEND_SMS });
		Robolectric.buildActivity(GamePermission.class, intent).setup();

		// languageIndex is a private static field read by name, so renaming it breaks this test.
		java.lang.reflect.Field row = GamePermission.class.getDeclaredField("languageIndex");
		row.setAccessible(true);
		assertEquals("the SP (Spanish) row", 4, row.getInt(null));
	}
}
