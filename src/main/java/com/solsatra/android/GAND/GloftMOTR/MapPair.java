package com.solsatra.android.GAND.GloftMOTR;

import java.util.HashMap;

/**
 * Holds two maps that are passed around together.
 */
public final class MapPair
{
	HashMap firstMap;
	HashMap secondMap;
	
	public MapPair(HashMap first, HashMap second)
	{
		firstMap = first;
		secondMap = second;
	}
}
