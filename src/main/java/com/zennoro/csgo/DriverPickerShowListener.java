/*
 * Installs the picker's Save handler once the dialog is showing. The handler is set directly on
 * the positive button view rather than through the dialog builder, so whether the dialog closes is
 * left to the save result.
 */
package com.zennoro.csgo;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import selection.DriverSelectionState;

/**
 * onShow handler: installs the save click listener on the dialog's positive button.
 * The save runs on a worker thread.
 */
public final class DriverPickerShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final RadioGroup radioGroup;
    public final CsnoLauncher activity;
    public final DriverSelectionState driverState;
    public final LauncherStep onDone;

    public DriverPickerShowListener(RadioGroup radioGroup,
                                    LauncherStep onDone,
                                    CsnoLauncher activity,
                                    AlertDialog dialog,
                                    DriverSelectionState driverState) {
        this.radioGroup = radioGroup;
        this.onDone = onDone;
        this.activity = activity;
        this.dialog = dialog;
        this.driverState = driverState;
    }

    @Override
    public void onShow(DialogInterface unused) {
        // AlertDialog creates its buttons during show, so getButton is only usable from here on.
        View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the view's click listener skips the dialog's automatic dismiss on a positive
        // click.
        positiveButton.setOnClickListener(new DriverSaveClickListener(
                radioGroup, onDone, activity, dialog, driverState));
    }
}
