/*
 * Picks the launcher's next step: with overlayFirst it saves the overlay prefs before starting the
 * game, otherwise it calls startBootOrDownload.
 */
package com.zennoro.csgo;

public final class LaunchStepRunnable implements Runnable {

    public final CsnoLauncher launcher;
    public final boolean overlayFirst;

    public LaunchStepRunnable(CsnoLauncher launcher, boolean overlayFirst) {
        this.launcher = launcher;
        this.overlayFirst = overlayFirst;
    }

    @Override
    public final void run() {
        if (overlayFirst) {
            launcher.saveOverlayPrefs();
            launcher.startGame();
        } else {
            launcher.startBootOrDownload();
        }
    }
}
