/*
 * Runs one action chosen by kind. Kinds 0 and 4 kill this process, 2 exits the VM, 5 calls
 * MainActivity.exitProcess, 3 updates the gyro listener, 1 retries a download after a delay, and
 * any other value removes the startup overlay.
 */
package com.zennoro.csgo;

import android.os.Process;

/**
 * Small postable task; {@code kind} picks the action, such as killing
 * the process, retrying a download or updating gyro registration.
 */
public final class ExitRunnable implements Runnable {
    public final int kind;
    public ExitRunnable(int kind){ this.kind = kind; }
    @Override public final void run() {
        switch (kind) {
            case 0 : Process.killProcess(Process.myPid()); break;
            case 1 :
                // Kind 1 blocks whichever thread runs it for five seconds; an interrupt ends the
                // task without retrying.
                try { Thread.sleep(5000L); }
                catch (InterruptedException ignored) { return; }
                // Checking the state and restarting under the DownloadManager class lock means the
                // restart happens only if the state still reads retry_wait after the wait.
                synchronized (DownloadManager.class) {
                    if ("retry_wait".equals(DownloadManager.state)) DownloadManager.startDownload();
                }
                break;
            case 2 : {
                System.exit(0);
                break;
            }
            case 3: TouchLookSettings.updateGyroListener(); break;
            case 4: {
                Process.killProcess(Process.myPid());
                break;
            }
            case 5: MainActivity.exitProcess(); break;
            default: MainActivity.removeStartupOverlay(); break;
        }
    }
}
