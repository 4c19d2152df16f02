package com.solsatra.config;

/**
 * Public static flags that any class can read or overwrite at runtime.
 */
public final class FeatureFlags
{
	public static boolean featureEnabled = true;
	public static boolean featureDisabled = false;
}
