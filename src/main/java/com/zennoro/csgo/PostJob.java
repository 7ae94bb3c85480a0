package com.zennoro.csgo;

/** Parameter object passed to MouseState.releaseMouse; carries nothing and is unused there. */
public final class PostJob {
    public PostJob() {
    }
}
