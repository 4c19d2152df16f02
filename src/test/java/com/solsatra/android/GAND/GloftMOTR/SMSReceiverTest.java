package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(javax.microedition.J2meTestRunner.class)
public class SMSReceiverTest {

	/** an SMS-DELIVER PDU from 84001 with a GSM 7-bit text (letters, digits, space, ':') */
	private static byte[] pdu(String text) {
		// The last header byte is the character count. The cast keeps only its low eight bits, so
		// a text longer than 255 characters would give a wrong count.
		byte[] head = { 0x00, 0x04, 0x05, (byte) 0x81, 0x48, 0x00, (byte) 0xF1, 0x00, 0x00,
				0x21, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) text.length() };
		// Seven bits per character, packed with no gaps, so the text takes ceil(7n/8) bytes. For
		// example, 16 characters are 112 bits, which is 14 bytes.
		byte[] out = new byte[head.length + (text.length() * 7 + 7) / 8];
		System.arraycopy(head, 0, out, 0, head.length);
		// Bit b of character i goes to bit (7i+b) % 8 of byte (7i+b) / 8, low bits first. Only the
		// low seven bits of each char are written.
		for (int i = 0; i < text.length(); i++)
			for (int b = 0; b < 7; b++)
				if ((text.charAt(i) >> b & 1) != 0)
					out[head.length + (i * 7 + b) / 8] |= 1 << ((i * 7 + b) % 8);
		return out;
	}

	private static void receive(String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu(text) });
		new SMSReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	@Test
	public void anSmsWithoutThisInstallsUnlockCodeUnlocksNothing() {
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		AppUtils.setPreference("PREFERENCES_UNIQUE_CODE", "24680");

		// This code is not the stored unique code, so the game must stay locked.
		receive("Your code: 11111");
		assertFalse(AppUtils.getBooleanPreference("PREFERENCES_GAME_UNLOCKED"));
	}
}
