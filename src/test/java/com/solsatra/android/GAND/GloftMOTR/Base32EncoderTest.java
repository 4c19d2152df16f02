package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base32EncoderTest {

	@Test
	public void encodesGroupsOfFiveBytesAndPadsTheRest() {
		Base32Encoder encoder = new Base32Encoder();
		assertEquals("ZW000000", new String(encoder.encode(new byte[] {(byte) 0xFF, 0, 0, 0, 0})));
		assertEquals("CR======", new String(encoder.encode("f".getBytes())));
		assertEquals(16, encoder.encode(new byte[7]).length);
		assertEquals(0, encoder.encode(new byte[0]).length);
	}
}
