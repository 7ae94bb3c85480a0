package com.zennoro.csgo;

import android.view.SurfaceHolder;

/**
 * Re-applies the surface frame rate whenever the surface is created or changed.
 */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    /**
     * Both creation and every size or format change re-apply the rate, since a new or resized
     * surface does not keep the earlier frame rate setting.
     */
    @Override public final void surfaceCreated(SurfaceHolder holder){
        MainActivity.applySurfaceFrameRate(holder, MainActivity.getRefreshRate());
    }
    @Override public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
        MainActivity.applySurfaceFrameRate(holder, MainActivity.getRefreshRate());
    }
    /**
     * Nothing to release; the rate is tied to the holder, which is gone.
     */
    @Override public final void surfaceDestroyed(SurfaceHolder holder){ }
}
