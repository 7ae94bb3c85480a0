package com.zennoro.csgo;

import org.libsdl.app.SDLActivity;

/** Emulated mouse gesture state. */
public final class MouseState {
    public int mode;
    public float downX, downY, lastX, lastY, pendingX, pendingY;
    public boolean pressed, dragging;

    public final void releaseMouse(float x, float y, boolean commitFinalPosition, DownloadListener listener) {
        // Mode 1 without a final commit replays a release at the press point, then a button-1
        // event at the current point.
        if (mode == 1 && !commitFinalPosition) {
            SDLActivity.onNativeMouse(1, 0, downX, downY, false);
            SDLActivity.onNativeMouse(0, 1, x, y, false);
        } else if (mode == 2) {
            SDLActivity.onNativeMouse(0, 1, x, y, false);
        }
        // Every path resets mode to 0, including when no event is sent.
        mode = 0;
    }
}
