package com.zennoro.csgo;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import com.zennoro.csgo.assets.core.AssetState;
import com.zennoro.csgo.assets.core.DepotFetcher;
import com.zennoro.csgo.assets.core.DepotInstaller;
import com.zennoro.csgo.assets.core.DownloadException;
import com.zennoro.csgo.assets.core.Progress;

import java.io.File;

/**
 * First-launch game download: installs the depots into the game root on a
 * background thread and reports its progress to the download page.
 * Transient network failures are retried automatically a few times before
 * the download is reported as failed.
 */
final class CsnoDownload {
    private static final String TAG = "CsnoDownload";
    private static Context app;
    private static File root;
    private static volatile DepotInstaller installer;
    private static Thread worker;

    static final String IDLE = "idle", RUNNING = "running", FAILED = "failed",
            DONE = "done", RETRY_WAIT = "retry_wait";
    private static volatile String state = IDLE;
    private static volatile String message = "";
    private static volatile boolean canRetry;
    private static volatile long retryAtMs;
    private static int autoRetries;

    private static volatile Progress.Snapshot snap;

    private CsnoDownload() {}

    static boolean active() { return app != null; }

    static synchronized void start(Context ctx, File root) {
        // The application context is kept so the static field does not hold an activity.
        app = ctx.getApplicationContext();
        CsnoDownload.root = root;
        // Calling start again while running or after completion only updates context and root.
        if (RUNNING.equals(state) || DONE.equals(state)) return;
        autoRetries = 0;
        launch();
    }

    /** Manual retry from the download page; ignored while a download is
     *  running or after it has completed. */
    static synchronized void retry() {
        if (app == null || RUNNING.equals(state) || DONE.equals(state)) return;
        autoRetries = 0;
        launch();
    }

    // Approximate disk space the full game install needs.
    private static final long REQUIRED_GAME_BYTES = 20_194_003_200L;

    private static synchronized void launch() {
        state = RUNNING;
        message = "";
        canRetry = false;
        snap = null;
        // Space check up front: only the part not yet installed is required.
        long free = freeBytes(), needed = REQUIRED_GAME_BYTES - installedBytes();
        if (free >= 0 && free < needed) {
            fail(String.format(java.util.Locale.ROOT,
                    "Not enough storage: installed game files use about %.1f GB, another %.1f GB "
                    + "is required, and %.1f GB is currently available. Free some space, "
                    + "then select Retry.",
                    19.46, needed / 1e9, free / 1e9), true);
            return;
        }
        File asset = new File(app.getFilesDir(), "assetdl");
        worker = new Thread(() -> {
            try {
                DepotFetcher.Options opt = new DepotFetcher.Options();
                opt.threads = 16;
                installer = new DepotInstaller(root, asset, null,
                        new CsnoLauncher.ApkOverlay(app.getAssets()), opt, new Progress() {
                    // The snapshot is copied so the poll thread never reads an object the
                    // installer keeps changing.
                    public void onProgress(Progress.Snapshot s) { CsnoDownload.snap = s.copy(); }
                    public void log(String line) { android.util.Log.i(TAG, line); }
                });
                installer.run();
                String why = AssetState.why(root);
                Log.i(TAG, "download complete: " + (why == null ? "complete" : why));
                // Remember which app build the installed files belong to.
                app.getSharedPreferences("csno_launcher", Context.MODE_PRIVATE).edit()
                        .putLong("overlay_build", versionCode()).commit();
                state = DONE;
                // Without a download page nothing else starts the game, so
                // restart into it here.
                if (!CsnoBoot.isReady()) {
                    android.util.Log.i(TAG, "download complete without a download page: starting the game");
                    restart(app);
                }
            } catch (DownloadException e) {
                android.util.Log.e(TAG, "download failed: " + e.kind + " " + e.getMessage(), e);
                // Only these network-related kinds are retried automatically; others fail at once,
                // retryable unless a policy change.
                boolean detailed = e.kind == DownloadException.Kind.NETWORK
                        || e.kind == DownloadException.Kind.CM_UNREACHABLE
                        || e.kind == DownloadException.Kind.NO_CONTENT_SERVER
                        || e.kind == DownloadException.Kind.MANIFEST_UNAVAILABLE;
                if (!detailed) { fail(e.userMessage(), !e.isPolicyChange()); return; }
                if (autoRetries >= 3) { fail(e.userMessage(), !e.isPolicyChange()); return; }
                // Transient network trouble: retry automatically after 5 s,
                // up to three times.
                autoRetries++;
                message = e.userMessage();
                retryAtMs = System.currentTimeMillis() + 5_000;
                state = RETRY_WAIT;
                // The waiter relaunches only if still in RETRY_WAIT, so a manual retry or cancel
                // in between wins.
                new Thread(() -> {
                    try { Thread.sleep(5_000); } catch (InterruptedException ignore) { return; }
                    synchronized (CsnoDownload.class) {
                        if (RETRY_WAIT.equals(state)) launch();
                    }
                }, "csno-download-retry").start();
            } catch (InterruptedException e) {
                android.util.Log.i(TAG, "download interrupted");
                // An interrupt (from cancel) returns to IDLE, not FAILED, so start can launch
                // again.
                state = IDLE;
            } catch (Throwable t) {
                android.util.Log.e(TAG, "download crashed", t);
                fail("Error: " + t, true);
            } finally {
                // Cleared in every case so cancel does not touch a finished installer.
                installer = null;
            }
        }, "csno-download");
        worker.start();
    }

