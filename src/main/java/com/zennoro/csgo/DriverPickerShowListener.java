package com.zennoro.csgo;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import selection.DriverSelectionState;

/**
 * onShow handler: installs the save click listener on the dialog's positive button.
 * The save runs on a worker thread.
 */
public final class DriverPickerShowListener implements DialogInterface.OnShowListener {
    public final f.f_2 dialog;
    public final RadioGroup radioGroup;
    public final CsnoLauncher activity;
    public final DriverSelectionState driverState;
    public final LauncherStep onDone;

    public DriverPickerShowListener(RadioGroup radioGroup,
                                    LauncherStep onDone,
                                    CsnoLauncher activity,
                                    f.f_2 dialog,
                                    DriverSelectionState driverState) {
        this.radioGroup = radioGroup;
        this.onDone = onDone;
        this.activity = activity;
        this.dialog = dialog;
        this.driverState = driverState;
    }

    @Override
    public void onShow(DialogInterface unused) {
        // Replacing the button's click listener keeps the dialog open until the save result
        // decides whether to dismiss.
        View positiveButton = dialog.g_2.i;
        positiveButton.setOnClickListener(new DriverSaveClickListener(
                radioGroup, onDone, activity, dialog, driverState));
    }
}
