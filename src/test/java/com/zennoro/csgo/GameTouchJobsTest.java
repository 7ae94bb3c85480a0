/*
 * Drives MainActivity under Robolectric through its start, the touch overlay and the ReportBridge
 * text commands, and checks what reaches the engine through SDLActivity.received. Each test calls
 * startGame first; it resets process-wide statics and then builds a focused activity. Touches go
 * in through Fingers, and the main looper is idled after each bridge command. engine() drains the
 * recorded key and mouse lines, so each assertion sees only what happened since the last drain.
 * Layout and look changes are checked in the bridge answers and again in the saved preferences and
 * settings files.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The game activity's start, the touch overlay's input to the engine, and the touch/look bridge verbs. */
@RunWith(RobolectricTestRunner.class)
public class GameTouchJobsTest {

    /**
     * Both are set by startGame; touch is the overlay the activity publishes in
     * MainActivity.sTouchControls.
     */
    private MainActivity game;
    private TouchControls touch;
    /**
     * JUnit builds a new instance for each test, so no finger held in one test carries over to the
     * next.
     */
    private final Fingers fingers = new Fingers();

    /** Starts MainActivity as the launcher does; the statics below live per process, so each test is a fresh one. */
    private void startGame() {
        MainActivity.sBootMode = false;
        ReportBridge.uiState = -1;
        ReportBridge.INSTANCE.setTouchLayout(null);
        TouchLookSettings.prefsLoaded = false;
        TouchLookSettings.gyroRegistered = false;
        TouchLookSettings.applyLook(new JSONObject());
        // Android gives the resumed activity's window the focus.
        game = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Lets posted startup work finish before the statics below are read.
        idle();
        touch = MainActivity.sTouchControls;
        // Drops the events caused by startup, so a test's first engine() call holds only what the
        // test caused.
        SDLActivity.received.clear();
    }

    /**
     * Runs every task ready on the main looper; the tests do this after bridge commands and
     * render-size calls so that posted effects are in place before they assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The answer is the command's raw text, "ok" or an "error " line naming the exception, as the
     * tests check.
     */
    private String bridge(String cmd) {
        String answer = ReportBridge.handleBridgeCommand(cmd, game);
        idle();
        return answer;
    }

    /** What the engine received since the last call: keys and mouse (text-input bookkeeping left out). */
    private static List<String> engine() {
        // Lines without the key or mouse prefix are dropped, and the whole record is cleared
        // either way.
        List<String> out = new ArrayList<>();
        synchronized (SDLActivity.received) {
            for (String s : SDLActivity.received) if (s.startsWith("key") || s.startsWith("mouse")) out.add(s);
            SDLActivity.received.clear();
        }
        return out;
    }