    private static void fail(String msg, boolean retryable) {
        message = msg;
        canRetry = retryable;
        state = FAILED;
    }

    /** Download status for the download page's poll. */
    static String statusJson() {
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            Progress.Snapshot s = snap;
            o.put("state", state);
            o.put("msg", message == null ? "" : message);
            o.put("canRetry", canRetry);
            o.put("retryIn", RETRY_WAIT.equals(state)
                    ? Math.max(0, (retryAtMs - System.currentTimeMillis() + 999) / 1000) : 0);
            o.put("autoRetries", autoRetries);
            o.put("free", freeBytes());
            // Approximate download and install sizes of the full game.
            o.put("wireApprox", 8_885_000_000L);
            o.put("diskApprox", 19_460_000_000L);
            if (s != null) {
                o.put("phase", s.phase.name());
                o.put("phaseLabel", s.phase.label);
                o.put("frac", s.fraction());
                o.put("wireDone", s.wireDone);
                o.put("wireTotal", s.wireTotal);
                o.put("diskTotal", s.diskTotal);
                o.put("filesDone", s.filesDone);
                o.put("filesTotal", s.filesTotal);
                o.put("speed", s.speed);
                // ETA is only given while downloading at more than 1 unit of speed; -1 otherwise.
                o.put("eta", s.phase == Progress.Phase.DOWNLOADING && s.speed > 1 ? s.etaSeconds() : -1);
                o.put("file", s.currentFile == null ? "" : s.currentFile);
                o.put("note", s.note != null ? s.note : "");
            } else {
                o.put("phase", "CONNECTING");
                o.put("phaseLabel", Progress.Phase.CONNECTING.label);
                o.put("frac", 0);
            }
        } catch (Exception e) { android.util.Log.w(TAG, "statusJson", e); }
        return o.toString();
    }

    /** Restart the app in a new process through CsnoRestart. */
    static void restart(Context ctx) {
        // The application context lets FLAG_ACTIVITY_NEW_TASK start the activity from any caller.
        ctx = ctx.getApplicationContext();
        // Announce the exit first so it is not reported as a crash.
        CsnoReporter.markPlannedExit(ctx, "restart");
        Intent i = new Intent(ctx, CsnoRestart.class);
        // The current pid is passed so CsnoRestart can tell which process to replace.
        i.putExtra("csno_pid", android.os.Process.myPid());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    static void cancel() {
        // A waiting automatic retry is called off: its waiter relaunches only from RETRY_WAIT.
        synchronized (CsnoDownload.class) { if (RETRY_WAIT.equals(state)) state = IDLE; }
        // Both are read into locals once because the worker may clear them concurrently.
        DepotInstaller inst = installer;
        if (inst != null) inst.cancel();
        Thread w = worker;
        if (w != null) w.interrupt();
    }

    private static long versionCode() {
        try { return GpuDriver.appVersionCode(app); } catch (Exception e) { return -1; }
    }

    /** Free space on the installed directory's volume (walks up to whatever
     *  part of the path exists yet), -1 when unknown. */
    private static long freeBytes() {
        try {
            File f = root;
            while (f != null && !f.exists()) f = f.getParentFile();
            return f != null ? new StatFs(f.getAbsolutePath()).getAvailableBytes() : -1;
        } catch (Throwable t) { return -1; }
    }

    /** Bytes already installed under root (csgo + platform trees) — a retry
     *  after a partial install needs only the remainder of the estimate. */
    private static long installedBytes() {
        final long[] sum = new long[1];
        sum(new File(root, "csgo"), sum);
        sum(new File(root, "platform"), sum);
        return sum[0];
    }
    private static void sum(File dir, long[] acc) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // Sizes of regular files only; unreadable directories are skipped silently.
        for (File k : kids) if (k.isDirectory()) sum(k, acc); else acc[0] += k.length();
    }
}
