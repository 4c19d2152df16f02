/*
 * Turns a byte array into text over a 32-symbol alphabet. Each 5-byte group is packed into 40 bits
 * of a long and written as eight 5-bit symbols, most significant first. A final group of one to
 * four bytes sits in the same high positions with zero low bits. The symbol slots it cannot fill
 * are set to '=', so the output length is always a multiple of 8.
 */
package com.solsatra.android.GAND.GloftMOTR;

public class Base32Encoder {

	/**
	 * Base 32 alphabet without I, L, O and U, leaving 32 characters. All uppercase.
	 */
	private final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

	public final char[] encode(byte[] bytes) {
		assert bytes != null;
		// The bound keeps the size below int overflow: 1342177271 bytes give (1342177275 / 5) << 3
		// = 2147483640 chars, and five more bytes would need 2^31.
		assert bytes.length <= 1342177271; // padding to get multiple of 8 isn't possible
		// Rounds up to whole groups: 7 bytes give (11 / 5) << 3 = 16 chars, and empty input gives
		// an empty array with nothing written.
		final char[] ret = new char[(bytes.length + 4) / 5 << 3]; // Math.ceil(bytes.length / 5) << 3
		int pos = 0;
		int p = 0;
		while (pos + 4 < bytes.length) { // full groups of 5 bytes
			// The & 0xff stops negative bytes from sign-extending, and the long holds all 40 bits.
			long out = ((long) (bytes[pos] & 0xff)) << 32 | ((long) (bytes[pos + 1] & 0xff)) << 24
					| ((long) (bytes[pos + 2] & 0xff)) << 16 | ((long) (bytes[pos + 3] & 0xff)) << 8
					| (bytes[pos + 4] & 0xff);
			// Shifts from 35 down to 0 select the eight symbols; a first byte of 0xFF gives index
			// 31, 'Z'.
			ret[p]     = ALPHABET[(int) (0x1F & (out >> 35))];
			ret[p + 1] = ALPHABET[(int) (0x1F & (out >> 30))];
			ret[p + 2] = ALPHABET[(int) (0x1F & (out >> 25))];
			ret[p + 3] = ALPHABET[(int) (0x1F & (out >> 20))];
			ret[p + 4] = ALPHABET[(int) (0x1F & (out >> 15))];
			ret[p + 5] = ALPHABET[(int) (0x1F & (out >> 10))];
			ret[p + 6] = ALPHABET[(int) (0x1F & (out >> 5))];
			ret[p + 7] = ALPHABET[(int) (0x1F & out)];
			pos += 5;
			p += 8;
		}
		// Leftover bytes map to symbols as follows: 4 give 7 symbols and one '=', 3 give 5 and
		// three, 2 give 4 and four, and 1 gives 2 and six.
		if (pos + 4 == bytes.length) {
			// last 4 bytes = 32 bits = 7 symbols
			long out = ((long) (bytes[pos] & 0xff)) << 32 | ((long) (bytes[pos + 1] & 0xff)) << 24 | ((long) (bytes[pos + 2] & 0xff)) << 16 | ((long) (bytes[pos + 3] & 0xff)) << 8;
			ret[p]     = ALPHABET[(int) (0x1F & (out >> 35))];
			ret[p + 1] = ALPHABET[(int) (0x1F & (out >> 30))];
			ret[p + 2] = ALPHABET[(int) (0x1F & (out >> 25))];
			ret[p + 3] = ALPHABET[(int) (0x1F & (out >> 20))];
			ret[p + 4] = ALPHABET[(int) (0x1F & (out >> 15))];
			ret[p + 5] = ALPHABET[(int) (0x1F & (out >> 10))];
			ret[p + 6] = ALPHABET[(int) (0x1F & (out >> 5))];
			p += 7;
			ret[p] = '=';
		}  else if (pos + 3 == bytes.length) {
			// last 3 bytes = 24 bits = 5 symbols
			long out = ((long) (bytes[pos] & 0xff)) << 32 | ((long) (bytes[pos + 1] & 0xff)) << 24 | ((long) (bytes[pos + 2] & 0xff)) << 16;
			ret[p] = ALPHABET[(int) (0x1F & (out >> 35))];
			ret[p + 1] = ALPHABET[(int) (0x1F & (out >> 30))];
			ret[p + 2] = ALPHABET[(int) (0x1F & (out >> 25))];
			ret[p + 3] = ALPHABET[(int) (0x1F & (out >> 20))];
			ret[p + 4] = ALPHABET[(int) (0x1F & (out >> 15))];
			ret[p + 5] = '=';
			ret[p + 6] = '=';
			p += 7;
			ret[p] = '=';
		}  else if (pos + 2 == bytes.length) {
			// last 2 bytes = 16 bits = 4 symbols
			long out = ((long) (bytes[pos] & 0xff)) << 32 | ((long) (bytes[pos + 1] & 0xff)) << 24;
			ret[p] = ALPHABET[(int) (0x1F & (out >> 35))];
			ret[p + 1] = ALPHABET[(int) (0x1F & (out >> 30))];
			ret[p + 2] = ALPHABET[(int) (0x1F & (out >> 25))];
			ret[p + 3] = ALPHABET[(int) (0x1F & (out >> 20))];
			ret[p + 4] = '=';
			ret[p + 5] = '=';
			ret[p + 6] = '=';
			p += 7;
			ret[p] = '=';
		} else if (pos + 1 == bytes.length) {
			// last byte = 8 bits = 2 symbols
			long out = ((long) (bytes[pos] & 0xff)) << 32;
			ret[p] = ALPHABET[(int) (0x1F & (out >> 35))];
			ret[p + 1] = ALPHABET[(int) (0x1F & (out >> 30))];
			ret[p + 2] = '=';
			ret[p + 3] = '=';
			ret[p + 4] = '=';
			ret[p + 5] = '=';
			ret[p + 6] = '=';
			p += 7;
			ret[p] = '=';
		}
		return ret;
	}
}
