/*
 * Marks an SMS send as pending and requests SEND_SMS. It sends the activity's SMS right away only
 * if DeviceInfo reports the permission granted; otherwise it only logs.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.Manifest;
import com.solsatra.android.wrapper.DeviceInfo;

final class SmsPermissionRequest implements Runnable {
	public final void run() {
		
		Start.smsPending = true;
		DeviceInfo.requestPermission(Manifest.permission.SEND_SMS, Start.activity);

        if(DeviceInfo.smsPermissionGranted) {
            AppUtils.logDebug("Have permission SMS");
            Start.activity.sendSmsMessage();

        } else {
        	AppUtils.logDebug(" Dont Have permission SMS");
        }
	}
}
