/*
 * setViewport parses four whitespace-separated numbers into a RecentTouchRegion stamped with the
 * given time and stores it. Any rejected input clears the field, and "0" clears it but counts as
 * success.
 */
package com.zennoro.csgo;

/**
 * Holds one volatile value: the viewport region parsed from "x y width height" text
 * (ReportBridge.navThrottle), or the touch overlay's layout/state pair (TouchControls.stateHolder).
 */
public final class ViewportHolder {
    public volatile Object viewport;

    public void clear() { viewport = null; }
    public boolean setViewport(long timestampMs, String value) {
        if ("0".equals(value)) { viewport = null; return true; }
        String[] fields = value.trim().split("\\s+");
        if (fields.length != 4) { viewport = null; return false; }
        try {
            float x = Float.parseFloat(fields[0]);
            float y = Float.parseFloat(fields[1]);
            float width = Float.parseFloat(fields[2]);
            float height = Float.parseFloat(fields[3]);
            // Values must be finite, the origin non-negative, the size positive and the far edge
            // within 16384: "10 20 100 50" passes, while "10 20 16380 5" fails because 10 + 16380
            // = 16390.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(width)
                    || !Float.isFinite(height) || x < 0f || y < 0f || width <= 0f || height <= 0f
                    || x + width > 16384f || y + height > 16384f) {
                viewport = null; return false;
            }
            viewport = new RecentTouchRegion(x, y, width, height, timestampMs);
            return true;
        } catch (NumberFormatException ignored) { viewport = null; return false; }
    }
}