    /**
     * Reads from the "settings" folder under the external files dir and throws if the file is
     * missing.
     */
    private static String settingsFile(String name) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "settings");
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the live object inside published, so a put on it edits published itself; an unknown
     * id fails the test and never returns null.
     */
    private static JSONObject button(JSONObject published, String id) throws Exception {
        JSONArray buttons = published.getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            if (id.equals(buttons.getJSONObject(i).getString("id"))) return buttons.getJSONObject(i);
        }
        throw new AssertionError("no button " + id);
    }

    @Test
    public void gameStartSetsUpTheEngineHostAndItsStatics() throws Exception {
        startGame();
        assertSame(game, MainActivity.currentGameActivity());
        assertFalse(MainActivity.isDevRoot());
        File root = MainActivity.getGameRoot();
        assertEquals(MainActivity.resolveGameRoot(game), root);
        // GPU policy before the engine: the driver request file; settings folder seeded from the prefs.
        assertTrue(new File(game.getFilesDir(), "gpudrv_state.txt").isFile());
        // With no saved layout or look yet, both seeded files hold an empty JSON object.
        assertEquals("{}", settingsFile("01-touch-layout.json"));
        assertEquals("{}", settingsFile("02-aim-and-gyro.json"));
        // The overlay lies over the engine surface; look settings know the activity and display.
        ViewGroup layout = (ViewGroup) MainActivity.engineSurface().getParent();
        assertSame(layout, touch.getParent());
        assertSame(MainActivity.engineSurface(), MainActivity.gameSurface());
        assertSame(game, TouchLookSettings.activityRef.get());
        assertNotNull(TouchLookSettings.displayManager);
        assertTrue(TouchLookSettings.gyroAllowed);
        assertNotNull(CsnoNetworkGate.lease);
        assertTrue(MainActivity.getRefreshRate() > 0f);
        View decor = game.getWindow().getDecorView();
        // Here the answer covers the whole decor view: 0,0, then its width and height.
        assertEquals("0,0," + decor.getWidth() + "," + decor.getHeight(), bridge("safe_insets"));
        // Render size requests and the render restart keep the surface in place.
        MainActivity.zennoroSetRenderSize(640, 360);
        idle();
        assertEquals(640, MainActivity.sRenderW);
        MainActivity.zennoroSetRenderSize(0, 0);
        idle();
        assertEquals(0, MainActivity.sRenderH);
        assertEquals("ok", bridge("render_restart"));
        // Index 0 keeps the surface drawn under the later children, the overlay and the cover.
        assertEquals(0, layout.indexOfChild(MainActivity.engineSurface()));
        // The startup cover goes when the game UI is up; exit finishes the activity.
        View cover = MainActivity.sStartupOverlay;
        assertSame(layout, cover.getParent());
        assertEquals("ok", bridge("startup_ready"));
        assertNull(cover.getParent());
        MainActivity.exitProcess();
        assertTrue(game.isFinishing());
    }

    @Test
    public void touchesReachTheEngineAsKeysAndMouseMoves() throws Exception {
        startGame();
        // Pushes are fractions of stickRadius, so they mean the same thing on any screen size.
        float r = touch.stickRadius;
        fingers.down(game, 0, 60, 300);               // stick finger, left side
        fingers.move(game, 0, 60, 300 - 0.4f * r);    // small push: walk
        assertEquals(Arrays.asList("key down 59", "key down 51"), engine());
        fingers.move(game, 0, 60, 300 - 0.9f * r);    // full push: run
        assertEquals(Arrays.asList("key up 59"), engine());
        fingers.down(game, 1, touch.fireButton.centerX, touch.fireButton.centerY);
        fingers.down(game, 2, 200, 250);              // look finger, right side
        fingers.move(game, 2, 210, 245);
        fingers.up(game, 1);
        fingers.up(game, 2);
        fingers.up(game, 0);
        // The look finger moved (10, -5) and arrives as a relative move of (16, -8), a factor of
        // 1.6 at the default look settings.
        assertEquals(Arrays.asList("key down 38", "mouse 0 2 16.0 -8.0 relative", "key up 38", "key up 51"), engine());

        // Cursor mode (the engine's UI cursor file): the finger is an absolute mouse.
        assertTrue(new File(MainActivity.getGameRoot(), "zennoro_uicursor").createNewFile());
        fingers.down(game, 0, 200, 250);
        fingers.move(game, 0, 220, 260);
        fingers.up(game, 0);
        // With the cursor file present, no relative look move is sent; each touch goes out as an
        // absolute mouse event at the finger's own coordinates.
        assertEquals(Arrays.asList("mouse 1 0 200.0 250.0 absolute", "mouse 1 2 220.0 260.0 absolute",
                "mouse 0 1 220.0 260.0 absolute"), engine());
    }

    @Test
    public void layoutVerbsChangeTheOverlaySaveAndRoundTrip() throws Exception {
        startGame();
        // The argument order here is id, x, y, r, a, a hidden flag, then the label, matching the
        // published fields checked below.
        assertEquals("ok", bridge("touch_btn fire 0.5 0.5 0.1 0.8 0 Shoot"));
        assertEquals("ok", bridge("touch_stick 0.3 0.7 0.2"));
        assertEquals("ok", bridge("touch_opts 0.5 0 0 0 1 0.6 1"));
        // The commit is what publishes and saves; the preference and settings-file checks below
        // depend on it.
        assertEquals("ok", bridge("touch_commit"));
        JSONObject published = new JSONObject(bridge("touch_get"));
        JSONObject fire = button(published, "fire");
        assertEquals(0.5, fire.getDouble("x"), 1e-4);
        assertEquals(0.8, fire.getDouble("a"), 1e-4);
        assertEquals("Shoot", fire.getString("label"));
        assertEquals(0.5, published.getDouble("opacity"), 1e-4);
        assertFalse(published.getBoolean("dynamic"));
        assertEquals(0.2, published.getJSONObject("stick").getDouble("r"), 1e-4);
        assertTrue(game.getSharedPreferences("csno_touch", Context.MODE_PRIVATE).getString("layout", "").contains("Shoot"));
        assertTrue(settingsFile("01-touch-layout.json").contains("Shoot"));
        // The overlay now sends fire where it was moved.
        fingers.down(game, 0, 0.5f * touch.getWidth(), 0.5f * touch.getHeight());
        fingers.up(game, 0);
        assertEquals(Arrays.asList("key down 38", "key up 38"), engine());

        // What touch_get gives back goes to touch_set with one more edit, and every edit stays.
        // An edit left uncommitted before the set does not come back with the next commit.
        button(published, "jump").put("hidden", true);
        assertEquals("ok", bridge("touch_btn fire 0.1 0.1 0.1 0.8 0 Stale"));
        // The JSON text of published goes out whole, with its added hidden flag on jump.
        assertEquals("ok", bridge("touch_set " + published));
        assertEquals("ok", bridge("touch_stick 0.3 0.7 0.2"));
        assertEquals("ok", bridge("touch_commit"));
        JSONObject again = new JSONObject(bridge("touch_get"));
        assertTrue(button(again, "jump").getBoolean("hidden"));
        assertEquals("Shoot", button(again, "fire").getString("label"));
        // y is the 0.5 from the set, not the 0.1 from the stale edit.
        assertEquals(0.5, button(again, "fire").getDouble("y"), 1e-4);

        assertEquals("ok", bridge("buy_state 1"));
        assertTrue(bridge("touch_state").endsWith("|1"));
        assertEquals("ok", bridge("touch_reset"));
        // After reset, fire's x is back at its default, 0.155 of the shorter side taken as a
        // fraction of the width; for an 800x480 overlay that is 0.155*480/800 = 0.093.
        assertEquals(0.155 * Math.min(touch.getWidth(), touch.getHeight()) / touch.getWidth(),
                button(new JSONObject(bridge("touch_get")), "fire").getDouble("x"), 1e-4);
        // The probe answer begins with an event count, here 2.
        assertTrue(bridge("touch_probe").startsWith("events=2 "));
    }

    @Test
    public void lookVerbsSaveAndApplyWithinRanges() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is added before the start so that look_get reports has_gyro.
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        startGame();
        assertEquals("ok", bridge("look_set 2 0 1 9 1 1"));
        JSONObject look = new JSONObject(bridge("look_get"));
        assertEquals(2.0, look.getDouble("touch"), 1e-6);
        // The applied value is clamped to 4, but the preference below still holds the raw 9.
        assertEquals(4.0, look.getDouble("gyro_sens"), 1e-6);   // 9 is out of range
        assertTrue(look.getBoolean("gyro") && look.getBoolean("gyro_inv_y") && look.getBoolean("has_gyro"));
        assertTrue(game.getSharedPreferences("csno_touch", Context.MODE_PRIVATE).getString("look", "").contains("\"gyro_sens\":9"));
        assertTrue(settingsFile("02-aim-and-gyro.json").contains("\"gyro_inv_x\": true"));

        // Applied: the look finger turns twice as fast, and the gyro turns the view.
        fingers.down(game, 0, 200, 250);
        // A 10 px move becomes 32 with touch set to 2, where the same move gave 16 at the
        // defaults: a factor of 3.2 instead of 1.6.
        fingers.move(game, 0, 210, 250);
        fingers.up(game, 0);
        assertTrue(shadowOf(sensors).hasListener(TouchLookSettings.gyroListener));
        // Two samples 10 ms apart; the timestamps are in nanoseconds. The assertion shows only one
        // gyro move, so the first sample gives no motion.
        for (long ts : new long[]{1_000_000_000L, 1_010_000_000L}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                    .setTimestamp(ts).setValues(new float[]{0.11825f, 0.05325f, 0f}).build());
        }
        assertEquals(Arrays.asList("mouse 0 2 32.0 0.0 relative", "mouse 0 2 3.0 8.0 relative"), engine());
        // Five arguments are enough; gyro off takes the listener away, and touch 0.1 is raised to
        // 0.3.
        assertEquals("ok", bridge("look_set 0.1 0 0 1 0"));
        assertEquals(0.3, new JSONObject(bridge("look_get")).getDouble("touch"), 1e-6);
        assertFalse(shadowOf(sensors).hasListener(TouchLookSettings.gyroListener));
    }

    @Test
    public void stickWalkButtonAndBuyMenuRules() throws Exception {
        startGame();
        float r = touch.stickRadius;
        // The walk button and stick walking share one Shift; the deadzone holds no key; a diagonal holds two.
        fingers.down(game, 0, touch.walkButton.centerX, touch.walkButton.centerY);
        fingers.down(game, 1, 60, 300);
        fingers.move(game, 1, 60, 300 - 0.4f * r);
        fingers.up(game, 0);
        fingers.move(game, 1, 60, 300 - 0.9f * r);
        // The diagonal adds a second key. The move back to 0.1r to the side falls in the deadzone
        // and releases both keys.
        fingers.move(game, 1, 60 + 0.7f * r, 300 - 0.7f * r);
        fingers.move(game, 1, 60 + 0.1f * r, 300);
        fingers.up(game, 1);
        assertEquals(Arrays.asList("key down 59", "key down 51", "key up 59", "key down 32", "key up 51", "key up 32"),
                engine());
        // While the buy menu is open only the buy button answers; with the UI cursor it sends Escape.
        assertEquals("ok", bridge("buy_state 1"));
        // With the buy menu open, the stick push and the fire tap below add nothing to the engine
        // record.
        fingers.down(game, 0, 60, 300);
        fingers.move(game, 0, 60, 300 - 0.9f * r);
        fingers.up(game, 0);
        fingers.down(game, 0, touch.fireButton.centerX, touch.fireButton.centerY);
        fingers.up(game, 0);
        fingers.down(game, 0, touch.buyButton.centerX, touch.buyButton.centerY);
        fingers.up(game, 0);
        assertTrue(new File(MainActivity.getGameRoot(), "zennoro_uicursor").createNewFile());
        fingers.down(game, 0, touch.buyButton.centerX, touch.buyButton.centerY);
        fingers.up(game, 0);
        assertEquals(Arrays.asList("key down 30", "key up 30", "key down 111", "key up 111"), engine());
    }

    @Test
    public void badAndOutOfRangeArgumentsGetTheCodesAnswers() throws Exception {
        startGame();
        // Too few words for touch_btn fail the parse, and the error names the exception thrown.
        assertTrue(bridge("touch_btn fire 0.5").startsWith("error java.lang.IndexOutOfBoundsException"));
        assertTrue(bridge("touch_btn fire x 0 0 1 0").startsWith("error java.lang.NumberFormatException"));
        assertTrue(bridge("touch_opts").startsWith("error java.lang.IndexOutOfBoundsException"));
        assertTrue(bridge("touch_set {broken").startsWith("error org.json.JSONException"));
        assertTrue(bridge("look_set 1 0 1").startsWith("error java.lang.ArrayIndexOutOfBoundsException"));
        // org.json refuses non-finite numbers such as NaN, so the answer carries its
        // JSONException.
        assertTrue(bridge("look_set NaN 0 0 1 0").startsWith("error org.json.JSONException"));
        // Out-of-range values are clamped when the layout is applied; a label is cut to six characters
        // and one equal to the English short label is ignored.
        bridge("touch_btn fire 2 -1 0.9 0.01 0 LongLabel");
        bridge("touch_btn jump 0.5 0.5 0.05 1 1 JUMP");
        bridge("touch_stick 0.5 0.5 1");
        bridge("touch_opts 0.05 1 0 0 1 5");
        assertEquals("ok", bridge("touch_commit"));
        JSONObject published = new JSONObject(bridge("touch_get"));
        JSONObject fire = button(published, "fire");
        // Traced: x 2 becomes 1.0, y -1 becomes 0.0, r 0.9 becomes 0.25, a 0.01 becomes 0.1, and
        // LongLabel is cut to six characters. r and a are rounded to four places so that they
        // compare exactly.
        assertEquals(Arrays.asList(1.0, 0.0, 0.25, 0.1, "LongLa"), Arrays.asList(fire.getDouble("x"), fire.getDouble("y"),
                Math.round(fire.getDouble("r") * 1e4) / 1e4, Math.round(fire.getDouble("a") * 1e4) / 1e4, fire.getString("label")));
        assertEquals("跳", button(published, "jump").getString("label"));
        // The label is ignored, but the hidden flag 1 on the same command still applies.
        assertTrue(button(published, "jump").getBoolean("hidden"));
        // Out-of-range options are clamped: stick r 1 becomes 0.35, opacity 0.05 becomes 0.2, and
        // stick_walk_radius 5 becomes 0.9.
        assertEquals(0.35, published.getJSONObject("stick").getDouble("r"), 1e-4);
        assertEquals(0.2, published.getDouble("opacity"), 1e-4);
        assertEquals(0.9, published.getDouble("stick_walk_radius"), 1e-4);
        assertEquals("ok", bridge("look_set 1 5 0 0.1 0"));
        JSONObject look = new JSONObject(bridge("look_get"));
        // In look_set the second argument, 5, is cut down to 1.0 for accel, and gyro_sens 0.1 is
        // raised to 0.2.
        assertEquals(1.0, look.getDouble("accel"), 1e-6);
        assertEquals(0.2, look.getDouble("gyro_sens"), 1e-6);
    }
}
