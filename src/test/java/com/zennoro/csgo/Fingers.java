/*
 * Simulates multi-touch input: it keeps finger ids and their last points in two lists, and turns
 * each down, move or up into one MotionEvent that carries every finger held at that moment. down
 * and up pick the action from the finger's place in the list, so the first finger gives
 * ACTION_DOWN and later fingers give ACTION_POINTER_DOWN with their index packed into the action.
 * The last finger to leave gives ACTION_UP. apply parses one text line and calls one of the three.
 * The downTime, set when the first finger lands, is shared by every event until all fingers are
 * up.
 */
package com.zennoro.csgo;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fingers on the screen of an activity, for the tests and the start command (AppStart lines
 * "finger down|move <id> <x> <y>" and "finger up <id>"): each change goes to
 * Activity.dispatchTouchEvent as one MotionEvent holding every finger down, as Android sends it.
 */
final class Fingers {
    /**
     * ids and points are parallel lists: position i in both is one finger, and that position is
     * its pointer index in the event.
     */
    private final List<Integer> ids = new ArrayList<>();
    private final List<float[]> points = new ArrayList<>();
    private long downTime;

    void down(Activity activity, int id, float x, float y) {
        // Only the first finger sets downTime, so later fingers' events keep the gesture's start
        // time.
        if (ids.isEmpty()) downTime = SystemClock.uptimeMillis();
        ids.add(id);
        points.add(new float[]{x, y});
        int index = ids.size() - 1;
        // Example: with finger 0 already down, a new finger gets index 1, so the action is
        // ACTION_POINTER_DOWN with 1 shifted into the pointer-index bits.
        send(activity, index == 0 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_POINTER_DOWN | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    void move(Activity activity, int id, float x, float y) {
        // An id that is not down gives indexOf -1, and set then throws.
        points.set(ids.indexOf(id), new float[]{x, y});
        send(activity, MotionEvent.ACTION_MOVE);
    }

    void up(Activity activity, int id) {
        int index = ids.indexOf(id);
        // The up event is sent before removal, because it must still list the leaving pointer at
        // its index.
        send(activity, ids.size() == 1 ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_POINTER_UP | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // index is an int, so this removes by position, not by value.
        ids.remove(index);
        points.remove(index);
    }

    /** One start-command line: "finger down 0 60 400", "finger move 0 60 300", "finger up 0". */
    void apply(Activity activity, String line) {
        // The first word is not checked; a line with too few words throws
        // ArrayIndexOutOfBoundsException.
        String[] p = line.trim().split("\\s+");
        int id = Integer.parseInt(p[2]);
        switch (p[1]) {
            case "down": down(activity, id, Float.parseFloat(p[3]), Float.parseFloat(p[4])); break;
            case "move": move(activity, id, Float.parseFloat(p[3]), Float.parseFloat(p[4])); break;
            case "up": up(activity, id); break;
            default: throw new IllegalArgumentException(line);
        }
    }

    private void send(Activity activity, int action) {
        int n = ids.size();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids.get(i);
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points.get(i)[0];
            coords[i].y = points.get(i)[1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        // dispatchTouchEvent returns before this line runs, so the event can go back to the pool.
        event.recycle();
    }
}
