package com.solsatra.android.GAND.GloftMOTR;

import java.util.HashMap;

/**
 * Holds a profile's TnC texts and buy screen texts, each by language.
 */
public final class MapPair
{
	HashMap tncTexts;
	HashMap buyScreenTexts;
	
	public MapPair(HashMap tnc, HashMap buyScreen)
	{
		tncTexts = tnc;
		buyScreenTexts = buyScreen;
	}
}
