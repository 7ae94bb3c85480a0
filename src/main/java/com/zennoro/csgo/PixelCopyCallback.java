/*
 * Forwards a PixelCopy completion code to the guard by posting a ScreenActionRunnable with action
 * 2 on guard.mainHandler.
 */
package com.zennoro.csgo;

import android.view.PixelCopy;

import app.task.ScreenActionRunnable;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final BlackScreenGuard guard;

    public PixelCopyCallback(BlackScreenGuard guard) {
        this.guard = guard;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        guard.mainHandler.post(new ScreenActionRunnable(guard, result, 2));
    }
}
