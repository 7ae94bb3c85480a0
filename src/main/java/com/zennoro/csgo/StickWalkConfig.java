package com.zennoro.csgo;

import android.view.KeyEvent;

import timing.DelayTimer;

/**
 * Shift/walk combiner: the walk button (buttonHeld) and stick walking (stickWalking) share one
 * Shift key (59); walkKeyDown is whether Shift is down.
 */
public final class StickWalkConfig {
    public volatile boolean walkKeyDown;
    public boolean buttonHeld;
    public boolean stickWalking;


    public static float clampScale(float s){
        // NaN and infinity fall back to 0.5; everything else is clamped to 0.3–0.9, so 1.2 gives
        // 0.9.
        if (Float.isNaN(s)||Float.isInfinite(s)) return 0.5f;
        return Math.max(0.3f, Math.min(0.9f, s));
    }

    public final void apply(DelayTimer keyboard){
        boolean down = buttonHeld||stickWalking;
        // The key is sent only on a change, so repeated calls with the same state send nothing.
        if (down==walkKeyDown) return;
        walkKeyDown = down;
        TouchControls.sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, down);
    }
}
