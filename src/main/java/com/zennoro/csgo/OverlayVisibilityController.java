package com.zennoro.csgo;

import timing.DelayTimer;

/**
 * Shift/walk combiner: the walk button (touchHeld) and stick walking (menuOpen) share one
 * Shift key (59); overlayShown is whether Shift is down.
 */
public final class OverlayVisibilityController {
    public volatile boolean overlayShown;
    public boolean touchHeld;
    public boolean menuOpen;


    public static float clampScale(float s){
        // NaN and infinity fall back to 0.5; everything else is clamped to 0.3–0.9, so 1.2 gives
        // 0.9.
        if (Float.isNaN(s)||Float.isInfinite(s)) return 0.5f;
        return Math.max(0.3f, Math.min(0.9f, s));
    }

    public final void updateOverlay(DelayTimer keyboard){
        boolean show = touchHeld||menuOpen;
        // The key is sent only on a change, so repeated calls with the same state send nothing.
        if (show==overlayShown) return;
        overlayShown = show;
        TouchControls.sendKey(59, show);
    }
}
