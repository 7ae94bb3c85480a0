package com.zennoro.csgo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.libsdl.app.SDLSurface;

/**
 * Watches for the renderer showing only black and offers the user a way out.
 * <p>
 * Checks run on a background thread using a small probe bitmap. The rescue
 * flow asks before wiping the {@code SAVE/video.txt} files, records that the
 * last run was handled, and closes the app.
 */
public final class BlackScreenGuard {
    public final MainActivity activity;
    public final SDLSurface surface;
    public final File saveDir;
    public final ViewGroup container;
    /**
     * One fixed 96x44 ARGB bitmap is reused for every probe rather than allocated per check.
     */
    public final Bitmap probeBitmap = Bitmap.createBitmap(96, 44, Bitmap.Config.ARGB_8888);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Elapsed realtime keeps counting through sleep and ignores wall-clock changes.
     */
    public final long startTime = SystemClock.elapsedRealtime();
    /**
     * Start of the current black streak; -1 means the screen is not black.
     */
    public long blackSinceMillis = -1L;
    public final Handler checkHandler;
    public TextView statusText;
    public boolean rescuePending;
    public boolean rescueShown;
    public int copyFailures;
    public int brightChecks;
    public boolean pictureConfirmed;


    public BlackScreenGuard(MainActivity activity, SDLSurface surface, ViewGroup overlay, File saveDir){
        this.activity = activity;
        this.surface = surface;
        container = overlay;
        this.saveDir = saveDir;
        // A dedicated thread keeps probe work off the main looper; it is never quit in the shown
        // code.
        HandlerThread thread = new HandlerThread("csno-blackcheck");
        thread.start();
        checkHandler = new Handler(thread.getLooper());
    }

    /** Persists whether the last run showed only black. */
    public static void saveLastRunBlack(Context context, boolean black) {
        // commit() blocks until written, which the rescue flow needs just before killing the
        // process.
        context.getSharedPreferences("csno_blackscreen", Context.MODE_PRIVATE)
            .edit().putBoolean("last_run_black", black).commit();
    }

    /**
     * Converts dp to whole pixels for the current density, truncated toward zero.
     */
    public final int dpToPx(float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * The first check is posted on the main thread 3 s later.
     */
    public final void scheduleCheck(){ mainHandler.postDelayed(new BackgroundTask(0, this), 3000L); }
}
