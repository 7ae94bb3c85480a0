package com.zennoro.csgo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.io.File;
import java.lang.ref.WeakReference;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * The game activity. It hosts the engine (SDL) with the touch overlay above its surface, the
 * black-screen guard, the map picker result and, in boot mode, the in-game download page.
 */
public class MainActivity extends SDLActivity {
    static final String TAG = "ZennoroStrike";
    /** Request code of the map picker started by MainActivityTask kind 0. */
    public static final int REQUEST_MAP_PICKER = 2591;
    /**
     * Intent extra with the boot package dir (files/csno_boot): the activity runs the download
     * page from the boot package instead of the game.
     */
    public static final String EXTRA_BOOT_DIR = "csno_boot";

    public static volatile boolean sBootMode;
    public static volatile TouchControls sTouchControls;
    public static volatile boolean sTouchOverlayVisible = true;
    public static volatile int sCutoutLeft, sCutoutRight, sWindowW, sWindowH;
    // Applied fixed render size; 0 while the surface follows the layout.
    public static volatile int sRenderW, sRenderH;
    static volatile File sGameRoot;
    static volatile float sRefreshRate;
    static volatile WeakReference<MainActivity> sCurrent = new WeakReference<>(null);
    static volatile View sStartupOverlay;
    static volatile long sCreateTime;
    static boolean sBootCounted;
    static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public BlackScreenGuard blackScreenGuard;
    public boolean resumed;

    /** The game data root (csgo/, platform/, SAVE/, zennoro_cmd.txt, dxvk*.conf): files/game. */
    public static File resolveGameRoot(Context ctx) {
        File root = new File(ctx.getFilesDir(), "game");
        sGameRoot = root;
        return root;
    }

    /** The root last resolved in this process (null before any resolveGameRoot). */
    public static File getGameRoot() {
        return sGameRoot;
    }

    /** This build has no developer root: the launcher's checks always run. */
    public static boolean isDevRoot() {
        return false;
    }

    public static MainActivity currentGameActivity() {
        return sCurrent.get();
    }

    /** A system property, or "" when it cannot be read. */
    public static String sysProp(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value != null ? (String) value : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /** The engine's SDL surface (also the getter the render runnables use). */
    public static SDLSurface engineSurface() {
        return mSurface;
    }

    /** The surface the self test copies pixels from: the engine surface. */
    public static SDLSurface gameSurface() {
        return mSurface;
    }

    /** The engine's bridge strings (game UI) go to ReportBridge; its answer goes back. */
    public static String bridgeCommand(String cmd) {
        Context ctx = currentGameActivity();
        if (ctx == null) ctx = DownloadManager.appContext;
        if (ctx == null) return "error no activity";
        return ReportBridge.handleBridgeCommand(cmd, ctx);
    }

    /** Engine request for a fixed render size (0x0 = follow the layout). */
    public static void zennoroSetRenderSize(int width, int height) {
        MainActivity activity = currentGameActivity();
        if (activity != null) activity.runOnUiThread(new RenderSizeRunnable(activity, width, height));
    }

    /** Rebuilds the render device by detaching and reattaching the surface. */
    public static void zennoroRestartRenderDevice() {
        sMainHandler.post(new RenderRestartRunnable(1));
    }

    /** The game UI is up (bridge startup_ready): the startup cover goes. */
    public static void startupFinished() {
        Log.i(TAG, "startup finished after " + (SystemClock.elapsedRealtime() - sCreateTime) + " ms");
        sMainHandler.post(new ExitRunnable(6));
    }

    public static void removeStartupOverlay() {
        View cover = sStartupOverlay;
        sStartupOverlay = null;
        if (cover != null && cover.getParent() instanceof ViewGroup) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
    }

    public static void exitProcess() {
        MainActivity activity = currentGameActivity();
        if (activity != null) activity.finishAndRemoveTask();
        Process.killProcess(Process.myPid());
    }

    /** The console closed: its text keyboard goes too. */
    public static void cancelTextKeyboardGesture() {
        dismissTextInput();
    }

    /** An overlay key is game input, so a text keyboard left open is closed first. */
    public static void keyboardKeyIntent(int keyCode) {
        dismissTextInput();
    }

    /** A first finger down: true when it goes to the game rather than to the UI cursor. */
    public void observeGameIme(boolean gameTouch) {
        if (gameTouch) dismissTextInput();
    }

    public static float getRefreshRate() {
        return sRefreshRate;
    }

    /** Asks for the chosen refresh rate on the surface (API 30+); 0 = unknown, nothing asked. */
    public static void applySurfaceFrameRate(SurfaceHolder holder, float rate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || rate <= 0f || holder == null) return;
        Surface surface = holder.getSurface();
        if (surface == null || !surface.isValid()) return;
        try {
            surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        } catch (RuntimeException e) {
            Log.w(TAG, "surface frame rate " + rate + ": " + e);
        }
    }

