/*
 * Requests the phone-state permission through DeviceInfo, then logs the result read from
 * DeviceInfo.phonePermissionGranted. requestPhonePermission runs it on its own thread.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.Manifest;
import com.solsatra.android.wrapper.DeviceInfo;

final class PhonePermissionRequest implements Runnable {
	public final void run() {
		DeviceInfo.requestPhonePermission(Manifest.permission.READ_PHONE_STATE);

        if(DeviceInfo.phonePermissionGranted) {
            AppUtils.logDebug("Have permission Phone");

        } else {
        	AppUtils.logDebug(" Dont Have permission Phone");
        }
	}
}
