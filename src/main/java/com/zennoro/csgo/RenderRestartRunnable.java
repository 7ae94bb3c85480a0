package com.zennoro.csgo;

import android.util.Log;
import android.view.ViewGroup;

/**
 * UI-thread task for MainActivity. {@code kind} 0 re-applies the touch
 * overlay state; any other kind restarts the render surface.
 */
public final class RenderRestartRunnable implements Runnable {
    public final int kind;
    public RenderRestartRunnable(int kind){ this.kind = kind; }
    @Override public final void run() {
        switch (kind) {
            case 0 : {
                /** Re-apply the last overlay visibility request. */
                TouchControls touchControls = MainActivity.sTouchControls;
                // The controls may not exist yet; the request then stays in sTouchOverlayVisible
                // for a later run.
                if (touchControls != null) {
                    touchControls.setOverlayActive(MainActivity.sTouchOverlayVisible);
                }
                break;
            }
            default : {
                /** Detach and reattach the surface at the same index so the
                 *  render device is rebuilt. */
                try {
                    ViewGroup parent = (ViewGroup) MainActivity.engineSurface().getParent();
                    // A surface with no parent is not attached, so there is nothing to restart.
                    if (parent != null) {
                        // Layout params and index are read before removal, because detaching loses
                        // the position.
                        ViewGroup.LayoutParams lp = MainActivity.engineSurface().getLayoutParams();
                        int idx = parent.indexOfChild(MainActivity.engineSurface());
                        Log.i("ZennoroStrike",
                                "restart render device: surface detach/reattach");
                        parent.removeView(MainActivity.engineSurface());
                        // An index below zero appends at the end rather than passing -1 as a
                        // position.
                        if (idx < 0) {
                            parent.addView(MainActivity.engineSurface(), lp);
                        } else {
                            parent.addView(MainActivity.engineSurface(), idx, lp);
                        }
                    }
                } catch (Throwable t) {
                    Log.e("ZennoroStrike", "restart render device failed", t);
                }
                break;
            }
        }
    }
}
