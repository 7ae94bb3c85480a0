package com.zennoro.csgo;

import android.view.PixelCopy;

import app.task.ScreenActionRunnable;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final BlackScreenGuard guard;

    public PixelCopyCallback(BlackScreenGuard blackScreenGuard) {
        this.guard = blackScreenGuard;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        BlackScreenGuard blackScreenGuard = this.guard;
        // The copy result is handed to the main thread, where the guard's state is updated.
        blackScreenGuard.mainHandler.post(new ScreenActionRunnable(blackScreenGuard, result, 2));
    }
}
