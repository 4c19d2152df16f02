package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Piracy check (is_use_piracy): the app counts as genuine only when the store installed it, i.e. the package manager
 * names the store as this package's installer. A copy side-loaded by hand names none, or the package installer.
 */
final class PiracyChecker {

	private static final String STORE = "com.android.vending";

	static boolean isGenuine() {
		Context context = Start.activity;
		String installer = null;
		try {
			PackageManager pm = context.getPackageManager();
			// getInstallSourceInfo exists only from API 30 on, and older releases use
			// getInstallerPackageName.
			if (Build.VERSION.SDK_INT >= 30)
				installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
			else
				installer = pm.getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
			// Any failure leaves installer null, which makes the check return false.
			AppUtils.log(e);
		}
		AppUtils.log("PiracyChecker: installer = " + installer);
		// Calling equals on the constant means a null installer gives false.
		return STORE.equals(installer);
	}
}
