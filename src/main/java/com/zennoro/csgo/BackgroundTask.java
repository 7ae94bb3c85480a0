/*
 * Runs one of three background jobs, chosen by action, on whatever thread executes it; target must
 * match the action's type or the cast throws ClassCastException. Action 0 checks the SDL surface
 * of a BlackScreenGuard with PixelCopy. Action 1 installs depot resources and reports the outcome
 * through DownloadManager's static fields (downloader, state, message, canRetry, autoRetries,
 * retryAtMillis). Any other action applies and publishes pending TouchControls changes.
 */
package com.zennoro.csgo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLSurface;

import app.depot.DepotDownloader;
import app.depot.DepotException;
import app.depot.ResourceStore;
import app.depot.TaskLimits;
import app.util.ResourceUtils;

public final class BackgroundTask implements Runnable {
    public final int action;
    /**
     * Must be a BlackScreenGuard for action 0, a File for action 1 and a TouchControls otherwise.
     */
    public final Object target;

    public BackgroundTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        long buildVersion;
        switch (this.action) {
            case 0:
                BlackScreenGuard blackScreenGuard = (BlackScreenGuard) this.target;
                SDLSurface sdlSurface = blackScreenGuard.surface;
                Activity activity = blackScreenGuard.activity;
                // A finishing or destroyed activity returns without calling scheduleCheck, so the
                // repeating check stops here.
                if (!activity.isFinishing()) {
                    if (!activity.isDestroyed()) {
                        try {
                            Surface surface = sdlSurface.getHolder().getSurface();
                            // When there is nothing to copy yet, blackSinceMillis is reset to -1
                            // and the check is scheduled again instead of copying.
                            if (surface == null || !surface.isValid() || sdlSurface.getWidth() <= 0 || !activity.hasWindowFocus()) {
                                blackScreenGuard.blackSinceMillis = -1L;
                                blackScreenGuard.scheduleCheck();
                                return;
                            } else {
                                // The copy finishes asynchronously and reports through
                                // PixelCopyCallback on checkHandler; this path leaves scheduling
                                // the next check to that callback.
                                PixelCopy.request(sdlSurface, blackScreenGuard.probeBitmap, new PixelCopyCallback(blackScreenGuard), blackScreenGuard.checkHandler);
                                return;
                            }
                        } catch (Throwable error) {
                            // Any failure from the request is logged and the check is rescheduled,
                            // so the loop keeps running.
                            Log.w("BlackScreenGuard", "PixelCopy failed: " + error);
                            blackScreenGuard.scheduleCheck();
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                File file = (File) this.target;
                TaskLimits taskLimits = new TaskLimits();
                taskLimits.maxConcurrent = 16;
                // Published in DownloadManager.downloader for the length of the install, with up
                // to 16 concurrent tasks; the finally block clears it on every outcome.
                DepotDownloader downloader = DownloadManager.downloader = new DepotDownloader(DownloadManager.dataDir, file, new AssetSource(DownloadManager.appContext.getAssets()), taskLimits, new DownloadListener());
                try {
                    downloader.install();
                    File dataDir = DownloadManager.dataDir;
                    boolean verified;
                    try {
                        // Passes only when ResourceStore.verifiedRoot equals the canonical data
                        // directory; an IOException from canonicalising counts as a failure.
                        verified = ResourceStore.verifiedRoot != null && ResourceStore.verifiedRoot.equals(dataDir.getCanonicalFile());
                    } catch (IOException ignored) {
                        verified = false;
                    }
                    String failure = verified ? null : "trusted resource verification failed";
                    if (failure != null) {
                        // Code 11 falls through to the handler below: it is neither retried
                        // automatically nor in 2 to 5, so state becomes "failed" with canRetry
                        // true.
                        throw new DepotException(11, failure);
                    }
                    Log.i("CsnoDownload", "download complete: " + (failure == null ? "complete" : failure));
                    SharedPreferences.Editor edit = DownloadManager.appContext.getSharedPreferences("csno_launcher", Context.MODE_PRIVATE).edit();
                    try {
                        buildVersion = GpuDriverManager.getAppVersionCode(DownloadManager.appContext);
                    } catch (Exception ignored) {
                        // The overlay_build preference is written even when the version lookup
                        // throws, holding -1.
                        buildVersion = -1;
                    }
                    edit.putLong("overlay_build", buildVersion).commit();
                    DownloadManager.state = "done";
                    // A successful install resets the "fails" counter in csno_boot to 0.
                    DownloadManager.appContext.getSharedPreferences("csno_boot", Context.MODE_PRIVATE).edit().putInt("fails", 0).commit();
                    // The game is restarted only while AccessCrypto.cleanupDone is false.
                    if (!AccessCrypto.cleanupDone) {
                        Log.i("CsnoDownload", "download complete without a download page: starting the game");
                        DownloadManager.restartGame();
                    }
                } catch (DepotException error) {
                    Log.e("CsnoDownload", "download failed: " + ResourceUtils.getDownloadErrorName(error.code) + " " + error.getMessage(), error);
                    int code = error.code;
                    // Transient failures are retried automatically a few times.
                    if ((code == 7 || code == 1 || code == 6 || code == 5) && DownloadManager.autoRetries < 3) {
                        DownloadManager.autoRetries++;
                        DownloadManager.message = error.getUserMessage();
                        // The retry time is set five seconds ahead before the waiting thread
                        // starts, so readers of retryAtMillis see it once state is "retry_wait".
                        DownloadManager.retryAtMillis = System.currentTimeMillis() + 5000;
                        DownloadManager.state = "retry_wait";
                        new Thread(new ExitRunnable(1), "csno-download-retry").start();
                        break;
                    } else {
                        DownloadManager.message = error.getUserMessage();
                        int failedCode = error.code;
                        // Codes 2 to 5 block a manual retry; every other code allows one.
                        if (failedCode == 2 || failedCode == 3 || failedCode == 4 || failedCode == 5) {
                            DownloadManager.canRetry = false;
                        } else {
                            DownloadManager.canRetry = true;
                        }
                        DownloadManager.state = "failed";
                        break;
                    }
                } catch (InterruptedException ignored) {
                    Log.i("CsnoDownload", "download interrupted");
                    // An interruption returns to "idle" and leaves message and canRetry unchanged.
                    DownloadManager.state = "idle";
                    break;
                } catch (Throwable error) {
                    Log.e("CsnoDownload", "download crashed", error);
                    // The message is a fixed Chinese prefix followed by the throwable's toString.
                    DownloadManager.message = "出错了：" + error;
                    DownloadManager.canRetry = true;
                    DownloadManager.state = "failed";
                    break;
                } finally {
                    DownloadManager.downloader = null;
                }
                break;
            default:
                // Reached for every action other than 0 and 1.
                TouchControls touchOverlayView = (TouchControls) this.target;
                if (touchOverlayView.hasPendingChanges()) {
                    touchOverlayView.applyPendingChanges();
                }
                // Runs whether or not there were pending changes.
                touchOverlayView.publishState(false);
                return;
        }
    }
}
