/*
 * An activity that first confirms its display. On a dev root it starts the game at once; otherwise
 * it shows a check screen while a csno-resource-check thread runs LauncherStep 4.
 * startBootOrDownload then picks either a boot-package task on its own thread or the download
 * screen from bindViews, which checks free space before starting a csno-download thread.
 * Background threads reach the UI only by posting to mainHandler. downloader and downloadThread
 * are shared with cancelAndExit, which closes the Steam session and interrupts the thread before
 * removing the task.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.util.Locale;

import app.depot.DepotDownloader;
import app.depot.SteamSession;
import app.task.ScreenActionRunnable;

public class CsnoLauncher extends AppCompatActivity {

    /**
     * Static and volatile, written in onCreate from elapsedRealtime, which does not jump when the
     * wall clock is changed.
     */
    public static volatile long startElapsedMillis;
    public File gameRoot;
    /**
     * Bound to the main looper at construction, so every runnable posted to it runs on the UI
     * thread, whatever thread posts it.
     */
    public final Handler mainHandler;
    public TextView statusView, percentView, sizeView, hintView, infoView, messageView;
    public Chip downloadedChip, installedChip, freeSpaceChip;
    public LinearProgressIndicator progressBar;
    public MaterialButton retryButton;
    /**
     * Set on the first startGame call so later calls return at once.
     */
    public boolean started;
    /**
     * Set by the download worker and read on the main thread by cancelAndExit, hence volatile;
     * null whenever no download is running.
     */
    public volatile DepotDownloader downloader;
    public Thread downloadThread;
    /**
     * Counts automatic download retries; BootOrDownloadTask stops retrying once it reaches 3.
     */
    public int retryCount;
    public CsnoLauncher() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adds the length of every regular file under dir into acc[0], recursing into subdirectories;
     * the one-element array is the mutable total. listFiles gives null for a missing or unreadable
     * directory, which adds nothing.
     */
    public static void sumFileLengths(File dir, long[] acc) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) sumFileLengths(f, acc);
            else acc[0] += f.length();
        }
    }

    /**
     * Shown in decimal gigabytes with Locale.ROOT, so the decimal point is always a dot, e.g.
     * 8885000000 / 1E09 prints 8.9; an unknown free space of -1 is clamped to 0.0.
     */
    public final void updateSizeChips(long downloadBytes, long installedBytes) {
        Locale locale = Locale.ROOT;
        downloadedChip.setText(String.format(locale, "下载 %.1f GB", downloadBytes / 1E09));
        installedChip.setText(String.format(locale, "安装后约 %.1f GB", installedBytes / 1E09));
        freeSpaceChip.setText(String.format(locale, "可用空间 %.1f GB", Math.max(0L, freeSpaceBytes()) / 1E09));
    }


    /**
     * Builds the download screen, shows ? if the version name lookup throws, fills the chips with
     * the fixed sizes and goes straight into startDownload.
     */
    public final void bindViews() {
        // Keeps the screen awake during the download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.csno_download);

        statusView = findViewById(R.id.download_status);
        percentView = findViewById(R.id.download_percent);
        sizeView = findViewById(R.id.download_size);
        hintView = findViewById(R.id.download_hint);
        infoView = findViewById(R.id.download_info);
        messageView = findViewById(R.id.download_message);
        downloadedChip = findViewById(R.id.chip_downloaded);
        installedChip = findViewById(R.id.chip_installed);
        freeSpaceChip = findViewById(R.id.chip_free_space);
        progressBar = findViewById(R.id.download_progress);
        retryButton = findViewById(R.id.retry_button);
        TextView versionView = findViewById(R.id.version_text);
        String version = "?";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) {
        }
        versionView.setText("版本 " + version);
        retryButton.setOnClickListener(new ClickDispatcher(1, this));
        // 压缩包大小与安装后大小
        updateSizeChips(8885000000L, 19460000000L);
        hideSystemBars();
        startDownload();
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // The id comes from the csno_display extra when present, else from the window's display;
        // startup stops if that display is gone or is not the one this activity is on.
        int displayId = CsnoRestart.currentDisplayId(this);
        if (!CsnoRestart.isDisplayAvailable(this, displayId)) {
            Log.w("CsnoLauncher", "cancelled startup: target display unavailable or changed");
            finish();
            return;
        }
        // Writing the id back into the intent makes later currentDisplayId calls, such as the one
        // in restartGame, return the same display.
        getIntent().putExtra("csno_display", displayId);
        startElapsedMillis = SystemClock.elapsedRealtime();
        ReportBridge.startSession(this);
        this.gameRoot = MainActivity.resolveGameRoot(this);
        // Dev roots skip the check screen; startGame then goes straight to restartGame.
        if (MainActivity.isDevRoot()) {
            startGame();
            return;
        }
        setContentView(R.layout.csno_check);
        hideSystemBars();
        mainHandler.post(new ScreenActionRunnable(this, 0, 4));
        // Kept in downloadThread so cancelAndExit can interrupt the check as well as a later
        // download.
        this.downloadThread = new Thread(new LauncherStep(this, 4), "csno-resource-check");
        downloadThread.start();
    }



    @Override
    public final void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) hideSystemBars();
    }

    public final void startDownload() {
        retryButton.setVisibility(View.GONE);
        messageView.setTextColor(getColor(android.R.color.darker_gray));
        // The indicator (material 1.3.0) turns indeterminate only while it is hidden.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText("正在连接 Steam");
        messageView.setText("网络传输的是压缩包，装到手机上会解压变大（见上方）。请连接 Wi-Fi、保持亮屏；中途退出没关系，下次打开自动续传。");
        long free = freeSpaceBytes();
        long[] fileLengths = new long[]{0};
        sumFileLengths(new File(gameRoot, "csgo"), fileLengths);
        sumFileLengths(new File(gameRoot, "platform"), fileLengths);
        // The 20194003200-byte target minus what csgo/ and platform/ already hold. E.g. with
        // 5000000000 bytes present, needed is 15194003200, so 10 GB free pauses the download and
        // shows 15.2 GB still needed.
        long needed = 20194003200L - fileLengths[0];
        // A free value of -1 means unknown, and the download then goes ahead.
        if (free >= 0 && free < needed) {
            showPaused(String.format(Locale.ROOT,"手机存储空间不足：游戏资源安装后约占 %.1f GB，还需要 %.1f GB，当前可用 %.1f GB。清理空间后点「重试」。",19.46, (double) needed / 1000000000.0, (double) free / 1000000000.0),true);
            return;
        }
        File internal = new File(this.getFilesDir(),"assetdl");

        (downloadThread = new Thread(new BootOrDownloadTask(this,internal,1),"csno-download")).start();
    }


    /**
     * Uses the boot package unless on a dev root, or unless the stored record says this exact
     * version code has failed at least twice; then it falls back to the resumable download screen.
     * A record for another build never matches, e.g. fail_build 41 with a current build of 42
     * keeps the boot path.
     */
    public final void startBootOrDownload() {
        if (isFinishing() || isDestroyed()) return;
        boolean useBoot = !MainActivity.isDevRoot();
        if (useBoot) {
            SharedPreferences prefs = getSharedPreferences("csno_boot", Context.MODE_PRIVATE);
            long build;
            try {
                build = GpuDriverManager.getAppVersionCode(this);
            } catch (Exception e) {
                build = -1;
            }
            if (prefs.getLong("fail_build", -1L) == build
                    && prefs.getInt("fails", 0) >= 2
            ) {
                Log.w("CsnoBoot","CSNO_BOOT_RECOVERY download renderer repeatedly failed; resumable download fallback");
                useBoot = false;
            }
        }
        if (useBoot) new Thread(new BootOrDownloadTask(this,gameRoot,0),"csno-boot").start();
        else bindViews();
    }


    @Override
    public final void onBackPressed() {
        // Back never leaves directly: only the positive button runs cancelAndExit through
        // DialogExitClickListener, and the negative button, having no listener, just closes the
        // dialog.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);

        String title = DialogStore.getDialogText(this,"download_exit","title");
        dialogBuilder.setTitle(title);
        String body = DialogStore.getDialogText(this,"download_exit","body");
        dialogBuilder.setMessage(body);
        String button = DialogStore.getDialogText(this,"download_exit","button");
        String button2 = DialogStore.getDialogText(this,"download_exit","button2");

        DialogExitClickListener exitListener = new DialogExitClickListener(this, 2);
        dialogBuilder.setPositiveButton(button, exitListener);
        dialogBuilder.setNegativeButton(button2, null);


        dialogBuilder.create().show();
    }


    /**
     * Stops the indeterminate animation and shows the message in the error colour; canRetry
     * decides whether the retry button appears.
     */
    public final void showPaused(String message, boolean canRetry) {
        progressBar.setIndeterminate(false);
        statusView.setText("下载暂停");
        hintView.setText("");
        messageView.setText(message);
        messageView.setTextColor(0xffffb4ab);
        retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * StatFs needs an existing path, so this walks up from gameRoot to the nearest existing
     * ancestor; it returns -1 when none exists or the query throws, which callers read as unknown.
     */
    public final long freeSpaceBytes() {
        try {
            File dir = gameRoot;
            while (dir != null && !dir.exists()) dir = dir.getParentFile();
            if (dir == null) return -1;
            return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Bars are hidden only on API 30 and later, and a swipe shows them for a moment. Failures are
     * logged and not thrown, since this runs again on every focus gain.
     */
    public final void hideSystemBars() {
        try {
            Window window = getWindow();
            window.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Throwable t) {
            Log.w("CsnoLauncher", "immersive", t);
        }
    }

    /**
     * Stores the version code as overlay_build and a versionCode:lastUpdateTime stamp, the same
     * shape BootOrDownloadTask writes, with -1 or 0 where a lookup throws; commit writes
     * synchronously.
     */
    public final void saveOverlayPrefs() {
        SharedPreferences.Editor editor = getSharedPreferences("csno_launcher", Context.MODE_PRIVATE).edit();
        long build;
        try {
            build = GpuDriverManager.getAppVersionCode(this);
        } catch (Exception e) {
            build = -1;
        }
        editor.putLong("overlay_build", build);
        long lastUpdate = 0L;
        try {
            lastUpdate = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
        }
        long stampBuild = -1L;
        try {
            stampBuild = GpuDriverManager.getAppVersionCode(this);
        } catch (Exception e) {
        }
        editor.putString("overlay_stamp", stampBuild + ":" + lastUpdate).commit();
    }

    public final void startGame() {
        if (started || isFinishing() || isDestroyed()) return;
        started = true;
        if (MainActivity.isDevRoot()) {
            this.restartGame();
            return;
        }

        // On non-dev roots a csno-driver-list thread runs LauncherRunnable with LauncherStep 0 and
        // LauncherStep 1 as its two follow-ups.
        LauncherStep startStep = new LauncherStep(this,0);
        LauncherStep exitStep = new LauncherStep(this,1);
        new Thread(new LauncherRunnable(this,startStep,exitStep,1),"csno-driver-list").start();
    }

    /**
     * Launches MainActivity on the display recorded for this activity, then finishes with no
     * transition; the return value of launchOnDisplay is not checked.
     */
    public final void restartGame() {
        if (isFinishing() || isDestroyed()) return;
        Intent intent = new Intent(this, MainActivity.class);
        CsnoRestart.launchOnDisplay(this, intent, CsnoRestart.currentDisplayId(this));
        finish();
        overridePendingTransition(0, 0);

    }

    /**
     * The downloader is read once into a local because the worker nulls the field in its finally
     * block. After removing the task, ExitRunnable 2 is posted 300 ms later.
     */
    public final void cancelAndExit() {
        DepotDownloader dl = this.downloader;
        if (dl != null) {
            SteamSession session = dl.session;
            if (session != null) {
                session.close();
            }
        }
        Thread thread = this.downloadThread;
        if (thread != null) {
            thread.interrupt();
        }

        finishAndRemoveTask();
        this.mainHandler.postDelayed(new ExitRunnable(2),300L);
    }


}
