/*
 * Carries out one of several deferred actions picked by kind, on a target cast per branch, with
 * value read as a PixelCopy result, a display id or a percentage. Kind 2 counts bright pixels in
 * the guard's probe bitmap, tracks how long the screen stays black, and after a time limit records
 * flags in shared preferences and adds a tappable banner; three bright checks in a row remove the
 * banner and confirm the driver choice, and every pass schedules the next check. Kind 3 relaunches
 * through CsnoRestart on a display only while the same game activity is current. Kind 4 shows a
 * percentage on the launcher; every other kind starts the launcher, finishes the restart activity
 * and posts an exit.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennoro.csgo.BlackScreenGuard;
import com.zennoro.csgo.ClickDispatcher;
import com.zennoro.csgo.CsnoLauncher;
import com.zennoro.csgo.CsnoRestart;
import com.zennoro.csgo.ExitRunnable;
import com.zennoro.csgo.GpuDriverManager;
import com.zennoro.csgo.MainActivity;
import com.zennoro.csgo.R;
import com.zennoro.csgo.ReportBridge;

/**
 * Runs one of several deferred actions, chosen by {@code kind}, on a target object with an int value.
 */
public final class ScreenActionRunnable implements Runnable {
    /**
     * Kinds other than 2, 3 and 4 all fall to the default branch.
     */
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * Arguments arrive as target, value, kind, which is not the order of the fields.
     */
    public ScreenActionRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Each kind reads value differently: a PixelCopy result, a display id or a percentage.
        switch (this.kind) {
            case 2:
                BlackScreenGuard guard = (BlackScreenGuard) target;
                int copyResult = value;
                // PixelCopy reports success as 0; any other result skips the analysis and only
                // counts failures.
                if (copyResult == 0) {
                    Bitmap bmp = guard.probeBitmap;
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    int[] pixels = new int[w * h];
                    bmp.getPixels(pixels, 0, w, 0, 0, w, h);
                    int bright = 0;
                    for (int px : pixels) {
                        // A pixel counts as bright when red plus green plus blue exceeds 36:
                        // 0xFF101010 sums to 48 and counts, while 0xFF0C0C0C sums to exactly 36
                        // and does not.
                        if (((px >> 16) & 0xFF) + ((px >> 8) & 0xFF) + (px & 0xFF) > 12 * 3) bright++;
                    }
                    // Weniger als 1 % helle Pixel: das Bild gilt als schwarz
                    boolean black = bright < pixels.length * 0.01f;
                    long now = SystemClock.elapsedRealtime();
                    if (black) {
                        // Any black check resets the bright count, so the picture must be seen
                        // three checks in a row to count as back.
                        guard.brightChecks = 0;
                        // Black frames in the first 35 s after startTime are ignored, and no
                        // streak starts during that time.
                        if (now - guard.startTime >= 35_000L) {
                            int uiState = ReportBridge.uiState;
                            // UI state 1 never triggers the rescue; it keeps resetting the
                            // black-streak start.
                            if (uiState == 1) {
                                guard.blackSinceMillis = -1L;
                            } else {
                                // The streak starts at the first black check that passes the 35 s
                                // gate and keeps that start until a bright check or UI state 1
                                // resets it.
                                if (guard.blackSinceMillis < 0) guard.blackSinceMillis = now;
                                // Non-negative UI states allow 12 s of continuous black before
                                // the rescue; no state yet (negative) allows 25 s.
                                long limit = uiState >= 0 ? 12_000L : 25_000L;
                                // rescueShown makes the banner and the flags below happen once per
                                // black episode, until a confirmed picture clears it.
                                if (now - guard.blackSinceMillis >= limit && !guard.rescueShown) {
                                    guard.rescueShown = true;
                                    android.util.Log.i("BlackScreenGuard", "screen black for " + (SystemClock.elapsedRealtime() - guard.blackSinceMillis) / 1000 + " s: offering a settings reset");
                                    ReportBridge.flagCurrentRun(guard.activity, "black_screen");
                                    BlackScreenGuard.saveLastRunBlack(guard.activity, true);
                                    if (GpuDriverManager.turnipSelected) {
                                        GpuDriverManager.blackScreenSeen = true;
                                        SharedPreferences driverPrefs = guard.activity.getSharedPreferences(GpuDriverManager.gpuPrefsName, Context.MODE_PRIVATE);
                                        // Each black start adds one to black_starts and clears
                                        // pending; from the second one on, turnip_bad is set, so
                                        // the count 1 keeps the driver and 2 turns it off.
                                        int blackStarts = driverPrefs.getInt("black_starts", 0) + 1;
                                        SharedPreferences.Editor editor = driverPrefs.edit()
                                                .putInt("black_starts", blackStarts).putBoolean("pending", false);
                                        if (blackStarts >= 2) {
                                            editor.putBoolean("turnip_bad", true)
                                                    .putString("turnip_bad_why", "black screen");
                                        }
                                        // commit writes synchronously and returns only after the
                                        // write, unlike the apply calls used further down.
                                        editor.commit();
                                        Log.w("GpuDriver", "black screen on Turnip (" + blackStarts + "/2)"
                                                + (blackStarts >= 2 ? ": system driver from the next start"
                                                : ": Turnip once more, its shaders are cached now"));
                                    }
                                    // queue_bad is set on every rescue, regardless of the selected
                                    // driver.
                                    guard.activity.getSharedPreferences("csno_quality", Context.MODE_PRIVATE).edit().putBoolean("queue_bad", true).commit();
                                    String tip = "画面一直黑屏？点这里重置游戏设置";
                                    TextView msg = new TextView(guard.activity);
                                    msg.setText(tip);
                                    msg.setTextColor(0xFFFFFFFF);
                                    msg.setTextSize(16);
                                    msg.setGravity(Gravity.CENTER);
                                    msg.setPadding(guard.dpToPx(20), guard.dpToPx(10), guard.dpToPx(20), guard.dpToPx(10));
                                    GradientDrawable bg = new GradientDrawable();
                                    bg.setColor(0xE6B3261E);
                                    bg.setCornerRadius(guard.dpToPx(20));
                                    msg.setBackground(bg);
                                    // A tap is handled by ClickDispatcher with code 0 and this
                                    // guard.
                                    msg.setOnClickListener(new ClickDispatcher(0, guard));
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    guard.container.addView(msg, lp);
                                    msg.bringToFront();
                                    // Keeping the banner here lets a later run of bright checks
                                    // remove it.
                                    guard.statusText = msg;
                                }
                            }
                        }
                    } else {
                        // A bright check ends any black streak, so the 12 s or 25 s limit starts
                        // over next time.
                        guard.blackSinceMillis = -1L;
                        guard.brightChecks++;
                        // Banner removal and the driver confirmation both wait for three
                        // consecutive bright checks.
                        if (guard.brightChecks >= 3) {
                            if (guard.rescueShown) {
                                guard.rescueShown = false;
                                android.util.Log.i("BlackScreenGuard", "picture is back: black-screen flag cleared");
                                BlackScreenGuard.saveLastRunBlack(guard.activity, false);
                                if (guard.statusText != null) {
                                    guard.container.removeView(guard.statusText);
                                    guard.statusText = null;
                                }
                            }
                            // pictureConfirmed limits the driver confirmation to the first time the
                            // picture is confirmed during this guard's life.
                            if (!guard.pictureConfirmed) {
                                guard.pictureConfirmed = true;
                                if (GpuDriverManager.turnipSelected) {
                                    SharedPreferences driverPrefs = guard.activity.getSharedPreferences(GpuDriverManager.gpuPrefsName, Context.MODE_PRIVATE);
                                    // When the guard fired earlier in this process, the bad mark
                                    // and its reason are undone and the black count is zeroed.
                                    if (GpuDriverManager.blackScreenSeen) {
                                        GpuDriverManager.blackScreenSeen = false;
                                        driverPrefs.edit().putBoolean("turnip_bad", false)
                                                .remove("turnip_bad_why").putInt("black_starts", 0).apply();
                                        Log.i("GpuDriver",
                                                "picture came back on Turnip after the black-screen guard fired: keeping Turnip");
                                    }
                                    // Writes happen only when there is something to clear, so
                                    // confirmed starts with clean preferences cost no write.
                                    if (driverPrefs.getBoolean("pending", false)
                                            || driverPrefs.getInt("strikes", 0) != 0
                                            || driverPrefs.getInt("black_starts", 0) != 0) {
                                        driverPrefs.edit().putBoolean("pending", false).putInt("strikes", 0)
                                                .putInt("black_starts", 0).apply();
                                        Log.i("GpuDriver", "Turnip start confirmed (picture on screen)");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The post-increment keeps the old count, so the first three failures log and
                    // then only every 60th: counts 1, 2, 3, 60, 120.
                    int before = guard.copyFailures++;
                    if (before < 3 || guard.copyFailures % 60 == 0) {
                        android.util.Log.w("BlackScreenGuard", "PixelCopy result " + copyResult
                                + " (" + guard.copyFailures + "x): this start cannot be judged");
                    }
                }
                // The next check is scheduled after both success and failure, so the guard keeps
                // polling until something stops it.
                guard.scheduleCheck();
                return;
            case 3:
                MainActivity current = MainActivity.currentGameActivity();
                MainActivity gameActivity = (MainActivity) target;
                // value is the display id; the restart is abandoned if another game activity
                // became current or that display is no longer available.
                if (current != gameActivity || !CsnoRestart.isDisplayAvailable(gameActivity, value)) {
                    android.util.Log.w("CsnoDownload", "cancelled download restart: game Activity or target display changed");
                    return;
                }
                Intent restartIntent = new Intent(gameActivity, CsnoRestart.class);
                // The current process id travels with the intent to the restart activity.
                restartIntent.putExtra("csno_pid", android.os.Process.myPid());
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The exit is marked as planned only when the launch on the display reported
                // success.
                if (CsnoRestart.launchOnDisplay(gameActivity, restartIntent, value)) {
                    ReportBridge.markPlannedExit("restart", gameActivity);
                }
                return;
            case 4:
                CsnoLauncher launcher = (CsnoLauncher) target;
                ProgressBar progressBar = launcher.findViewById(R.id.progress_bar_cyan);
                TextView percentText = launcher.findViewById(R.id.percent_text);
                // Each view is updated only if the layout contains it, and value is used as is, so
                // 42 sets the bar to 42 and the text to 42%.
                if (progressBar != null) progressBar.setProgress(value);
                if (percentText != null) percentText.setText(value + "%");
                return;
            default:
                CsnoRestart restart = (CsnoRestart) target;
                Intent launch = new Intent(restart, CsnoLauncher.class);
                // NEW_TASK together with CLEAR_TASK starts the launcher in a fresh task, clearing
                // any existing activities of that task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                CsnoRestart.launchOnDisplay(restart, launch, value);
                restart.finish();
                // Passing 0 for both animations turns off the transition as the restart activity
                // closes.
                restart.overridePendingTransition(0, 0);
                // ExitRunnable with 4 is posted on the main looper 1500 ms later, whether or not
                // the launch on the display succeeded.
                new Handler(Looper.getMainLooper()).postDelayed(new ExitRunnable(4), 1500L);
        }
    }
}
