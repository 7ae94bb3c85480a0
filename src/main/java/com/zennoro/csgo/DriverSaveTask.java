/*
 * Runs off the UI thread. It checks the chosen driver tag against the device's GPU profile,
 * commits it to the "csno_driver_selection" preferences, and always hands the outcome to
 * DriverSaveResultRunnable through runOnUiThread.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import selection.DriverSelectionState;

/** Worker-thread half of save: validates the choice, commits prefs, posts the result back. */
public final class DriverSaveTask implements Runnable {
    public final CsnoLauncher activity;
    public final DriverSelectionState driverState;
    public final String driverTag;
    public final AlertDialog dialog;
    public final LauncherStep onDone;

    public DriverSaveTask(CsnoLauncher act,
                          DriverSelectionState driverState,
                          String driverTag,
                          AlertDialog dialog,
                          LauncherStep onDone) {
        this.activity = act;
        this.driverState = driverState;
        this.driverTag = driverTag;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        GpuProfile report = driverState.report;
        CsnoLauncher act = activity;
        boolean saved = false;
        // When legacyAdreno is false, nothing is written and saved stays false.
        if (report.legacyAdreno) {
            String id = driverTag;
            // "auto" skips the driver checks and is stored as is.
            if (!"auto".equals(id)) {
                GpuDriver selected = SettingsManager.findDriverById(id);
                // The driver must be known, be listed as compatible with report.gpuId, and have an
                // empty describeDriver result; otherwise nothing is written.
                boolean safe = selected != null
                        && SettingsManager.getCompatibleDrivers(report.gpuId).contains(selected)
                        && GpuDriverManager.describeDriver(act, report, selected).isEmpty();
                if (!safe) {
                    saved = false;
                    act.runOnUiThread(new DriverSaveResultRunnable(act, saved, dialog, onDone));
                    return;
                }
            }
            SharedPreferences preferences = act.getSharedPreferences(
                    "csno_driver_selection", Context.MODE_PRIVATE);
            // The choice is stored per device, so deviceKey "abc" uses key "choice_abc".
            String prefKey = "choice_" + report.deviceKey;
            // commit writes synchronously and reports success, which becomes the saved flag.
            saved = preferences.edit()
                    .putString(prefKey, id)
                    .commit();
        }
        act.runOnUiThread(new DriverSaveResultRunnable(act, saved, dialog, onDone));
    }
}
