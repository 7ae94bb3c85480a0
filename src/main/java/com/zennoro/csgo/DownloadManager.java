/*
 * Runs the game-data download on a background thread and publishes its status in shared static
 * fields. startDownload resets the status, checks free space against what remains to install, then
 * starts a BackgroundTask. DownloadListener feeds the progress field, and getStatusJson turns all
 * fields into JSON for polling. cancelDownload closes the Steam session and interrupts the thread,
 * and retry restarts only from a state other than running or done.
 */
package com.zennoro.csgo;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;

import org.json.JSONObject;

import app.depot.DepotDownloader;
import app.depot.DownloadProgress;
import app.depot.SteamSession;
import app.task.ScreenActionRunnable;
import app.util.ResourceUtils;

/**
 * Downloads the game files from Steam and reports the download status.
 */
public abstract class DownloadManager {
    public static volatile String   state     = "idle";
    public static volatile String   message   = "";
    public static volatile boolean  canRetry  = false;
    public static volatile long     retryAtMillis = 0;
    public static volatile DownloadProgress progress;
    public static volatile DepotDownloader downloader;
    public static Thread downloadThread;
    public static Context appContext;
    public static int autoRetries = 0;
    public static java.io.File dataDir;

    /** Check free space and start the download thread. */
    public static synchronized void startDownload() {
        state = "running";
        message = "";
        canRetry = false;
        progress = null;

        // need is a fixed byte total minus what already sits under csgo and platform, so a partial
        // install asks for less: with 5,000,000,000 bytes present, need is 15,194,003,200, shown
        // as 15.2 GB. A free value of -1 means unknown and skips the check.
        long free = getFreeBytes();
        long used = 0;
        long[] sizes = {0};
        sumFileSizes(new java.io.File(dataDir, "csgo"), sizes);
        sumFileSizes(new java.io.File(dataDir, "platform"), sizes);
        used = sizes[0];
        long need = 20_194_003_200L - used;
        if (free >= 0 && free < need) {
            // The message formats the fixed installed size, the remaining need and the free space,
            // each in decimal GB.
            message = String.format(java.util.Locale.ROOT,
                "\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff1a\u6e38\u620f\u8d44\u6e90\u5b89\u88c5\u540e\u7ea6\u5360 %.1f GB\uff0c" +
                "\u8fd8\u9700\u8981 %.1f GB\uff0c\u5f53\u524d\u53ef\u7528 %.1f GB\u3002\u6e05\u7406\u7a7a\u95f4\u540e\u70b9\u300c\u91cd\u8bd5\u300d\u3002",
                19.46, need / 1e9, free / 1e9);
            // Ends in failed with canRetry set and no thread started, so the user can free space
            // and call retry.
            canRetry = true;
            state = "failed";
            return;
        }
        // appContext is dereferenced only once the space check has passed.
        java.io.File stageDir = new java.io.File(appContext.getFilesDir(), "assetdl");
        downloadThread = new Thread(new BackgroundTask(1, stageDir), "csno-download");
        downloadThread.start();
    }

