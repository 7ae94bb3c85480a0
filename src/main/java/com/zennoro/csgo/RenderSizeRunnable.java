package com.zennoro.csgo;

import android.util.DisplayMetrics;
import android.util.Log;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Applies the render size the engine asked for to the game surface,
 * or falls back to sizing from the layout when no size is given.
 */
public final class RenderSizeRunnable implements Runnable {
    public final SDLActivity activity;
    public final int requestedWidth;
    public final int requestedHeight;

    public RenderSizeRunnable(SDLActivity activity, int requestedWidth, int requestedHeight) {
        this.activity = activity;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
    }

    @Override public final void run() {
        try {
            /** Read the panel's real resolution straight from the display. */
            DisplayMetrics realMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay()
                    .getRealMetrics(realMetrics);
            // Longer and shorter sides, so the log reads the same in portrait and landscape.
            int trueWide  = Math.max(realMetrics.widthPixels, realMetrics.heightPixels);
            int trueShort = Math.min(realMetrics.widthPixels, realMetrics.heightPixels);
            // Both sides must be positive; a zero or negative value in either falls back to layout
            // sizing.
            if (requestedWidth > 0 && requestedHeight > 0) {
                /** Fix the surface backing buffer to the requested size
                 *  so the compositor scales it up to the panel. */
                SDLSurface s = MainActivity.engineSurface();
                // The buffer stays at this size whatever the view size, so the compositor does the
                // scaling.
                s.getHolder().setFixedSize(requestedWidth, requestedHeight);
                // The static fields mirror the applied size; 0x0 below means layout sizing is in
                // effect.
                MainActivity.sRenderW = requestedWidth;
                MainActivity.sRenderH = requestedHeight;
                Log.i("ZennoroStrike", "render size: fixed "
                        + requestedWidth + "x" + requestedHeight
                        + " on a " + trueWide + "x" + trueShort
                        + " panel, scaled by the compositor");
            } else {
                /** The surface follows the layout. */
                SDLSurface s = MainActivity.engineSurface();
                s.getHolder().setSizeFromLayout();
                MainActivity.sRenderW = 0;
                MainActivity.sRenderH = 0;
                Log.i("ZennoroStrike", "render size: from layout (engine asked "
                        + requestedWidth + "x" + requestedHeight + ")");
            }
        } catch (Throwable t) {
            Log.e("ZennoroStrike", "zennoroSetRenderSize failed", t);
        }
    }
}
