package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Piracy check (is_use_piracy): the app counts as genuine only when a store installed it, i.e. the package manager
 * names an installer for this package. A copy side-loaded by hand has none.
 */
final class PiracyChecker {

	static boolean isGenuine() {
		Context context = Start.activity;
		String installer = null;
		try {
			PackageManager pm = context.getPackageManager();
			if (Build.VERSION.SDK_INT >= 30)
				installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
			else
				installer = pm.getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
			AppUtils.log(e);
		}
		AppUtils.log("PiracyChecker: installer = " + installer);
		return installer != null && installer.length() > 0;
	}
}
