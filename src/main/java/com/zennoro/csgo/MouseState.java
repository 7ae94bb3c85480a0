package com.zennoro.csgo;

import android.view.MotionEvent;

import org.libsdl.app.SDLActivity;

/** Emulated mouse gesture state. */
public final class MouseState {
    public int mode;
    public float downX, downY, lastX, lastY, pendingX, pendingY;
    public boolean pressed, dragging;
    // Travel before an undecided gesture is decided; one wheel step in buffer pixels.
    public float slop, scrollStep;
    public boolean allowScroll, allowHorizontal;

    public final void releaseMouse(float x, float y, boolean cancelled, PostJob job) {
        // Mode 1 (still undecided) that was not cancelled is a tap: a press at the down point,
        // then a release at the current point.
        if (mode == 1 && !cancelled) {
            SDLActivity.onNativeMouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_DOWN, downX, downY, false);
            SDLActivity.onNativeMouse(0, MotionEvent.ACTION_UP, x, y, false);
        } else if (mode == 2) {
            SDLActivity.onNativeMouse(0, MotionEvent.ACTION_UP, x, y, false);
        }
        // Every path resets mode to 0, including when no event is sent.
        mode = 0;
    }
}
