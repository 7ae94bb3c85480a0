package com.zennoro.csgo;

/** Immutable region reported by the game UI, with the uptime (ms) it was reported at. */
public final class RecentTouchRegion {
    public final float x, y, width, height;
    public final long time;

    public RecentTouchRegion(float x, float y, float width, float height, long time) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.time = time;
    }
}
