package com.zennoro.csgo;

import android.content.DialogInterface;

/**
 * Clears {@link BlackScreenGuard#rescuePending} when the rescue dialog is
 * cancelled, so the dialog can be shown again.
 */
public final class BlackScreenCancelListener implements DialogInterface.OnCancelListener {
    public final BlackScreenGuard guard;
    public BlackScreenCancelListener(BlackScreenGuard guard){ this.guard = guard; }
    /**
     * Cancel, via back or an outside tap, must clear the flag too, or the notice could never
     * reopen the dialog.
     */
    @Override public final void onCancel(DialogInterface dialog){ guard.rescuePending = false; }
}
