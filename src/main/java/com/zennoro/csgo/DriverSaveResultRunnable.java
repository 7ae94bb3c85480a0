/*
 * Applies a save outcome on the UI thread. A failure leaves the picker open for another try, and
 * success closes it and continues the launch chain.
 */
package com.zennoro.csgo;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** Result-with-saved handler: continues the post-save chain on main. */
public final class DriverSaveResultRunnable implements Runnable {
    public final CsnoLauncher activity;
    public final boolean saved;
    public final AlertDialog dialog;
    public final LauncherStep onSuccess;

    public DriverSaveResultRunnable(CsnoLauncher act, boolean saved, AlertDialog dialog, LauncherStep onSuccess) {
        this.activity = act;
        this.saved = saved;
        this.dialog = dialog;
        this.onSuccess = onSuccess;
    }

    @Override
    public void run() {
        CsnoLauncher act = activity;
        // Once the activity is finishing or destroyed, its dialog and toasts are no longer
        // touched.
        if (act.isFinishing() || act.isDestroyed()) {
            return;
        }
        if (!saved) {
            // Re-enables the button that DriverSaveClickListener disabled, so the user can pick
            // again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            Toast.makeText(
                    act,
                    SignatureGuard.pickLocalized(
                            act,
                            "选择未保存，请重新选择",
                            "Could not save selection. Choose again.",
                            "Seçim kaydedilemedi. Tekrar seçin."),
                    Toast.LENGTH_LONG).show();
        } else {
            // Dismisses before running onSuccess, so the next step starts without the picker on
            // screen.
            dialog.dismiss();
            onSuccess.run();
        }
    }
}
