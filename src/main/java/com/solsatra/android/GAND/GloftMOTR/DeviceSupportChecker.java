/*
 * Checks whether the running device appears in the supported lists held by Start and, if not,
 * shows a dialog that leads to exiting the game. The two comma-separated lists are paired by
 * index, so entry i of the model list goes with entry i of the manufacturer list. The dialog's
 * button, cancel and back-key listeners each call Start.activity.exitGame().
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.AlertDialog;
import android.os.Build;

public final class DeviceSupportChecker {
    private static String supportedModels = "";
    private static String supportedManufacturers = "";

    public static boolean isDeviceSupported() {
        supportedModels = Start.hepSupportedModel;
        supportedManufacturers = Start.hepSupportedManufacture;
        String[] models = supportedModels.split(",");
        String[] manufacturers = supportedManufacturers.split(",");
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        AppUtils.log("------------- Build.MANUFACTURER: " + manufacturer + " -----------------");
        AppUtils.log("------------- Build.MODEL: " + model + " -----------------");
        AppUtils.log("------------- supportedManufactures: " + supportedManufacturers + " -----------------");
        AppUtils.log("------------- supportedModels: " + supportedModels + " -----------------");

        // Only pairs present in both lists are checked; for example, models "A, B" with
        // manufacturers "X" give one pair, so only model A from maker X passes.
        int len = models.length > manufacturers.length ? manufacturers.length : models.length;

        boolean isTrue = false;
        for (int i = 0; i < len; i++) {
            // Entries are trimmed but compared case-sensitively with the exact Build values.
            if ((models[i].trim().equals(model)) && (manufacturers[i].trim().equals(manufacturer))) {
                isTrue = true;
                break;
            }
        }
        if (!isTrue) {
            // The placeholder gets the raw, untrimmed model list.
            String message = Start.activity.getResources().getString(R.string.HEP_DEVICE_INVALID).replace("(DEVICE_NAMES)", supportedModels);

            // Not cancelable, so it stays until an exit listener fires; this method still returns
            // false at once without waiting.
            AlertDialog dialog = new AlertDialog.Builder(Start.activity)
                    .setMessage(message)
                    .setOnKeyListener(new ExitOnKeyListener())
                    .setCancelable(false)
                    .setOnCancelListener(new ExitOnCancelListener())
                    .setNeutralButton(Start.activity.getResources().getString(R.string.COMMAND_OK), new ExitOnClickListener())
                    .create();
            dialog.show();
        }
        return isTrue;
    }
}
