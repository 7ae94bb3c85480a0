/*
 * Handles a Save tap. It reads the checked option's tag, locks the Save button and runs
 * DriverSaveTask on a new thread, which posts its outcome back to the UI thread.
 */
package com.zennoro.csgo;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import selection.DriverSelectionState;

/** Positive-button onClick: reads the selected tag and starts the save task. */
public final class DriverSaveClickListener implements View.OnClickListener {
    public final RadioGroup radioGroup;
    public final AlertDialog dialog;
    public final CsnoLauncher activity;
    public final DriverSelectionState driverState;
    public final LauncherStep onDone;

    public DriverSaveClickListener(RadioGroup radioGroup,
                                   LauncherStep onDone,
                                   CsnoLauncher act,
                                   AlertDialog dialog,
                                   DriverSelectionState driverState) {
        this.radioGroup = radioGroup;
        this.dialog = dialog;
        this.activity = act;
        this.driverState = driverState;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        // With nothing checked, the id is -1 and no view is found, so the tap does nothing.
        RadioButton selected = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        if (selected == null) {
            return;
        }
        // The tag is "auto" or an entry identifier, as set by GraphicsDriverPicker.
        String tag = (String) selected.getTag();
        // Disabling the button first stops a second tap from starting a parallel save; only a
        // failed save turns it back on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        Thread saveTask = new Thread(
                new DriverSaveTask(activity, driverState, tag, dialog, onDone),
                "csno-driver-save");
        saveTask.start();
    }
}
