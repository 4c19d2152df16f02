package com.solsatra.android.wrapper;

import com.solsatra.android.GAND.GloftMOTR.Base32Encoder;

/**
 * Encodes the ids IgpUrlBuilder puts in the loading URL (the one sent with enc=1), in the project's base 32.
 * A missing id encodes to "".
 */
final class IdEncoder {

	static String encode(String id) {
		if (id == null)
			return "";
		// getBytes uses the platform charset, which is UTF-8 on Android.
		return new String(new Base32Encoder().encode(id.getBytes()));
	}
}