    /** Cancel active Steam session. */
    public static void cancelDownload() {
        // Reads the shared fields into locals once, so a concurrent change cannot null them
        // between the check and the call.
        DepotDownloader active = downloader;
        if (active != null) {
            SteamSession session = active.session;
            if (session != null) session.close();
        }
        Thread thread = downloadThread;
        if (thread != null) {
            thread.interrupt();
        }
    }
    public static long getFreeBytes() {
        try {
            java.io.File probe = dataDir;
            while (probe != null && !probe.exists()) probe = probe.getParentFile();
            return probe == null ? -1 : new StatFs(probe.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** Restart the game Activity on its UI thread. */
    public static void restartGame() {
        Activity active = MainActivity.currentGameActivity();
        if (active == null) {
            android.util.Log.w("CsnoDownload", "cancelled download restart: no game Activity owns the display");
            return;
        }
        final int displayIndex = CsnoRestart.currentDisplayId(active);
        active.runOnUiThread(new ScreenActionRunnable(active, displayIndex, 3));
    }

    /** Retry unless a download is running or done. */
    public static synchronized void retry() {
        // Ignored before appContext is set and while a download is running or done; the auto-retry
        // count is reset before starting over.
        if (appContext == null || "running".equals(state) || "done".equals(state)) return;
        autoRetries = 0;
        startDownload();
    }

    /** Current state as JSON. */
    public static String getStatusJson() {
        JSONObject statusJson = new JSONObject();
        try {
            // Reads progress once, so every field below comes from one snapshot even if the
            // listener replaces it meanwhile.
            DownloadProgress snapshot = progress;
            statusJson.put("state", state);
            statusJson.put("msg", message != null ? message : "");
            statusJson.put("canRetry", canRetry);
            // Remaining wait is rounded up to whole seconds: 1,500 ms left gives (1500 + 999) /
            // 1000 = 2, and a past deadline gives 0.
            statusJson.put("retryIn", "retry_wait".equals(state)
                    ? Math.max(0, (retryAtMillis - System.currentTimeMillis() + 999L) / 1000L) : 0L);
            statusJson.put("autoRetries", autoRetries);
            statusJson.put("free", getFreeBytes());
            statusJson.put("wireApprox", 8885000000L);
            statusJson.put("diskApprox", 19460000000L);

            if (snapshot != null) {
                // Map the numeric phase to its name.
                String phase; switch (snapshot.phase) {
                    case 1: phase = "CONNECTING"; break;
                    case 2: phase = "MANIFEST"; break;
                    case 3: phase = "CHECKING"; break;
                    case 4: phase = "DOWNLOADING"; break;
                    case 5: phase = "VERIFYING"; break;
                    case 6: phase = "UNPACKING"; break;
                    case 7: phase = "DONE"; break;
                    // Any other phase value throws; the catch below logs it, and the returned JSON
                    // then lacks the phase fields.
                    default: throw new NullPointerException();
                }
                statusJson.put("phase", phase);
                statusJson.put("phaseLabel", ResourceUtils.getStepLabel(snapshot.phase));
                statusJson.put("frac", snapshot.getProgress());
                statusJson.put("wireDone", snapshot.bytesDone);
                statusJson.put("wireTotal", snapshot.totalBytes);
                statusJson.put("diskTotal", snapshot.totalSize);
                statusJson.put("filesDone", snapshot.filesDone);
                statusJson.put("filesTotal", snapshot.totalFiles);
                statusJson.put("speed", snapshot.bytesPerSecond);
                // An ETA is reported only while downloading (phase 4) at a speed above 1 byte/s;
                // otherwise it is -1.
                statusJson.put("eta", snapshot.phase == 4 && snapshot.bytesPerSecond > 1
                    ? snapshot.getRemainingSeconds() : -1L);
                statusJson.put("file", snapshot.currentFile != null ? snapshot.currentFile : "");
                statusJson.put("note", snapshot.statusText != null ? snapshot.statusText : "");
            } else {
                statusJson.put("phase", "CONNECTING");
                statusJson.put("phaseLabel", "\u6b63\u5728\u8fde\u63a5 Steam");
                statusJson.put("frac", 0);
            }
        } catch (Exception e) {
            android.util.Log.w("CsnoDownload", "statusJson", e);
        }
        return statusJson.toString();
    }

    public static void sumFileSizes(java.io.File dir, long[] acc) {
        // listFiles returns null for a missing or unreadable dir, which adds nothing; files in
        // subdirectories are added through recursion into the shared one-element total.
        java.io.File[] files = dir.listFiles();
        if (files == null) return;
        for (java.io.File f : files) {
            if (f.isDirectory()) sumFileSizes(f, acc);
            else acc[0] += f.length();
        }
    }
}
