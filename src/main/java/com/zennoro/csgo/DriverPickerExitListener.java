package com.zennoro.csgo;

import android.content.DialogInterface;

/** Negative button for the driver picker: marks the planned exit, runs the exit action. */
public final class DriverPickerExitListener implements DialogInterface.OnClickListener {
    public final CsnoLauncher activity;
    public final LauncherStep onExit;

    public DriverPickerExitListener(CsnoLauncher act, LauncherStep exitAction) {
        this.activity = act;
        this.onExit = exitAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Recorded before the exit action runs so the exit is reported as planned rather than as a
        // failure.
        ReportBridge.markPlannedExit("driver_picker_exit", activity);
        onExit.run();
    }
}
