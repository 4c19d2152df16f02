package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(javax.microedition.J2meTestRunner.class)
public class SmsProfileManagerTest {

	@Test
	public void bundledProfileLineIsTheProfileOfAMatchingCarrierOnly() {
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		// The embedded profile line is picked by SmsModel.MCC and MNC, set directly here. MNC 99
		// matches no line, so the result is null.
		SmsModel.MCC = "234";
		SmsModel.MNC = "15";
		SmsProfile profile = SmsProfileManager.loadEmbeddedProfile();
		assertEquals("1", profile.getValue(0));
		assertEquals("GB", profile.getCountry().countryCodeIso2);
		// This is the same number the order SMS goes to in StartTest's recovery test.
		assertEquals("84001", profile.getValue(12));
		// The <formatted_price> placeholder comes back unfilled from the profile.
		assertEquals("Buy the full game for <formatted_price>.", profile.getProperty(14, 2));

		SmsModel.MNC = "99";
		assertNull(SmsProfileManager.loadEmbeddedProfile());
	}
}