    /** Refreshes the safe insets and window size the bridge reports (safe_insets). */
    public static void onDeferredTask(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        sWindowW = decor.getWidth();
        sWindowH = decor.getHeight();
        int left = 0, right = 0;
        WindowInsets insets = decor.getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                right = cutout.getSafeInsetRight();
            }
        }
        sCutoutLeft = left;
        sCutoutRight = right;
    }

    /** Gyro look is allowed while the activity is resumed and focused. */
    public static void onDeferredDefaultTask(MainActivity activity) {
        TouchLookSettings.gyroAllowed = activity.resumed && activity.hasWindowFocus();
        TouchLookSettings.updateGyroListener();
    }

    // The engine is started on the game root, in boot mode on the boot package.
    @Override
    protected String[] getArguments() {
        String bootDir = getIntent().getStringExtra(EXTRA_BOOT_DIR);
        return new String[]{bootDir != null ? bootDir : resolveGameRoot(this).getAbsolutePath()};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sCreateTime = SystemClock.elapsedRealtime();
        sCurrent = new WeakReference<>(this);
        ReportBridge.startSession(this);
        File gameRoot = resolveGameRoot(this);
        if (getIntent().getStringExtra(EXTRA_BOOT_DIR) != null) sBootMode = true;
        DownloadManager.appContext = getApplicationContext();
        DownloadManager.dataDir = gameRoot;
        if (sBootMode) countBootStart(this);
        // Settings and the GPU policy must be in place before the engine starts.
        syncSettings(gameRoot);
        try {
            GpuDriverManager.applyGpuPolicy(this);
        } catch (Throwable e) {
            Log.e(TAG, "GPU policy not applied", e);
        }
        super.onCreate(savedInstanceState);
        mSurface.getHolder().addCallback(new SurfaceCallback());
        sRefreshRate = chooseRefreshRate();
        if (!sBootMode) {
            // Covers the surface until the game UI reports startup_ready.
            View cover = new View(this);
            cover.setBackgroundColor(0xFF000000);
            mLayout.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            sStartupOverlay = cover;
        }
        TouchControls touch = new TouchControls(this);
        mLayout.addView(touch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        sTouchControls = touch;
        // The download page takes touches as mouse input only; the game gets the controls.
        sTouchOverlayVisible = !sBootMode;
        sMainHandler.post(new RenderRestartRunnable(0));
        mLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> onDeferredTask(this));
        TouchLookSettings.activityRef = new WeakReference<>(this);
        TouchLookSettings.appContext = getApplicationContext();
        DisplayManager displays = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        TouchLookSettings.displayManager = displays;
        if (displays != null) displays.registerDisplayListener(TouchLookSettings.displayListener, sMainHandler);
        blackScreenGuard = new BlackScreenGuard(this, mSurface, mLayout, gameRoot);
        blackScreenGuard.scheduleCheck();
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null && CsnoNetworkGate.lease == null) {
            CsnoNetworkGate.lease = new NetworkStateCallback(connectivity, getApplicationContext());
            try {
                connectivity.registerDefaultNetworkCallback(CsnoNetworkGate.lease);
            } catch (RuntimeException e) {
                Log.w("CsnoNetworkGate", "network callback not registered", e);
            }
        }
        if (sBootMode) {
            synchronized (DownloadManager.class) {
                if ("idle".equals(DownloadManager.state)) DownloadManager.startDownload();
            }
        }
    }

    // Touch layout and look prefs from settings/, two-way video.txt sync, then the export watcher.
    void syncSettings(File gameRoot) {
        try {
            File external = getExternalFilesDir(null);
            // The public files are seeded from the prefs only while the settings folder is new;
            // loadTouchPreferences then writes a missing file from the stored value.
            boolean seed = external == null || !new File(external, "settings").isDirectory();
            File settingsDir = SettingsManager.getSettingsDir(this);
            SettingsManager.loadTouchPreferences(this, settingsDir, "01-touch-layout.json", "layout", seed);
            SettingsManager.loadTouchPreferences(this, settingsDir, "02-aim-and-gyro.json", "look", seed);
            SettingsManager.syncVideoSettings(this, new File(gameRoot, SettingsManager.goldbergSavePaths[1]),
                    SettingsManager.resolveSettingsFile(settingsDir, SettingsManager.cfgFileNames[1]));
        } catch (Exception e) {
            Log.w("CsnoSettings", "settings sync failed", e);
        }
        try {
            SettingsManager.startSettingsWatcher(getApplicationContext(), gameRoot);
        } catch (Exception e) {
            Log.w("CsnoSettings", "settings watcher not started", e);
        }
    }

    // Counts a boot-package start for this build, once per process; LauncherStep or a finished
    // download resets the count, and two counted starts make the launcher use its own screen.
    static void countBootStart(Context ctx) {
        if (sBootCounted) return;
        sBootCounted = true;
        long build;
        try {
            build = GpuDriverManager.getAppVersionCode(ctx);
        } catch (Exception e) {
            build = -1;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("csno_boot", Context.MODE_PRIVATE);
        int fails = prefs.getLong("fail_build", -1L) == build ? prefs.getInt("fails", 0) : 0;
        prefs.edit().putLong("fail_build", build).putInt("fails", fails + 1).commit();
    }

    // The highest refresh rate the display offers at its current resolution.
    float chooseRefreshRate() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            float best = display.getRefreshRate();
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                    best = Math.max(best, mode.getRefreshRate());
                }
            }
            return best;
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sCurrent = new WeakReference<>(this);
        resumed = true;
        onDeferredDefaultTask(this);
    }

    @Override
    protected void onPause() {
        resumed = false;
        onDeferredDefaultTask(this);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        onDeferredDefaultTask(this);
        onDeferredTask(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MAP_PICKER) return;
        synchronized (MapImportManager.class) {
            MapImportManager.picking = false;
            // A cancelled picker gives no data: importFromIntent then reports that nothing was picked.
            MapImportManager.importFromIntent(this, resultCode == Activity.RESULT_OK ? data : null);
        }
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        onDeferredDefaultTask(this);
        if (sCurrent.get() == this) sCurrent = new WeakReference<>(null);
        if (sTouchControls != null && sTouchControls.getContext() == this) sTouchControls = null;
        DisplayManager displays = TouchLookSettings.displayManager;
        if (displays != null) displays.unregisterDisplayListener(TouchLookSettings.displayListener);
        super.onDestroy();
    }
}
