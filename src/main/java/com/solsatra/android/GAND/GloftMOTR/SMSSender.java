/*
 * Shows a sending screen and reads the server number and text from its intent extras, then starts
 * an SmsSenderDelayTask on a new thread. sendSms sends the text and registers an SmsSentReceiver
 * for the SMS_SENT broadcast it requests. A countdown runs while the window has focus, and losing
 * focus cancels it.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.gsm.SmsManager;
import android.view.KeyEvent;
import com.solsatra.android.wrapper.SystemUiHelper;

public class SMSSender extends Activity {
	private String serverNumber;
	private String smsContent;
	
	Activity activity = null;
	
	/**
	 * Static, so cancelTimer can stop it without an instance; each focus gain replaces the
	 * reference, and only the latest timer is cancelled.
	 */
	private static CountDownTimer timeoutTimer = null;
    
    int timeoutMs = 40000;
    
    int intervalMs = 1000;
	
	 static void cancelTimer() {
        if (timeoutTimer != null){
            timeoutTimer.cancel();
        }    	
    }
	
	public final void sendSms() {
		AppUtils.log("SMSSender: ***** sendSMS()***** ");
		// ---when the SMS has been sent---
		
		String SENT = "SMS_SENT";

		// The PendingIntent broadcasts SMS_SENT when the send completes; the receiver is
		// registered before sending so that broadcast has a listener.
		PendingIntent sentPI = PendingIntent.getBroadcast(
				this, 0, new Intent(
						SENT), 0);
		this.registerReceiver(new SmsSentReceiver(this),
				new IntentFilter(SENT));

		SmsManager manager = SmsManager.getDefault();
		manager.sendTextMessage(serverNumber, null,
				smsContent, sentPI, null);

		AppUtils.log("***** Sent! ***** ");        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		
		Resources		myResources	= getResources();
		// A shared drawable from SmsModel takes priority over the packaged background.
		if (SmsModel.backgroundDrawable == null) {
			Drawable backgroundDrawable = myResources.getDrawable(R.drawable.background_sms);
			getWindow().setBackgroundDrawable(backgroundDrawable);
		} else {
			getWindow().setBackgroundDrawable(SmsModel.backgroundDrawable);
		}

		setContentView(R.layout.layout_sms_sending);
		this.serverNumber = activity.getIntent().getStringExtra("SMS_SERVER_NUMBER");
		this.smsContent = activity.getIntent().getStringExtra("SMS_TEXT");
		
		AppUtils.log("***** m_strSMSServerNumber: " + serverNumber);                
		AppUtils.log("***** m_strSMSContent: " + smsContent);        
		Thread thread = new Thread(new SmsSenderDelayTask(this));
		thread.start();
	}
	
   @Override
   public void onDestroy() {
	   AppUtils.log("SMSSender: ***** onDestroy() ***** ");
	   super.onDestroy();
   }
   
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		AppUtils.log("***** onKeyDown(), keyCode: " + keyCode + ", event: " + event);               
		if (getWindow() != null) {
			// Home and Back report unhandled; every other key is consumed while a window exists.
			if (keyCode == KeyEvent.KEYCODE_HOME ||
				keyCode == KeyEvent.KEYCODE_BACK ) {
				return false;
			}
			return true;
		}

		return false;
	};
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);            
        AppUtils.log("SMSSender: ***** onWindowFocusChanged() ***** hasFocus: " + hasFocus);   
        SystemUiHelper.setLowProfileMode(this);
        if (hasFocus) {
            if (this.timeoutMs > 0) {
                // A timeout shorter than one tick cannot count down, so the activity ends at once
                // with result 2; with 40000 and 1000, a 40-tick timer starts.
                if (this.timeoutMs < this.intervalMs) {
                    activity.setResult(2);
                    finish();
                } else {
                    timeoutTimer = new SmsCountdownTimer(this, this.timeoutMs, this.intervalMs);                
                    timeoutTimer.start();
                }
            }            
        } else {
            cancelTimer();
        }
    }
}
