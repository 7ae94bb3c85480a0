/*
 * Keeps every launch and restart on one display. isDisplayAvailable accepts an id only when the
 * activity is alive, the id is non-negative, the display exists and the activity's window is on
 * it. launchOnDisplay and onCreate both run this check. When the check passes, onCreate kills the
 * pid passed in csno_pid unless it is its own, then posts ScreenActionRunnable with the display id
 * after 600 ms.
 */
package com.zennoro.csgo;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import app.task.ScreenActionRunnable;

/**游戏内部重启：结束旧进程后重新拉起入口。*/
public class CsnoRestart extends Activity {

    /**
     * Lower bound for a valid id; the -1 that currentDisplayId returns falls below it and fails
     * the check.
     */
    public static final int DEFAULT_DISPLAY;

    static {
        DEFAULT_DISPLAY = 0;
    }

    public static boolean isDisplayAvailable(Activity activity, int displayId) {
        if (activity.isFinishing() || activity.isDestroyed() || displayId < DEFAULT_DISPLAY) return false;
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        Display window = activity.getWindowManager().getDefaultDisplay();
        return displayManager != null
                && displayManager.getDisplay(displayId) != null
                && window != null
                && window.getDisplayId() == displayId;
    }

    /**
     * Returns false without launching when the display check fails or startActivity throws a
     * RuntimeException. On launch the id also travels in the csno_display extra, so the new
     * activity reads it back through currentDisplayId.
     */
    public static boolean launchOnDisplay(Activity activity, Intent intent, int displayId) {
        if (!isDisplayAvailable(activity, displayId)) {
            Log.w("CsnoRestart", "cancelled launch: target display unavailable or changed (" + displayId + ")");
            return false;
        }
        intent.putExtra("csno_display", displayId);
        try {
            ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
            activity.startActivity(intent, options.toBundle());
            return true;
        } catch (RuntimeException failure) {
            Log.w("CsnoRestart", "cancelled launch on display " + displayId, failure);
            return false;
        }
    }

    /**
     * The csno_display extra takes priority over the window's display; -1 when neither gives an
     * id.
     */
    public static int currentDisplayId(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.hasExtra("csno_display")) {
            return intent.getIntExtra("csno_display", -1);
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display != null ? display.getDisplayId() : -1;
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        int displayId = currentDisplayId(this);
        // On a bad display the old process is left alone, and ExitRunnable 4 is posted after 1500
        // ms.
        if (!isDisplayAvailable(this, displayId)) {
            Log.w("CsnoRestart", "cancelled restart before ending old process: target display unavailable or changed");
            finish();
            overridePendingTransition(0, 0);
            new Handler(Looper.getMainLooper()).postDelayed(new ExitRunnable(4), 1500);
            return;
        }

        int oldPid = getIntent().getIntExtra("csno_pid", -1);
        Log.i("CsnoRestart", "restarting the game (old pid " + oldPid + ")");
        // Skips a missing id of -1 and its own pid, so this process never kills itself here.
        if (oldPid > 0 && oldPid != android.os.Process.myPid()) {
            android.os.Process.killProcess(oldPid);
        }
        new Handler(Looper.getMainLooper()).postDelayed(
                new ScreenActionRunnable(this,displayId,5), 600);
    }




}
