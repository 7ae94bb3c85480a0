/*
 * Converts gyroscope readings into relative mouse moves. Each event is checked against the
 * settings, the display rotation and the overlay state, then timed against the previous event's
 * timestamp. It is then passed through a dead zone, remapped to screen axes for the current
 * rotation, scaled by sensitivity and elapsed time, and handed to
 * TouchLookSettings.accumulateMouse. The previous event time lives in
 * TouchLookSettings.lastGyroTimestamp and is zeroed whenever an event fails the first checks, so
 * the next accepted event only starts a new interval.
 */
package com.zennoro.csgo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;

/** Turns gyroscope rotation into relative mouse motion while the touch overlay allows it. */
public final class GyroListener implements SensorEventListener {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // refreshRotation runs on every event here; it returns false while the rotation is
        // unknown, which turns gyro look off.
        if (!TouchLookSettings.gyroAllowed || !TouchLookSettings.gyroRegistered
                || !TouchLookSettings.refreshRotation(event.timestamp, false)) {
            TouchLookSettings.lastGyroTimestamp = 0L;
            return;
        }
        long prevTs = TouchLookSettings.lastGyroTimestamp;
        TouchLookSettings.lastGyroTimestamp = event.timestamp;
        // The first event after a reset only records its time, since no interval exists yet.
        if (prevTs == 0L) return;

        // Timestamps are nanoseconds; intervals over 100 ms are dropped rather than producing one
        // large jump, while the stored timestamp still advances.
        float dt = (event.timestamp - prevTs) * 1e-9f;
        if (dt <= 0.0f || dt > 0.1f) return;

        TouchControls view = MainActivity.sTouchControls;
        if (view == null || !view.gyroLookEnabled) return;
        // The blocking state is re-queried at most every 250 ms.
        long now = SystemClock.uptimeMillis();
        if (now - view.gyroBlockCheckTime > 250L) {
            view.gyroBlockCheckTime = now;
            view.gyroBlocked = TouchControls.isGyroBlocked();
        }
        if (view.gyroBlocked) return;

        float rawX = event.values[0];
        float rawY = event.values[1];
        float t = TouchLookSettings.gyroDeadZoneRad;
        // Readings under 0.012 rad/s become zero and larger ones move toward zero by that amount,
        // so output grows from zero at the edge: 0.05 gives 0.038 and -0.05 gives -0.038.
        float wx = Math.abs(rawX) < t ? 0.0f : (rawX > 0.0f ? rawX - t : rawX + t);
        float wy = Math.abs(rawY) < t ? 0.0f : (rawY > 0.0f ? rawY - t : rawY + t);
        if (wx == 0.0f && wy == 0.0f) return;

        int rotation = TouchLookSettings.screenRotation;
        boolean invX = TouchLookSettings.gyroInvertX;
        boolean invY = TouchLookSettings.gyroInvertY;
        boolean ok = false;
        float[] out = TouchLookSettings.gyroOutput;
        if (out == null || out.length < 2 || !Float.isFinite(wx) || !Float.isFinite(wy)) {
            return;
        }
        // Maps device axes to screen x/y for Display rotations 0 to 3; any other value leaves ok
        // false and drops the event.
        switch (rotation) {
            case 0:
                out[0] = invX ? wy : -wy;
                out[1] = invY ? wx : -wx;
                ok = true;
                break;
            case 1:
                out[0] = invX ? wx : -wx;
                out[1] = invY ? -wy : wy;
                ok = true;
                break;
            case 2:
                out[0] = invX ? -wy : wy;
                out[1] = invY ? -wx : wx;
                ok = true;
                break;
            case 3:
                out[0] = invX ? -wx : wx;
                out[1] = invY ? wy : -wy;
                ok = true;
                break;
            default:
                break;
        }
        if (!ok) return;

        // Pixels per rad/s for this interval: sensitivity 1 and dt 0.01 s give 20, so wy 0.5 in
        // rotation 0 without inversion gives dx -10.
        float combined = TouchLookSettings.gyroSensitivity * 2000.0f * dt;
        float dx = out[0] * combined;
        float dy = out[1] * combined;

        TouchLookSettings.accumulateMouse(dx, dy);

        // Only the first five accepted events are logged; refreshRotation resets the count when
        // the rotation or display changes.
        if (TouchLookSettings.gyroLogCount < 5) {
            TouchLookSettings.gyroLogCount++;
            Log.i(TouchLookSettings.TAG,
                    "ZENNORO_GYRO wx=" + rawX + " wy=" + rawY + " dx=" + dx + " dy=" + dy);
        }
    }
}
