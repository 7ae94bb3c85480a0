package com.zennoro.csgo;

import android.content.Intent;

import java.io.File;

import selection.DriverSelectionState;

/**
 * Follow-ups of the launcher. Kind 1 (thread csno-driver-list): builds the graphics-driver
 * selection, then shows the picker on the main thread. Kind 2 (main thread): result of the boot
 * package copy; without a boot package the Java download screen is shown, otherwise the game starts
 * on the boot package, whose download page drives the download of the game root.
 */
public final class LauncherRunnable implements Runnable {
    public final CsnoLauncher launcher;
    public final Object first;
    public final Object second;
    public final int kind;

    public LauncherRunnable(CsnoLauncher launcher, Object first, Object second, int kind) {
        this.launcher = launcher;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                DriverSelectionState state = GpuDriverManager.buildSelection(launcher);
                // The picker continues with LauncherStep 0 (start the game) or 1 (exit).
                launcher.mainHandler.post(new GraphicsDriverPicker(launcher, state, (LauncherStep) first, (LauncherStep) second));
                return;
            }
            case 2: {
                File bootDir = (File) first;
                if (launcher.isFinishing() || launcher.isDestroyed()) return;
                if (bootDir == null) {
                    launcher.bindViews();
                    return;
                }
                // The download page in the game process (this process) downloads into the game root.
                synchronized (DownloadManager.class) {
                    DownloadManager.appContext = launcher.getApplicationContext();
                    DownloadManager.dataDir = (File) second;
                }
                Intent intent = new Intent(launcher, MainActivity.class);
                intent.putExtra(MainActivity.EXTRA_BOOT_DIR, bootDir.getAbsolutePath());
                CsnoRestart.launchOnDisplay(launcher, intent, CsnoRestart.currentDisplayId(launcher));
                launcher.finish();
                launcher.overridePendingTransition(0, 0);
                return;
            }
        }
    }
}
