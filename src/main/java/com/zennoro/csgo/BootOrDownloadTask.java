/*
 * Runs one of two launcher jobs off the main thread, chosen by mode, and reports back only by
 * posting to the launcher's main-thread handler. Mode 0 rebuilds the csno_boot directory from
 * bundled assets, adds a link and fonts, and writes a build stamp of the version code and the
 * package's last-update time. It then posts a LauncherRunnable with that directory, or with null
 * on failure. Any other mode runs a DepotDownloader and publishes it in launcher.downloader while
 * it runs, so cancelAndExit can close its session. The download ends by posting a follow-up step,
 * a delayed retry or an error action.
 */
package com.zennoro.csgo;

import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.depot.DepotDownloader;
import app.depot.DepotException;
import app.depot.ResourceStore;
import app.depot.TaskLimits;
import app.util.ResourceUtils;
import progress.LauncherHolder;
import retry.RetryStatusRunnable;
import app.task.ActionRunnable;

public final class BootOrDownloadTask implements Runnable {

    /**
     * 0 selects the boot-package job; every other value selects the depot download.
     */
    public final int mode;
    public final CsnoLauncher launcher;
    /**
     * Passed on to the LauncherRunnable in mode 0 and used as the downloader's second argument
     * otherwise; CsnoLauncher passes gameRoot for mode 0 and files/assetdl for mode 1.
     */
    public final File file;

    public BootOrDownloadTask(CsnoLauncher launcher, File file, int mode) {
        this.mode = mode;
        this.launcher = launcher;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                File dir = new File(launcher.getFilesDir(), "csno_boot");
                File stampFile = new File(dir, ".csno_boot_build");
                String buildStamp;
                // The stamp reads versionCode:lastUpdateTime, or only versionCode when the
                // package-info lookup throws, with -1 standing in for a version lookup that threw.
                try {
                    long versionCode = -1;
                    try {
                        versionCode = GpuDriverManager.getAppVersionCode(launcher);
                    } catch (Exception ignored) {
                    }
                    buildStamp = versionCode + ":" + launcher.getPackageManager().getPackageInfo(launcher.getPackageName(), 0).lastUpdateTime;
                } catch (Exception e) {
                    long versionCode = -1;
                    try {
                        versionCode = GpuDriverManager.getAppVersionCode(launcher);
                    } catch (Exception ignored) {
                    }
                    buildStamp = Long.toString(versionCode);
                }
                File bootDir = null;
                // Any Throwable in the steps below, including a failed link or stamp write, leaves
                // bootDir null, so the posted runnable gets null instead of a partly built
                // directory.
                try {
                    long startMs = System.currentTimeMillis();
                    AccessCrypto.cleanBootDirectory(dir);
                    int files = AccessCrypto.copyAssets(launcher.getAssets(), "csno_boot", dir);
                    // A copy count of zero means the asset folder held nothing, which is treated
                    // as a failure.
                    if (files == 0) {
                        throw new IOException("no boot package in the APK");
                    }
                    File resourceLink = new File(dir, "csgo/Resource");
                    // The link target is the relative name resource, so it resolves inside csgo/;
                    // Os.symlink reports failure with an ErrnoException, which the catch below
                    // turns into a null bootDir.
                    if (!resourceLink.exists()) {
                        Os.symlink("resource", resourceLink.getAbsolutePath());
                    }
                    AccessCrypto.linkPageFont(new File(dir, "csgo/panorama/fonts"));
                    // Written only after the copy and link steps have succeeded.
                    try (OutputStream out = new FileOutputStream(stampFile)) {
                        out.write(buildStamp.getBytes("UTF-8"));
                    }
                    Log.i("CsnoBoot", "boot package: " + files + " files in " + (System.currentTimeMillis() - startMs) + " ms -> " + dir);
                    bootDir = dir;
                } catch (Throwable e) {
                    Log.e("CsnoBoot", "boot package unavailable", e);
                    bootDir = null;
                }
                // Posted on both the success and the failure path of mode 0.
                launcher.mainHandler.post(new LauncherRunnable(launcher, bootDir, this.file, 2));
                break;
            default:
                // Each attempt builds a fresh downloader with its concurrency capped at 16.
                TaskLimits limits = new TaskLimits();
                limits.maxConcurrent = 16;
                DepotDownloader downloader = new DepotDownloader(launcher.gameRoot, this.file, new AssetSource(launcher.getAssets()), limits, new LauncherHolder(launcher));
                // Published through the volatile field so cancelAndExit on the main thread can
                // reach its session; the finally block clears it whatever the outcome.
                launcher.downloader = downloader;
                try {
                    downloader.install();
                    Log.i("CsnoLauncher", "download complete: " + ResourceStore.getAssetStatus(launcher.gameRoot));
                    launcher.mainHandler.post(new LauncherStep(launcher, 2));
                } catch (DepotException e) {
                    Log.e("CsnoLauncher", "download failed: " + ResourceUtils.getDownloadErrorName(e.code) + " " + e.getMessage(), e);
                    // Codes 7, 1, 6 and 5 are retried while retryCount is below 3, so the count
                    // goes 1, 2, 3 and a fourth such failure falls to the else branch. Each retry
                    // posts a RetryStatusRunnable at once and LauncherStep 3 after 5000 ms; other
                    // codes post ActionRunnable 3.
                    if ((e.code == 7 || e.code == 1 || e.code == 6 || e.code == 5) && launcher.retryCount < 3) {
                        launcher.retryCount++;
                        launcher.mainHandler.post(new RetryStatusRunnable(launcher, launcher.retryCount, e, 1));
                        launcher.mainHandler.postDelayed(new LauncherStep(launcher, 3), 5000L);
                    } else {
                        launcher.mainHandler.post(new ActionRunnable(launcher, 3, e));
                    }
                } catch (InterruptedException e) {
                    Log.i("CsnoLauncher", "download interrupted");
                } catch (Throwable e) {
                    Log.e("CsnoLauncher", "download crashed", e);
                    launcher.mainHandler.post(new ActionRunnable(launcher, 4, e));
                } finally {
                    launcher.downloader = null;
                }
                break;
        }
    }
}
