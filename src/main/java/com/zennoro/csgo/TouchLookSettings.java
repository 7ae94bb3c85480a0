/*
 * Holds the look settings and gyro state as static fields, together with the helpers that read and
 * change them. Settings arrive as a JSON object, either the stored "look" preference loaded once
 * or a space-separated command that is also saved, with each number clamped to its range.
 * refreshRotation keeps the cached display rotation current and clears the gyro interval and
 * leftover fractions when it changes. updateGyroListener registers or unregisters the shared
 * GyroListener as the enable flags change. accumulateMouse turns fractional deltas into whole
 * relative mouse moves, and computeLookScale derives the touch drag multiplier from the same
 * settings.
 */
package com.zennoro.csgo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public abstract class TouchLookSettings {
    static final String TAG = "ZennoroStrike";
    /**
     * Held weakly so the static field does not keep a finished activity alive; refreshRotation
     * reads its display while it is still present.
     */
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static float touchScale = 1.0f;
    public static float accelScale = 0.0f;
    public static boolean gyroEnabled = false;
    public static float gyroSensitivity = 1.0f;
    public static boolean gyroInvertY = false;
    public static boolean gyroInvertX = false;
    public static boolean gyroAllowed = false;
    /**
     * Angular speed in rad/s below which gyro readings count as zero.
     */
    static final float gyroDeadZoneRad = 0.012f;
    public static long lastGyroTimestamp = 0L;
    /**
     * Fractions of a pixel carried between calls to accumulateMouse.
     */
    public static float mouseResidualX = 0.0f;
    public static float mouseResidualY = 0.0f;
    /**
     * updateGyroListener returns immediately while this is null.
     */
    public static Context appContext;
    public static boolean gyroRegistered = false;
    public static boolean prefsLoaded = false;
    // -1 = unknown; refreshed at runtime.
    public static int screenRotation = -1;
    public static int displayId = -1;
    public static DisplayManager displayManager;
    public static final DisplayChangeListener displayListener = new DisplayChangeListener();
    /**
     * Sensor timestamp of the last real rotation lookup, used to limit how often refreshRotation
     * queries the display.
     */
    public static long lastRotationCheckNanos = 0L;
    /**
     * Scratch buffer that GyroListener fills with the screen-space direction on each event.
     */
    public static final float[] gyroOutput = new float[2];

    /**
     * Missing keys fall back to defaults and out-of-range values are clamped, so touch 5.0 becomes
     * 3.0.
     */
    public static void applyLook(JSONObject obj) {
        touchScale = clamp((float) obj.optDouble("touch", 1.0), 0.30f, 3.0f);
        accelScale = clamp((float) obj.optDouble("accel", 0.0), 0.0f, 1.0f);
        gyroEnabled = obj.optBoolean("gyro", false);
        gyroSensitivity = clamp((float) obj.optDouble("gyro_sens", 1.0), 0.2f, 4.0f);
        gyroInvertY = obj.optBoolean("gyro_inv_y", false);
        gyroInvertX = obj.optBoolean("gyro_inv_x", false);
    }

    public static float clamp(float v, float lo, float hi) {
        // NaN would pass through Math.max and Math.min unchanged, so it is mapped to the lower
        // bound.
        if (Float.isNaN(v)) return lo;
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Also reports whether a gyroscope exists; any failure yields an empty JSON object.
     */
    public static String lookToJson(Context ctx) {
        loadLookPrefs(ctx);
        try {
            JSONObject o = new JSONObject()
                    .put("touch", touchScale)
                    .put("accel", accelScale)
                    .put("gyro", gyroEnabled)
                    .put("gyro_sens", gyroSensitivity)
                    .put("gyro_inv_y", gyroInvertY)
                    .put("gyro_inv_x", gyroInvertX);
            Context app = ctx.getApplicationContext();
            SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            Sensor g = sm != null ? sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
            o.put("has_gyro", g != null);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static void loadLookPrefs(Context ctx) {
        // The flag is set before reading, so a missing or malformed preference is tried only once
        // and the defaults or earlier values stay in place.
        if (prefsLoaded) {
            return;
        }
        prefsLoaded = true;
        try {
            android.content.SharedPreferences sp = ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE);
            String json = sp.getString("look", null);
            if (json != null) {
                applyLook(new JSONObject(json));
            }
        } catch (Exception e) {
            Log.w(TAG, "ZENNORO_LOOK bad prefs: " + e);
        }
    }

    public static boolean refreshRotation(long timestampNs, boolean force) {
        // Within 100 ms of sensor time since the last lookup the cached result is reused; force,
        // or a timestamp earlier than the last check, bypasses the cache.
        if (!force && lastRotationCheckNanos != 0L
                && timestampNs >= lastRotationCheckNanos
                && timestampNs - lastRotationCheckNanos < 100_000_000L) {
            return screenRotation >= 0;
        }
        lastRotationCheckNanos = timestampNs;
        int newRotation = -1;
        int newDisplayId = -1;
        Activity act = activityRef.get();
        try {
            Display d = null;
            if (act != null) {
                // The decor view's display is preferred; the window manager's default display is
                // the fallback while the view is not attached.
                d = act.getWindow().getDecorView().getDisplay();
                if (d == null) {
                    d = act.getWindowManager().getDefaultDisplay();
                }
            }
            if (d != null) {
                newRotation = d.getRotation();
                newDisplayId = d.getDisplayId();
            }
        } catch (Throwable ignored) {
        }
        if (newRotation < 0 || newRotation > 3) {
            newRotation = -1;
        }
        // A rotation or display change alters the axis mapping, so the interval and leftover
        // fractions are cleared and the first-events log starts again.
        if (newRotation != screenRotation || newDisplayId != displayId) {
            screenRotation = newRotation;
            displayId = newDisplayId;
            lastGyroTimestamp = 0L;
            mouseResidualX = 0.0f;
            mouseResidualY = 0.0f;
            gyroLogCount = 0;
            Log.i(TAG, "CSNO_GYRO_ROTATION display=" + displayId + " rotation=" + screenRotation);
        }
        return screenRotation >= 0;
    }

    public static int gyroLogCount = 0;

    public static void accumulateMouse(float dx, float dy) {
        mouseResidualX += dx;
        mouseResidualY += dy;
        // Casting truncates toward zero: residual 0.7 plus 0.6 gives 1.3, which sends 1 and keeps
        // 0.3; -1.3 sends -1 and keeps -0.3.
        int ix = (int) mouseResidualX;
        int iy = (int) mouseResidualY;
        if (ix == 0 && iy == 0) return;
        mouseResidualX -= ix;
        mouseResidualY -= iy;
        // Sent as relative movement.
        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_MOVE, ix, iy, true);
    }

    public static void applyLookCommand(String cmd, Context ctx) throws JSONException {
        // Prefs load first, so an omitted invert-X field keeps the stored value, and a later load
        // cannot overwrite this command.
        loadLookPrefs(ctx);
        // Fields are touch, accel, gyro flag, gyro sensitivity, invert-Y flag and an optional
        // invert-X flag, with a flag on only for "1". Fewer than five fields or a non-numeric
        // number throws before anything is applied or saved.
        String[] parts = cmd.trim().split(" ");
        JSONObject o = new JSONObject()
                .put("touch", Double.parseDouble(parts[0]))
                .put("accel", Double.parseDouble(parts[1]))
                .put("gyro", "1".equals(parts[2]))
                .put("gyro_sens", Double.parseDouble(parts[3]))
                .put("gyro_inv_y", "1".equals(parts[4]))
                .put("gyro_inv_x", parts.length > 5 ? "1".equals(parts[5]) : gyroInvertX);
        applyLook(o);
        SettingsManager.saveTouchPreferences(ctx, "look", o.toString());
        Log.i(TAG, "ZENNORO_LOOK touch=" + touchScale + " accel=" + accelScale + " gyro=" + gyroEnabled
                + " gyro_sens=" + gyroSensitivity + " inv_y=" + gyroInvertY + " inv_x=" + gyroInvertX);
        new Handler(Looper.getMainLooper()).post(new ExitRunnable(3));
    }

    /** Drops look state left from before, so no stale fraction or gyro interval carries over. */
    public static void resetLook() {
        mouseResidualX = 0.0f;
        mouseResidualY = 0.0f;
        lastGyroTimestamp = 0L;
    }

    public static void updateGyroListener() {
        Context ctx = appContext;
        if (ctx == null) {
            return;
        }
        // The listener is wanted only when gyro is allowed and enabled and the touch overlay is
        // visible; nothing happens when this already matches the registered state.
        boolean want = gyroAllowed && gyroEnabled && MainActivity.sTouchOverlayVisible;
        if (want == gyroRegistered) {
            return;
        }
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        SensorManager appSm = (SensorManager) ctx.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = appSm != null ? appSm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        if (sm != null && gyro != null) {
            if (want) {
                // The rotation is looked up at once, and the old interval and fractions are
                // cleared, so the first event starts clean.
                refreshRotation(0L, true);
                lastGyroTimestamp = 0L;
                mouseResidualX = 0.0f;
                mouseResidualY = 0.0f;
                // The sampling period is 10000 µs, and the main-looper handler delivers events on
                // the main thread.
                sm.registerListener(gyroListener, gyro, 10000, new Handler(Looper.getMainLooper()));
            } else {
                sm.unregisterListener(gyroListener);
            }
            // Reached only when the sensor exists, so without a gyroscope gyroRegistered stays
            // false and each call that wants gyro logs the warning again.
            gyroRegistered = want;
            Log.i(TAG, "ZENNORO_GYRO " + (want ? "on (rotation " + screenRotation + ")" : "off"));
            return;
        }
        if (want) {
            Log.w(TAG, "ZENNORO_GYRO no gyroscope on this phone");
        }
    }

    public static final GyroListener gyroListener = new GyroListener();

    public static float computeLookScale(float dx, float dy, long elapsedMs, float density) {
        float base = TouchLookSettings.touchScale * 1.6f;
        // Acceleration applies only when enabled and when the interval is positive, which also
        // avoids dividing by zero.
        if (TouchLookSettings.accelScale > 0.0f && elapsedMs > 0L) {
            float dist = (float) Math.hypot(dx, dy);
            // Speed divides by the density floored at 0.5 and by the elapsed time, which the
            // callers give in milliseconds (MotionEvent event times), so it is in dp per ms; the
            // boost rises linearly from speed 0.3 and reaches its maximum at 1.8.
            float speed = dist / Math.max(density, 0.5f) / (float) elapsedMs;
            float boost = TouchLookSettings.clamp((speed - 0.3f) / 1.5f, 0.0f, 1.0f);
            // Example: touchScale 1 and accel 1 at speed 1.05 give boost 0.5 and a factor of 1.75,
            // so 1.6 becomes 2.8; speeds at or below 0.3 leave 1.6.
            base *= boost * TouchLookSettings.accelScale * 1.5f + 1.0f;
        }
        return base;
    }
}
