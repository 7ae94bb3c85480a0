package com.zennoro.csgo;

import android.app.AlertDialog;
import android.view.View;

/**
 * Click listener shared by the black-screen notice and the launcher.
 * {@code kind} 0 targets a {@link BlackScreenGuard}; any other kind
 * targets a {@link CsnoLauncher}.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public ClickDispatcher(int kind, Object target){ this.kind=kind; this.target=target; }
    /**
     * Runs on the UI thread; kind is fixed at construction and decides the cast of target.
     */
    @Override public final void onClick(View view){
        switch (kind){
            case 0: {
                /** Asks whether to reset the saved video settings. The pending
                 *  flag is cleared again by the negative button or on cancel. */
                BlackScreenGuard guard = (BlackScreenGuard) target;
                // The flag blocks a second dialog while one is open, so repeated taps on the
                // notice stack nothing; it is set before show() so even a fast double tap sees it.
                if (!guard.rescuePending) {
                    guard.rescuePending = true;
                    MainActivity activity = guard.activity;
                    new AlertDialog.Builder(activity)
                        .setTitle(DialogStore.getDialogText(activity, "rescue", "title"))
                        .setMessage(DialogStore.getDialogText(activity, "rescue", "body"))
                        .setPositiveButton(DialogStore.getDialogText(activity, "rescue", "button"),
                                new RescueDialogClickListener(guard, 0))
                        .setNegativeButton(DialogStore.getDialogText(activity, "rescue", "button2"),
                                new RescueDialogClickListener(guard, 1))
                        .setOnCancelListener(new BlackScreenCancelListener(guard))
                        .show();
                }
                break;
            }
            default: {
                // Any nonzero kind lands here, so the target must be a CsnoLauncher or the cast
                // throws ClassCastException.
                CsnoLauncher launcher = (CsnoLauncher) target;
                // A manual retry starts with a fresh automatic-retry budget.
                launcher.retryCount = 0;
                launcher.startDownload();
                break;
            }
        }
    }
}
