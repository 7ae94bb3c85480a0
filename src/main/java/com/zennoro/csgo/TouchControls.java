/*
 * Turns multi-touch input on a transparent overlay into engine key presses, look deltas and mouse
 * events, and draws nothing itself. onTouchEvent sends each event to handleTouch, which routes
 * each finger to one of four paths: a button (pressButton, sendKeyState), the movement stick
 * (updateStick, setMovementKeys, stickWalk), the look pointer (TouchLookSettings.accumulateMouse),
 * or, when the overlay is off or the UI cursor marker file exists, handleMouseTouch with
 * SDLActivity.onNativeMouse. After every event publishState encodes the current state into
 * stateHolder. onSizeChanged builds the default layout from the view size, overlays the saved JSON
 * layout and publishes the full layout once.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import app.task.ActionRunnable;
import timing.DelayTimer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public final class TouchControls extends View {
    /**
     * Fraction of stickRadius inside which no movement key is held; with a radius of 100 px the
     * dead zone is 22 px.
     */
    private static final float STICK_DEADZONE = 0.22f;

    /**
     * Current stick centre; it starts at stickOrigin and moves under the finger when dynamicStick
     * is on.
     */
    public float stickX;
    public float stickY;
    public float stickRadius;
    /**
     * Knob position, kept within stickRadius of the centre by updateStick.
     */
    public float stickKnobX;
    public float stickKnobY;
    /**
     * Last W/A/S/D state sent, so setMovementKeys only sends changes.
     */
    public boolean forwardHeld;
    public boolean leftHeld;
    public boolean backHeld;
    public boolean rightHeld;
    /**
     * Previous position and event time of the look pointer, used to turn each move into a delta.
     */
    public float lookLastX;
    public float lookLastY;
    public long lookLastTime;
    public long spareTime;
    public boolean spareFlag;
    /**
     * Set to 34% of the width in onSizeChanged; touches at or right of it can start look, and only
     * touches left of it can place a dynamic stick.
     */
    public float lookRegionX;
    /**
     * Decided on each ACTION_DOWN and kept for the whole gesture; true sends the gesture through
     * handleMouseTouch.
     */
    public boolean touchMapMode;
    /**
     * Caps on the touch-map and cancel log lines.
     */
    public int debugLogCount;
    public int cancelLogCount;
    /**
     * True between a mouse-mode down and its up or cancel; move and release only act while it is
     * set.
     */
    public boolean mouseGestureActive;
    /**
     * Diagnostics for debugInfo, updated on every event.
     */
    public volatile int eventCount;
    public volatile float rawX;
    public volatile float rawY;
    public volatile long eventDelayMs;
    /**
     * Resting stick centre taken after the saved layout loads; the stick snaps back here on
     * release.
     */
    public float stickOriginX;
    public float stickOriginY;
    public boolean hideAllButtons;
    /**
     * When true, a finger that holds a button also turns the view as it slides.
     */
    public boolean buttonLookEnabled;
    /**
     * Written by setBuyMenuOpen and setOverlayActive; isTouchMode reads it.
     */
    public volatile boolean buyMenuOpen;
    // Buy-menu state last applied on the view's thread (see applyPendingChanges).
    public boolean appliedBuyMenuOpen;
    // Read by GyroListener: gyro look for this view, and its throttled blocking check.
    public volatile boolean gyroLookEnabled = true;
    public long gyroBlockCheckTime;
    public boolean gyroBlocked;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When false, touches go to mouse mode or only release keys.
     */
    public boolean overlayActive = true;
    /**
     * When true, the stick recentres under the first touch in the left region; otherwise it stays
     * at stickOrigin.
     */
    public boolean dynamicStick = true;
    public boolean hideOnBuy = true;
    /**
     * stickWalkRadius is a fraction of stickRadius, passed through StickWalkConfig.clampScale
     * before use, up to which a deflection counts as stick walking.
     */
    public boolean stickWalkEnabled = true;
    public float stickWalkRadius = 0.5f;
    /**
     * Combines the walk button (buttonHeld) and stick walking (stickWalking); apply(walkTimer)
     * pushes their combined state.
     */
    public final StickWalkConfig stickWalk = new StickWalkConfig();
    public final DelayTimer walkTimer = new DelayTimer(4);
    public float opacity = 1f;
    /**
     * Set to the view's shorter side in pixels; saved and published radii are fractions of it.
     */
    public float layoutScale = 1f;
    /**
     * Pointer ids that own the stick and the look region, -1 when free.
     */
    public int stickPointerId = -1;
    public int lookPointerId = -1;
    /**
     * Look deltas summed between the once-per-second log lines.
     */
    public long lookLogTime = 0L;
    public int lookSampleCount = 0;
    public float lookSumX = 0f;
    public float lookSumY = 0f;

    /**
     * fire and fire2 both send J, so either fires.
     */
    public final NodeState fireButton = new NodeState("fire", "开火", "FIRE", KeyEvent.KEYCODE_J, 1);
    public final NodeState fire2Button = new NodeState("fire2", "开火", "FIRE", KeyEvent.KEYCODE_J, 1);
    public final NodeState adsButton = new NodeState("ads", "开镜", "ADS", KeyEvent.KEYCODE_K, 0);
    public final NodeState jumpButton = new NodeState("jump", "跳", "JUMP", KeyEvent.KEYCODE_SPACE, 0);
    public final NodeState duckButton = new NodeState("duck", "蹲", "DUCK", KeyEvent.KEYCODE_CTRL_LEFT, 0);
    public final NodeState walkButton = new NodeState("walk", "静步", "WALK", KeyEvent.KEYCODE_SHIFT_LEFT, 0);
    public final NodeState reloadButton = new NodeState("reload", "换弹", "R", KeyEvent.KEYCODE_R, 0);
    public final NodeState useButton = new NodeState("use", "使用", "USE", KeyEvent.KEYCODE_E, 0);
    public final NodeState dropButton = new NodeState("drop", "丢枪", "DROP", KeyEvent.KEYCODE_G, 0);
    public final NodeState buyButton = new NodeState("buy", "购买", "BUY", KeyEvent.KEYCODE_B, 0);
    public final NodeState tabButton = new NodeState("tab", "计分", "TAB", KeyEvent.KEYCODE_TAB, 0);
    public final NodeState escButton = new NodeState("esc", "菜单", "ESC", KeyEvent.KEYCODE_ESCAPE, 0);
    public final NodeState slot1Button = new NodeState("slot1", "主枪", "1", KeyEvent.KEYCODE_1, 2);
    public final NodeState slot2Button = new NodeState("slot2", "手枪", "2", KeyEvent.KEYCODE_2, 2);
    public final NodeState slot3Button = new NodeState("slot3", "刀", "3", KeyEvent.KEYCODE_3, 2);
    public final NodeState slot4Button = new NodeState("slot4", "道具", "4", KeyEvent.KEYCODE_4, 2);
    public final NodeState slot5Button = new NodeState("slot5", "C4", "C4", KeyEvent.KEYCODE_5, 2);
    public final NodeState nextWeaponButton = new NodeState("nextweapon", "切枪", "切枪", KeyEvent.KEYCODE_O, 2);
    public final NodeState consoleButton = new NodeState("console", "控制台", "控制台", KeyEvent.KEYCODE_GRAVE, 0);
    public final NodeState teamButton = new NodeState("team", "阵营", "阵营", KeyEvent.KEYCODE_M, 0);
    public final NodeState inspectButton = new NodeState("inspect", "检视", "检视", KeyEvent.KEYCODE_F, 0);
    /**
     * Order matters: publishState writes one pressed flag per entry in this order, and
     * findButtonAt keeps the earlier entry when two centres are equally close.
     */
    public final NodeState[] buttons = { fireButton, fire2Button, adsButton, jumpButton, duckButton, walkButton,
            reloadButton, useButton, dropButton, buyButton,
            tabButton, escButton, slot1Button, slot2Button, slot3Button, slot4Button, slot5Button, inspectButton, nextWeaponButton,
            consoleButton, teamButton
    };

    /**
     * Raised on every size change and written first in the state line.
     */
    public volatile int layoutVersion = 1;
    /**
     * Holds the last published state; publishState replaces the object instead of changing it.
     */
    public final ViewportHolder stateHolder = new ViewportHolder();
    public final MouseState gestureTracker = new MouseState();
    public final PostJob mouseSender = new PostJob();
    /**
     * Reused buffers; toEnginePoint returns enginePoint itself, so a caller must read it before
     * the next call.
     */
    public final int[] viewLocation = new int[2];
    public final float[] enginePoint = new float[2];
    public final float density;

    public TouchControls(MainActivity context) {
        super(context);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Starts with an empty JSON layout and a zero state line until onSizeChanged publishes.
        stateHolder.viewport = new ActionRunnable("{}", 16, "0|0|0,0,0,0,0,0||0");
        density = context.getResources().getDisplayMetrics().density;
        // Look settings load before any touch is handled.
        TouchLookSettings.loadLookPrefs(context);
        setFocusable(false);
        // With willNotDraw set, onDraw is skipped; the view only handles input.
        setWillNotDraw(true);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xDDFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * NaN falls to min, so a bad saved value takes the lowest allowed size or position; clamp(1.4,
     * 0, 1) gives 1.
     */
    public static float clamp(float value, float min, float max) {
        if (Float.isNaN(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds to four decimals: 0.123456 becomes 1234.56, then 1235, then 0.1235.
     */
    public static String formatFloat(float value) {
        return Float.toString(Math.round(value * 10000f) / 10000f);
    }

    /**
     * A key-down also goes to MainActivity.keyboardKeyIntent before reaching the engine; a key-up
     * only goes to the engine.
     */
    public static void sendKey(int keyCode, boolean down) {
        if (down) {
            MainActivity.keyboardKeyIntent(keyCode);
            SDLActivity.onNativeKeyDown(keyCode);
        } else {
            SDLActivity.onNativeKeyUp(keyCode);
        }
    }

    public static void setButtonBounds(NodeState n, float cx, float cy, float r) {
        n.centerX = cx;
        n.centerY = cy;
        n.radius = r;
    }

    /**
     * Checks the marker file on every call, so each new touch reads the file system; any error
     * counts as no flag.
     */
    public static boolean hasUiCursorFlag() {
        try {
            return new File(MainActivity.getGameRoot(), "zennoro_uicursor").exists();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Button hits are handled before mouse mode, so buttons keep working while the UI cursor is
     * on; stick and look only run outside mouse mode.
     */
    public final void handleTouch(MotionEvent event) {
        ++eventCount;
        rawX = event.getRawX();
        rawY = event.getRawY();
        // Time from the event's timestamp to now, clamped to zero.
        eventDelayMs = Math.max(0L, SystemClock.uptimeMillis() - event.getEventTime());
        final int action = event.getActionMasked();
        // On the first finger the activity is told true when the overlay is on and either a button
        // is under the finger or no UI cursor flag exists.
        if (action == MotionEvent.ACTION_DOWN && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).observeGameIme(
                    overlayActive && (findButtonAt(event.getX(), event.getY()) != null
                            || !hasUiCursorFlag()));
        }
        if (overlayActive
                && (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN)) {
            // Asks Android to deliver this gesture's moves without batching them to frames.
            requestUnbufferedDispatch(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Mouse mode is chosen once per gesture; later fingers follow the first finger's mode.
            touchMapMode = !overlayActive || hasUiCursorFlag();
            mouseGestureActive = false;
            if (touchMapMode) {
                Log.i("ZennoroStrike", "ZENNORO_UIMOUSE enter x=" + (int) event.getX() + " y=" + (int) event.getY());
            }
        }
        // With the overlay off, a gesture that started in mouse mode keeps going there; one that
        // started before the overlay turned off only releases keys on up.
        if (!overlayActive) {
            if (touchMapMode) {
                handleMouseTouch(event, action);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                releaseAll();
            }
            return;
        }
        if (action == MotionEvent.ACTION_DOWN
            || action == MotionEvent.ACTION_POINTER_DOWN) {
            final int idx = event.getActionIndex();
            final int pid = event.getPointerId(idx);
            NodeState hit = findButtonAt(event.getX(idx), event.getY(idx));
            if (hit != null) {
                // The press point and time seed button-look deltas in the move branch.
                pressButton(hit, pid);
                hit.tapStartX = event.getX(idx);
                hit.tapStartY = event.getY(idx);
                hit.tapStartT = event.getEventTime();
                return;
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            final int pid = event.getPointerId(event.getActionIndex());
            for (NodeState n : buttons) {
                if (n.anchorIndex != pid) continue;
                n.anchorIndex = -1;
                sendKeyState(n.selectedIndex >= 0 ? n.selectedIndex : n.keyCode, false);
                n.selectedIndex = -1;
                return;
            }
        }
        if (touchMapMode) {
            handleMouseTouch(event, action);
            return;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); ++i) {
                final int pid = event.getPointerId(i);
                final float x = event.getX(i);
                final float y = event.getY(i);
                // Each pointer is checked in order: stick owner, then a button-holding finger when
                // button look is on, then the look owner.
                if (pid == stickPointerId) {
                    updateStick(x, y);
                } else if (buttonLookEnabled && pid != lookPointerId) {
                    // A finger holding an action button also turns the view while it slides.
                    for (NodeState n : buttons) {
                        if (n.anchorIndex != pid) continue;
                        float dx = x - n.tapStartX;
                        float dy = y - n.tapStartY;
                        // Speed-dependent scale from TouchLookSettings, given the delta, elapsed
                        // milliseconds and density.
                        float scale = TouchLookSettings.computeLookScale(dx, dy,
                                event.getEventTime() - n.tapStartT, density);
                        // The start point moves to the current point so each move sends only its
                        // new delta.
                        n.tapStartX = x;
                        n.tapStartY = y;
                        n.tapStartT = event.getEventTime();
                        if (dx != 0 || dy != 0) {
                            TouchLookSettings.accumulateMouse(dx * scale, dy * scale);
                        }
                        break;
                    }
                } else if (pid == lookPointerId) {
                    float dx = x - lookLastX;
                    float dy = y - lookLastY;
                    float scale = TouchLookSettings.computeLookScale(dx, dy,
                            event.getEventTime() - lookLastTime, density);
                    // The look pointer's delta is scaled the same way as button look.
                    dx *= scale;
                    dy *= scale;
                    lookLastX = x;
                    lookLastY = y;
                    lookLastTime = event.getEventTime();
                    if (dx != 0 || dy != 0) {
                        lookSampleCount++;
                        lookSumX += dx;
                        lookSumY += dy;
                        // Wall-clock time is used only to limit the summary log to once a second,
                        // after which the sums reset.
                        long nowMs = System.currentTimeMillis();
                        if (nowMs - lookLogTime > 1000L) {
                            lookLogTime = nowMs;
                            Log.i("ZennoroStrike", "ZENNORO_TOUCHLOOK n=" + lookSampleCount + " sumdx=" + (int) lookSumX
                                    + " sumdy=" + (int) lookSumY);
                            lookSampleCount = 0;
                            lookSumX = 0f;
                            lookSumY = 0f;
                        }
                        TouchLookSettings.accumulateMouse(dx, dy);
                    }
                }
            }
            return;
        }
        // Last finger up or a cancelled gesture releases every key and pointer; cancel logs stop
        // after 20.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_CANCEL && cancelLogCount++ < 20) {
                Log.w("ZennoroStrike", "ZENNORO_TOUCHCANCEL gesture taken away (pointers=" + event.getPointerCount()
                        + " x=" + (int) event.getX() + " y=" + (int) event.getY() + ")");
            }
            releaseAll();
            return;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            final int pid = event.getPointerId(event.getActionIndex());
            // The stick snaps back to its origin and all movement and stick-walk keys release.
            if (pid == stickPointerId) {
                stickPointerId = -1;
                stickX = stickOriginX;
                stickY = stickOriginY;
                stickKnobX = stickX;
                stickKnobY = stickY;
                setMovementKeys(false, false, false, false);
                stickWalk.stickWalking = false;
                stickWalk.apply(walkTimer);
                return;
            }
            if (pid == lookPointerId) {
                lookPointerId = -1;
                return;
            }
            for (NodeState n : buttons) {
                if (n.anchorIndex == pid) {
                    n.anchorIndex = -1;
                    sendKeyState(n.selectedIndex >= 0 ? n.selectedIndex : n.keyCode, false);
                    n.selectedIndex = -1;
                }
            }
            return;
        }
        // Only new fingers remain; they try a button, then the stick, then look.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) {
            return;
        }
        final int idx = event.getActionIndex();
        final int pid = event.getPointerId(idx);
        final float x = event.getX(idx);
        final float y = event.getY(idx);
        NodeState hit = findButtonAt(x, y);
        if (hit != null) {
            pressButton(hit, pid);
            return;
        }
        // The stick is taken only when free, buttons are shown and the buy menu is not hiding the
        // controls.
        if (stickPointerId < 0 && !hideAllButtons && !isTouchMode()) {
            boolean inStick;
            if (dynamicStick) {
                // Dynamic stick: left of lookRegionX and below the top 28% of the height; on a
                // 1080 px tall view that means y > 302.4.
                inStick = x < lookRegionX && y > getHeight() * 0.28f;
            } else {
                float dx = x - stickOriginX;
                float dy = y - stickOriginY;
                // Fixed stick: within 1.7 radii of its origin; a 100 px stick accepts touches up
                // to 170 px away.
                float reach = stickRadius * 1.7f;
                inStick = dy * dy + dx * dx <= reach * reach;
            }
            if (inStick) {
                stickPointerId = pid;
                if (dynamicStick) {
                    // The centre is clamped so the whole ring stays on screen; a touch at x = 30
                    // with radius 100 puts the centre at x = 100.
                    stickX = Math.max(stickRadius, Math.min(getWidth() - stickRadius, x));
                    stickY = Math.max(stickRadius, Math.min(getHeight() - stickRadius, y));
                }
                // Positions the knob at once; after a dynamic recentre the knob starts at the
                // centre unless clamping moved it.
                updateStick(x, y);
                return;
            }
        }
        // Look only starts right of lookRegionX; a left-side touch not taken by the stick is
        // ignored.
        if (lookPointerId < 0 && x >= lookRegionX) {
            lookPointerId = pid;
            lookLastX = x;
            lookLastY = y;
            lookLastTime = event.getEventTime();
            Log.i("ZennoroStrike", "ZENNORO_TOUCHLOOK start id=" + pid + " x=" + (int) x + " y=" + (int) y);
        }
    }

    // Gesture modes: 0 idle, 1 undecided, 2 drag, 3 vertical scroll, 4 horizontal scroll.
    public final void handleMouseTouch(MotionEvent event, int action) {
        if (action == MotionEvent.ACTION_MOVE) {
            if (mouseGestureActive) {
                float[] pt = toEnginePoint(event);
                float x = pt[0];
                float y = pt[1];
                MouseState tracker = gestureTracker;
                if (tracker.mode != 0) {
                    float dx = x - tracker.downX;
                    float dy = y - tracker.downY;
                    // An undecided gesture settles once it moves at least slop; an axis wins only
                    // by more than 1.15 times the other. With dx 30 and dy 20, 30 > 23 gives
                    // horizontal scroll if allowed; otherwise 20 is not above 34.5, so it becomes
                    // a drag and the left button goes down at the original point.
                    if (tracker.mode == 1 && Math.hypot(dx, dy) >= tracker.slop) {
                        if (tracker.allowScroll && tracker.allowHorizontal && Math.abs(dx) > Math.abs(dy) * 1.15f) {
                            tracker.mode = 4;
                        } else if (tracker.allowScroll && Math.abs(dy) > Math.abs(dx) * 1.15f) {
                            tracker.mode = 3;
                        } else {
                            tracker.mode = 2;
                            SDLActivity.onNativeMouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_DOWN, tracker.downX, tracker.downY, false);
                        }
                    }
                    int mode = tracker.mode;
                    if (mode == 2) {
                        SDLActivity.onNativeMouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_MOVE, x, y, false);
                        return;
                    }
                    if (mode == 3) {
                        // Scroll keeps the cursor at the down point and sends the movement since
                        // the last event divided by scrollStep; 48 px with a 96 px step scrolls
                        // 0.5.
                        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_MOVE, tracker.downX, tracker.downY, false);
                        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_SCROLL, 0f, (y - tracker.pendingY) / tracker.scrollStep, false);
                        tracker.pendingY = y;
                        return;
                    }
                    if (mode == 4) {
                        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_MOVE, tracker.downX, tracker.downY, false);
                        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_SCROLL, 0f, (x - tracker.pendingX) / tracker.scrollStep, false);
                        tracker.pendingX = x;
                    }
                }
            }
            return;
        }
        if (action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_CANCEL) {
            // Keys and pointers release first, then the mouse button through releaseMouse with a
            // cancel flag, and mouse mode ends.
            releaseAll();
            if (mouseGestureActive) {
                float[] pt = toEnginePoint(event);
                gestureTracker.releaseMouse(pt[0], pt[1], action == MotionEvent.ACTION_CANCEL, mouseSender);
                mouseGestureActive = false;
            }
            touchMapMode = false;
            return;
        }
        // Extra fingers going down or up are ignored in mouse mode.
        if (action != MotionEvent.ACTION_DOWN) {
            return;
        }
        mouseGestureActive = true;
        float[] pt = toEnginePoint(event);
        // Logs the first 40 downs and then every 50th.
        if (debugLogCount++ < 40 || debugLogCount % 50 == 0) {
            SurfaceView logSurface = MainActivity.engineSurface();
            Log.i("ZennoroStrike", "ZENNORO_TOUCHMAP raw=(" + (int) event.getRawX() + "," + (int) event.getRawY()
                + ") -> engine=(" + (int) pt[0] + "," + (int) pt[1]
                + ") buffer="
                + (logSurface != null ? logSurface.getHolder().getSurfaceFrame().toShortString() : "none"));
        }
        SurfaceView surface = MainActivity.engineSurface();
        // Ratio of buffer size to view size, 1 without a surface; a 1280 px buffer in a 2560 px
        // view gives 0.5.
        float scaleY = surface != null && surface.getHeight() > 0
                ? (float) surface.getHolder().getSurfaceFrame().height()
                / surface.getHeight()
                : 1f;
        float scaleX = surface != null && surface.getWidth() > 0
                ? (float) surface.getHolder().getSurfaceFrame().width()
                / surface.getWidth()
                : 1f;
        boolean nearSnipeTap = false;
        // A tap counts as near the recent region only when neither ReportBridge flag is set and it
        // falls inside the region stored within the last 900 ms.
        if (!ReportBridge.accessRequired && !ReportBridge.consoleOpen) {
            float px = pt[0];
            float py = pt[1];
            long now = SystemClock.uptimeMillis();
            RecentTouchRegion region = (RecentTouchRegion) ReportBridge.navThrottle.viewport;
            // The tap lands inside a region touched within the last 900 ms.
            if (region != null && now >= region.time && now - region.time <= 900L
                    && px >= region.x && px < region.x + region.width
                    && py >= region.y && py < region.y + region.height) {
                nearSnipeTap = true;
            }
        }
        // True when the touch is at least 36 dp from the right edge, which is 108 px at density 3.
        boolean awayFromRightEdge = event.getX() < getWidth() - density * 36f;
        // For uiState values other than 3 and 4 the left button goes down at once and every move
        // drags, with no scrolling.
        if (ReportBridge.uiState != 3 && ReportBridge.uiState != 4) {
            MouseState tracker = gestureTracker;
            tracker.mode = 2;
            tracker.pendingX = pt[0];
            tracker.downX = pt[0];
            tracker.pendingY = pt[1];
            tracker.downY = pt[1];
            tracker.allowScroll = false;
            tracker.allowHorizontal = false;
            SDLActivity.onNativeMouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_DOWN, pt[0], pt[1], false);
            return;
        }
        MouseState tracker = gestureTracker;
        // Otherwise only the cursor moves here; the press waits until a move settles the gesture
        // as a drag.
        tracker.mode = 1;
        tracker.pendingX = pt[0];
        tracker.downX = pt[0];
        tracker.pendingY = pt[1];
        tracker.downY = pt[1];
        // Touch slop of 8 dp in buffer pixels, at least 1; density 3 at scale 0.5 gives 12.
        tracker.slop = Math.max(1f, Math.min(scaleX, scaleY) * (density * 8f));
        // One scroll unit is 48 dp, using the horizontal scale when horizontal scrolling is
        // possible and the vertical scale otherwise.
        tracker.scrollStep = Math.max(1f, density * 48f * (nearSnipeTap ? scaleX : scaleY));
        // Vertical scroll is allowed away from the right edge or inside the recent region;
        // horizontal scroll only inside the region.
        tracker.allowScroll = awayFromRightEdge || nearSnipeTap;
        tracker.allowHorizontal = nearSnipeTap;
        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_MOVE, pt[0], pt[1], false);
    }

    // True while the buy menu is open and the controls are set to hide for it.
    public final boolean isTouchMode() {
        return buyMenuOpen && hideOnBuy && overlayActive && !hideAllButtons;
    }

    /**
     * In buy-menu mode only the buy button can be hit. Accepting d up to 1.2 r² grows the hit
     * radius about 9.5%, so a 50 px button answers up to about 54.8 px away.
     */
    public final NodeState findButtonAt(float x, float y) {
        if (hideAllButtons) return null;
        NodeState best = null;
        float bestDist = Float.MAX_VALUE;
        for (NodeState n : buttons) {
            if (isTouchMode() && n != buyButton) continue;
            if (n.hidden) continue;
            float dx = x - n.centerX;
            float dy = y - n.centerY;
            float d = dy * dy + dx * dx;
            float r = n.radius;
            // The nearest button wins; the hit area is slightly larger than the drawn radius.
            if (d <= r * r * 1.2f && d < bestDist) {
                best = n;
                bestDist = d;
            }
        }
        return best;
    }

    public final String stateString() {
        // The state line built by the last publishState.
        return (String) ((ActionRunnable) stateHolder.viewport).arg;
    }

    public final String debugInfo() {
        return "events=" + eventCount + " raw=" + rawX + "," + rawY + " delay_ms=" + eventDelayMs
                + " overlay=" + overlayActive + " shown=" + isShown()
                + " enabled=" + isEnabled() + " size=" + getWidth() + "x" + getHeight();
    }

    /**
     * The walk key goes through stickWalk, so the button and stick walking share one shift state
     * instead of sending their own presses.
     */
    public final void sendKeyState(int keyCode, boolean down) {
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            stickWalk.buttonHeld = down;
            stickWalk.apply(walkTimer);
            return;
        }
        sendKey(keyCode, down);
    }

    public final String layoutJson() {
        return (String) ((ActionRunnable) stateHolder.viewport).target;
    }

    /**
     * If another finger already holds the button, its key is released before the new press.
     * selectedIndex stores the key actually sent, so the release matches it; buy sends Escape
     * instead of B when the UI cursor flag exists.
     */
    public final void pressButton(NodeState n, int pointerId) {
        int previous = n.anchorIndex;
        int keyCode = n.keyCode;
        if (previous >= 0) {
            sendKeyState(n.selectedIndex >= 0 ? n.selectedIndex : keyCode, false);
        }
        n.anchorIndex = pointerId;
        n.selectedIndex = keyCode;
        if (n == buyButton && hasUiCursorFlag()) {
            n.selectedIndex = KeyEvent.KEYCODE_ESCAPE;
        }
        sendKeyState(n.selectedIndex, true);
    }

    // State line: version|overlay|stick x,y,r,knob x,y,held|button flags|buy-menu hiding.
    public final void publishState(boolean full) {
        float w = Math.max(1, getWidth());
        float h = Math.max(1, getHeight());
        StringBuilder builder = new StringBuilder(128);
        builder.append(layoutVersion);
        builder.append('|');
        builder.append(overlayActive && !hideAllButtons ? 1 : 0);
        builder.append('|');
        builder.append(formatFloat(stickX / w));
        builder.append(',');
        builder.append(formatFloat(stickY / h));
        builder.append(',');
        builder.append(formatFloat(stickRadius / h));
        builder.append(',');
        builder.append(formatFloat(stickKnobX / w));
        builder.append(',');
        builder.append(formatFloat(stickKnobY / h));
        builder.append(',');
        builder.append(stickPointerId >= 0 ? 1 : 0);
        builder.append('|');
        for (NodeState n : buttons) {
            char pressed = '1';
            if (n.anchorIndex < 0 && (n != walkButton || !stickWalk.walkKeyDown)) {
                pressed = '0';
            }
            builder.append(pressed);
        }
        String state = builder.append('|').append(isTouchMode() ? '1' : '0').toString();
        if (full) {
            String json = "{}";
            try {
                int width = Math.max(1, getWidth());
                int height = Math.max(1, getHeight());
                float widthF = width;
                float heightF = height;
                JSONObject root = new JSONObject();
                // Radii are written as fractions of layoutScale, the shorter side, matching how
                // onSizeChanged reads them back.
                root.put("w", width).put("h", height)
                        .put("u", layoutScale / heightF).put("opacity", opacity).put("dynamic", dynamicStick)
                        .put("hide_all", hideAllButtons).put("btn_look", buttonLookEnabled)
                        .put("hide_on_buy", hideOnBuy).put("stick_walk", stickWalkEnabled)
                        .put("stick_walk_radius", stickWalkRadius);
                root.put("stick", new JSONObject().put("x", stickOriginX / widthF).put("y", stickOriginY / heightF)
                        .put("r", stickRadius / layoutScale));
                JSONArray array = new JSONArray();
                for (NodeState n : buttons) {
                    array.put(new JSONObject().put("id", n.id).put("label", n.label).put("def", n.defaultLabel)
                            .put("x", n.centerX / widthF).put("y", n.centerY / heightF).put("r", n.radius / layoutScale)
                            .put("a", n.alpha).put("hidden", n.hidden).put("style", n.style));
                }
                root.put("buttons", array);
                json = root.toString();
            } catch (Exception ignored) {
            }
            stateHolder.viewport = new ActionRunnable(json, 16, state);
            return;
        }
        stateHolder.viewport = new ActionRunnable((String) ((ActionRunnable) stateHolder.viewport).target, 16, state);
    }

    /**
     * Sends up events only for buttons still held and for movement keys still down, then clears
     * both stick-walk sources.
     */
    public final void releaseAll() {
        for (NodeState n : buttons) {
            if (n.anchorIndex >= 0) {
                n.anchorIndex = -1;
                sendKeyState(n.selectedIndex >= 0 ? n.selectedIndex : n.keyCode, false);
                n.selectedIndex = -1;
            }
        }
        stickPointerId = -1;
        lookPointerId = -1;
        stickX = stickOriginX;
        stickY = stickOriginY;
        stickKnobX = stickX;
        stickKnobY = stickY;
        setMovementKeys(false, false, false, false);
        stickWalk.buttonHeld = false;
        stickWalk.stickWalking = false;
        stickWalk.apply(walkTimer);
    }

    @Override
    public final void onDraw(Canvas canvas) {}

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutVersion++;
        float minSide = Math.min(w, h);
        strokePaint.setStrokeWidth(0.002f * minSide);
        textPaint.setTextSize(0.03f * minSide);
        float width = w;
        // 34% of the width: 816 px on a 2400 px wide view.
        lookRegionX = 0.34f * width;
        float radius = 0.165f * minSide;
        stickRadius = radius;
        float margin = 0.045f * minSide;
        stickX = radius + margin;
        float height = h;
        stickY = height - radius - margin;
        stickKnobX = stickX;
        stickKnobY = stickY;
        float fireRadius = 0.125f * minSide;
        setButtonBounds(fireButton, 0.155f * minSide, 0.205f * minSide, fireRadius);
        float slotStep = 0.115f * minSide;
        float rightColumnX = width - slotStep;
        setButtonBounds(adsButton, rightColumnX, radius, 0.09f * minSide);
        setButtonBounds(fire2Button, width - 0.11f * minSide, height - 0.14f * minSide, 0.085f * minSide);
        float smallRadius = 0.062f * minSide;
        setButtonBounds(jumpButton, width - 0.29f * minSide, height - slotStep, smallRadius);
        float duckOffset = 0.3f * minSide;
        setButtonBounds(duckButton, width - duckOffset, height - 0.31f * minSide, smallRadius);
        setButtonBounds(reloadButton, rightColumnX, height - 0.345f * minSide, minSide * 0.06f);
        setButtonBounds(useButton, width - 0.465f * minSide, height - fireRadius, 0.066f * minSide);
        setButtonBounds(walkButton, width - 0.48f * minSide, height - duckOffset, 0.055f * minSide);
        setButtonBounds(dropButton, width - 0.095f * minSide, height - 0.54f * minSide, 0.048f * minSide);
        float buyRadius = 0.05f * minSide;
        setButtonBounds(inspectButton, width - 0.255f * minSide, height - minSide * 0.5f, buyRadius);
        float slotY = height - smallRadius;
        float slotRadius = 0.046f * minSide;
        float slotStartX = 0.455f * width;
        NodeState[] slots = {slot1Button, slot2Button, slot3Button, slot4Button, slot5Button};
        float slotX = slotStartX;
        // Five slot buttons in a row from 45.5% of the width, each slotStep apart.
        for (int i = 0; i < 5; i++) {
            setButtonBounds(slots[i], slotX, slotY, slotRadius);
            slotX += slotStep;
        }
        float nextRadius = 0.052f * minSide;
        setButtonBounds(nextWeaponButton, slotStartX - slotStep * 1.1f, slotY - 0.004f * minSide, nextRadius);
        float topRowY = 0.17f * minSide;
        setButtonBounds(buyButton, slotStartX, topRowY, buyRadius);
        float topRadius = 0.044f * minSide;
        setButtonBounds(tabButton, 0.53f * width, topRowY, topRadius);
        setButtonBounds(escButton, 0.6f * width, topRowY, topRadius);
        setButtonBounds(teamButton, 0.67f * width, topRowY, topRadius);
        setButtonBounds(consoleButton, 0.745f * width, topRowY, nextRadius);
        layoutScale = minSide;
        opacity = 1f;
        dynamicStick = true;
        hideAllButtons = false;
        buttonLookEnabled = false;
        hideOnBuy = true;
        stickWalkEnabled = true;
        stickWalkRadius = 0.5f;
        // Per-button style resets before loading, so a button missing from the saved layout falls
        // back to defaults.
        for (NodeState n : buttons) {
            n.alpha = 1f;
            n.hidden = false;
            n.label = n.defaultLabel;
        }
        // The saved layout is a JSON object; each value is clamped into range and missing keys
        // keep the defaults computed above.
        String saved = getContext().getSharedPreferences("csno_touch", Context.MODE_PRIVATE).getString("layout", null);
        if (saved != null) {
            try {
                JSONObject root = new JSONObject(saved);
                opacity = clamp((float) root.optDouble("opacity", 1.0), 0.2f, 1.0f);
                dynamicStick = root.optBoolean("dynamic", true);
                hideAllButtons = root.optBoolean("hide_all", false);
                buttonLookEnabled = root.optBoolean("btn_look", false);
                hideOnBuy = root.optBoolean("hide_on_buy", true);
                stickWalkEnabled = root.optBoolean("stick_walk", true);
                stickWalkRadius = StickWalkConfig.clampScale((float) root.optDouble("stick_walk_radius", 0.5));
                JSONObject stick = root.optJSONObject("stick");
                if (stick != null) {
                    // The stick radius is a fraction of the shorter side limited to 0.06 to 0.35;
                    // 0.2 on 1080 px gives 216 px.
                    stickRadius = clamp((float) stick.optDouble("r", stickRadius / minSide), 0.06f, 0.35f) * minSide;
                    stickX = clamp((float) stick.optDouble("x", stickX / width), 0f, 1f) * width;
                    stickY = clamp((float) stick.optDouble("y", stickY / height), 0f, 1f) * height;
                }
                JSONObject savedButtons = root.optJSONObject("buttons");
                if (savedButtons != null) {
                    for (NodeState n : buttons) {
                        JSONObject entry = savedButtons.optJSONObject(n.id);
                        if (entry != null) {
                            n.centerX = clamp((float) entry.optDouble("x", n.centerX / width), 0f, 1f) * width;
                            n.centerY = clamp((float) entry.optDouble("y", n.centerY / height), 0f, 1f) * height;
                            // Button radii allow 0.025 to 0.25 of the shorter side, and alpha 0.1
                            // to 1.
                            n.radius = clamp((float) entry.optDouble("r", n.radius / minSide), 0.025f, 0.25f) * minSide;
                            n.alpha = clamp((float) entry.optDouble("a", 1.0), 0.1f, 1f);
                            n.hidden = entry.optBoolean("hidden", false);
                            // A label is trimmed, ignored when empty or equal to shortLabel, and
                            // cut to six characters.
                            String label = entry.optString("label", "").trim();
                            if (!label.isEmpty() && !label.equals(n.shortLabel)) {
                                if (label.length() > 6) {
                                    label = label.substring(0, 6);
                                }
                                n.label = label;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("ZennoroStrike", "ZENNORO_TOUCHLAYOUT bad layout, defaults kept: " + e);
            }
        }
        // The origin is taken after loading, so releasing the stick returns it to the saved
        // position.
        stickOriginX = stickX;
        stickOriginY = stickY;
        stickKnobX = stickOriginX;
        stickKnobY = stickOriginY;
        updateGestureExclusion();
        publishState(true);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            handleTouch(event);
        } finally {
            publishState(false);
        }
        return true;
    }

    /**
     * Releases keys and any mouse button as cancelled at the last tracked point, then leaves mouse
     * mode.
     */
    public final void cancelGesture() {
        releaseAll();
        gestureTracker.releaseMouse(gestureTracker.pendingX, gestureTracker.pendingY, true, mouseSender);
        mouseGestureActive = false;
        touchMapMode = false;
        publishState(false);
    }

    /**
     * Only changed keys are sent; moving from forward to forward-right sends just D down.
     */
    public final void setMovementKeys(boolean forward, boolean left, boolean backward, boolean right) {
        if (forward != forwardHeld) {
            sendKey(KeyEvent.KEYCODE_W, forward);
            forwardHeld = forward;
        }
        if (left != leftHeld) {
            sendKey(KeyEvent.KEYCODE_A, left);
            leftHeld = left;
        }
        if (backward != backHeld) {
            sendKey(KeyEvent.KEYCODE_S, backward);
            backHeld = backward;
        }
        if (right != rightHeld) {
            sendKey(KeyEvent.KEYCODE_D, right);
            rightHeld = right;
        }
    }

    // Maps a screen touch into the engine surface's buffer coordinates.
    public final float[] toEnginePoint(MotionEvent e) {
        float rawX = e.getRawX();
        float rawY = e.getRawY();
        SurfaceView surface = MainActivity.engineSurface();
        float[] out = enginePoint;
        out[0] = rawX;
        out[1] = rawY;
        if (surface != null && surface.getWidth() > 0 && surface.getHeight() > 0) {
            int[] xy = viewLocation;
            surface.getLocationOnScreen(xy);
            Rect frame = surface.getHolder().getSurfaceFrame();
            int frameW = frame.width() > 0 ? frame.width() : surface.getWidth();
            int frameH = frame.height() > 0 ? frame.height() : surface.getHeight();
            out[0] = Math.max(0, Math.min(frameW - 1, (rawX - xy[0]) * frameW / surface.getWidth()));
            out[1] = Math.max(0, Math.min(frameH - 1, (rawY - xy[1]) * frameH / surface.getHeight()));
        }
        return out;
    }

    /**
     * The flag is written at once; a BackgroundTask is posted to this view's message queue.
     */
    public void setBuyMenuOpen(boolean open) {
        buyMenuOpen = open;
        post(new BackgroundTask(2, this));
    }

    public final boolean hasPendingChanges() {
        // True when the buy-menu flag changed but applyPendingChanges has not run yet.
        return appliedBuyMenuOpen != buyMenuOpen;
    }

    // Applies a buy-menu change: once the controls hide for the menu, nothing stays held.
    public final void applyPendingChanges() {
        appliedBuyMenuOpen = buyMenuOpen;
        if (isTouchMode()) {
            releaseAll();
        }
    }

    // Gyro look pauses while the engine shows its mouse cursor (UI mode).
    public static boolean isGyroBlocked() {
        return hasUiCursorFlag();
    }

    /**
     * Stores the layout through SettingsManager and posts an ActionRunnable carrying it to this
     * view's queue.
     */
    public void setLayout(String layout) {
        SettingsManager.saveTouchPreferences(getContext(), "layout", layout);
        post(new ActionRunnable(this, 9, layout));
    }

    /**
     * Does nothing when unchanged. Hiding also clears the buy-menu flag, and each switch releases
     * all keys, resets look, updates the edge exclusions and publishes state.
     */
    public void setOverlayActive(boolean active) {
        if (active == overlayActive) {
            return;
        }
        overlayActive = active;
        if (!active) {
            buyMenuOpen = false;
        }
        releaseAll();
        TouchLookSettings.resetLook();
        updateGestureExclusion();
        publishState(false);
        Log.i("ZennoroStrike", "ZENNORO_TOUCHOVERLAY " + (active ? "shown" : "hidden"));
    }

    // Keeps system back gestures away from the stick edge and the right-hand edge.
    public final void updateGestureExclusion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        ArrayList<Rect> list = new ArrayList<>();
        int width = getWidth();
        int height = getHeight();
        if (overlayActive && !hideAllButtons && width > 0 && height > 0) {
            float displayDensity = getResources().getDisplayMetrics().density;
            int half = Math.round(200f * displayDensity) / 2;
            int edge = Math.round(displayDensity * 72f);
            float minCenter = half;
            float maxCenter = height - half;
            int leftCenter = Math.round(Math.max(minCenter, Math.min(maxCenter, stickOriginY)));
            int rightCenter = Math.round(Math.max(minCenter, Math.min(maxCenter, height * 0.62f)));
            list.add(new Rect(0, leftCenter - half, edge, leftCenter + half));
            list.add(new Rect(width - edge, rightCenter - half, width, rightCenter + half));
        }
        setSystemGestureExclusionRects(list);
    }

    /**
     * The knob is clamped to the ring. Outside the dead zone, an axis key is held when that axis
     * exceeds half the dead zone and 0.41 of the other axis, about tan 22.5°, giving eight
     * directions. With radius 100, dx 60 and dy -30 hold W and D; with dy -20, 20 is below 24.6,
     * so only D is held.
     */
    public final void updateStick(float x, float y) {
        float dx = x - stickX;
        float dy = y - stickY;
        float distance = (float) Math.sqrt(dy * dy + dx * dx);
        float radius = stickRadius;
        if (distance > radius) {
            dx = dx / distance * radius;
            dy = dy / distance * radius;
            distance = radius;
        }
        stickKnobX = stickX + dx;
        stickKnobY = stickY + dy;
        float deadzone = radius * STICK_DEADZONE;
        if (distance < deadzone) {
            setMovementKeys(false, false, false, false);
            stickWalk.stickWalking = false;
            stickWalk.apply(walkTimer);
            return;
        }
        float absX = Math.abs(dx);
        float absY = Math.abs(dy);
        boolean forward = dy < 0 && absY > deadzone * 0.5f && absY > absX * 0.41f;
        boolean backward = dy > 0 && absY > deadzone * 0.5f && absY > absX * 0.41f;
        boolean left = dx < 0 && absX > deadzone * 0.5f && absX > absY * 0.41f;
        boolean right = dx > 0 && absX > deadzone * 0.5f && absX > absY * 0.41f;
        float ratio = stickRadius > 0 ? distance / stickRadius : 0f;
        boolean moving = forward || left || backward || right;
        // Small stick deflections walk quietly when stick walking is enabled.
        stickWalk.stickWalking = stickWalkEnabled && moving && ratio >= 0f
                && ratio <= StickWalkConfig.clampScale(stickWalkRadius);
        stickWalk.apply(walkTimer);
        setMovementKeys(forward, left, backward, right);
    }
}
