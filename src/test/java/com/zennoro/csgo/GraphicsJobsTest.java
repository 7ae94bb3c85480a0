/*
 * Robolectric tests that start the game activity, or call its bridge commands and static helpers,
 * and check four areas: merging quality presets into video.txt, mirroring settings to and from an
 * external folder, the black-screen guard, and choosing a GPU driver route at start. Statics on
 * MainActivity, ReportBridge, GpuDriverManager and SettingsManager hold state across tests in the
 * shared JVM, so the @Before method resets them and the @After method tears down the activity and
 * the settings watcher. startGame, runClock and waitFor move the main looper's clock, and runClock
 * also drives the guard's own looper, so delayed posts and background work can finish before the
 * asserts. ProcessEnv records environment and sysconf values, and InotifyObserver supplies file
 * events.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.system.OsConstants;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import tables.CatalogTable;

/**
 * Graphics quality presets, the settings folder, the black-screen guard and the GPU policy at the
 * game's start (issue 8), each from the game activity or the bridge verb the game UI sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ProcessEnv.class, InotifyObserver.class})
public class GraphicsJobsTest {
    // Path, relative to the game root, of the folder that holds video.txt and config.cfg.
    static final String CFG = "SAVE/Goldberg SteamEmu Saves/730/local/cfg/";
    // Sample KeyValues file; its setauto.gpu_level line lets the low preset test check that a
    // setting.gpu_level replaces it.
    static final String VIDEO = "\"VideoConfig\"\n{\n\t\"setting.cpu_level\"\t\t\"2\"\n\t\"setauto.gpu_level\"\t\t\"3\"\n"
            + "\t\"setting.mat_picmip\"\t\t\"1\"\n}\n";
    /** The Snapdragon 680's GPU as the GL driver names it. */
    static final String ADRENO_610 = "Adreno (TM) 610";

    // Preferences written through this application before startGame are the ones the activity
    // reads.
    private final Application app = RuntimeEnvironment.getApplication();
    // Kept so the next startGame or the teardown can end the previous activity first.
    private ActivityController<MainActivity> controller;

    /** Statics live per process and each test is a fresh game process. */
    @Before
    public void freshProcess() {
        MainActivity.sBootMode = false;
        ReportBridge.uiState = -1;
        ReportBridge.lastExitReason = "";
        GpuDriverManager.turnipSelected = false;
        GpuDriverManager.blackScreenSeen = false;
        GpuDriverManager.menuReached = false;
        // An export thread still running is left in place; only a finished one is dropped.
        if (SettingsManager.exportThread != null && !SettingsManager.exportThread.isAlive()) SettingsManager.exportThread = null;
        // env collects the variables the code sets and sysconf the answers device() seeds.
        ProcessEnv.env.clear();
        ProcessEnv.sysconf.clear();
        SettingsManager.settingsWatcher = null;
        // received collects the lines passed to SDLActivity, checked in
        // gpuPolicyFollowsDriverChoice.
        SDLActivity.received.clear();
    }

    @After
    public void endProcess() {
        // Running the lifecycle down to destroy lets the activity's stop and destroy work run
        // before the next test.
        if (controller != null) controller.pause().stop().destroy();
        // For an InotifyObserver shadow, stopWatching closes the WatchService, which ends its
        // delivery thread through ClosedWatchServiceException.
        if (SettingsManager.settingsWatcher != null) SettingsManager.settingsWatcher.stopWatching();
        SettingsManager.settingsWatcher = null;
    }

    /** Starts the game activity as the launcher does; a second call is the next start of the game. */
    private MainActivity startGame() {
        // The previous run is destroyed before the next is built, so anything it saved is what the
        // new start reads.
        if (controller != null) controller.pause().stop().destroy();
        // setup() runs create, start and resume and makes the window visible; focus is then given
        // as on a real launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Runs tasks that were posted during start-up before the caller inspects the activity.
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the game's clock, letting each screen check finish on the guard's thread. */
    private static void runClock(BlackScreenGuard guard, int seconds) {
        // Each step moves the clock 500 ms, so runClock(guard, 55) makes 110 steps, 55 seconds of
        // game time.
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The guard's checks run on checkHandler's own looper, which has to be idled
            // separately from the main one.
            shadowOf(guard.checkHandler.getLooper()).idle();
            // Idles the main looper again so tasks queued during the check run before the next
            // step.
            idle();
        }
    }

    /** An arm64 phone (4 KiB pages) with an Adreno 610 on the given SoC, as the GL query and Build report it. */
    private void device(String soc) {
        ShadowBuild.setSystemOnChipModel(soc);
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // Page size is answered through the ProcessEnv sysconf map rather than the real host.
        ProcessEnv.sysconf.put(OsConstants._SC_PAGESIZE, 4096L);
        // The renderer and GL version are stored under keys ending in Build.FINGERPRINT, in the
        // csno_gpu preferences file.
        app.getSharedPreferences("csno_gpu", 0).edit().putString("renderer@" + Build.FINGERPRINT, ADRENO_610)
                .putString("glversion@" + Build.FINGERPRINT, "OpenGL ES 3.2 V@0502.0").commit();
    }

    static void write(File f, String text) throws IOException {
        // Creates missing parent folders, such as the nested cfg path under SAVE.
        f.getParentFile().mkdirs();
        // Replaces any existing contents.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // Uses the production line pattern: group 1 is the key and group 2 the value; lines that do
    // not match, such as braces, are skipped, and a repeated key keeps its last value.
    static Map<String, String> keyValues(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            java.util.regex.Matcher m = QualityPresets.videoLinePattern.matcher(line);
            if (m.matches()) out.put(m.group(1), m.group(2));
        }
        return out;
    }

    /** Waits for a file the app writes on its own threads, the clock running (delayed posts fire by it). */
    private static void waitFor(File f) throws InterruptedException {
        // At most 100 rounds: 10 seconds of clock and about 5 seconds of real sleep. If the file
        // never appears it returns quietly and the read that follows throws.
        for (int i = 0; i < 100 && !f.isFile(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background writer threads time, since idling the looper does
            // not run them.
            Thread.sleep(50);
        }
    }

    // Job 1: quality_set merges the preset into video.txt and restarts the game; an unknown preset is
    // refused; quality_status reports the preset now in place.
    @Test
    public void qualitySetMergesPresetAndRestartsGame() throws Exception {
        MainActivity game = startGame();
        File video = new File(MainActivity.getGameRoot(), CFG + "video.txt");
        write(video, VIDEO);
        // An unknown preset is refused, and the next line checks the file is left byte for byte as
        // it was.
        assertEquals("unknown preset", ReportBridge.handleBridgeCommand("quality_set ultra", game));
        assertEquals(VIDEO, read(video));

        assertEquals("ok", ReportBridge.handleBridgeCommand("quality_set low", game));
        Map<String, String> kv = keyValues(read(video));
        // Low sets a width of 1280; its height is read back from the merged file for the res
        // check.
        assertEquals("1280", kv.get("setting.defaultres"));
        assertEquals("0", kv.get("setting.cpu_level"));
        assertEquals("0", kv.get("setting.gpu_level"));
        // The automatic setauto.gpu_level line is expected to be gone once setting.gpu_level is
        // written.
        assertFalse(kv.containsKey("setauto.gpu_level"));
        // picmip stays 1, the value the sample already had.
        assertEquals("1", kv.get("setting.mat_picmip"));
        for (String forced : new String[]{"mat_vsync=1", "mat_triplebuffered=0", "fullscreen=0",
                "mat_motion_blur_enabled=0", "mat_aaquality=0", "mat_queue_mode=-1"}) {
            String[] p = forced.split("=");
            // The forced pair is the failure message, so a failing assert names the setting.
            assertEquals(forced, p[1], kv.get("setting." + p[0]));
        }
        SharedPreferences quality = game.getSharedPreferences("csno_quality", 0);
        assertEquals("low", quality.getString("preset", ""));
        // The saved res is the merged width and height joined by x.
        assertEquals("1280x" + kv.get("setting.defaultresheight"), quality.getString("res", ""));
        JSONObject status = new JSONObject(ReportBridge.handleBridgeCommand("quality_status", game));
        assertEquals("low", status.getString("current"));
        assertEquals(quality.getString("res", ""), status.getString("res"));

        // The restart is posted, so the looper is idled before reading the next started activity.
        idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(CsnoRestart.class.getName(), restart.getComponent().getClassName());
    }

    // Preset merge and KeyValues parse and write, with the lower settings for a healthy Turnip on an
    // Adreno 740 and the multi-core flag.
    @Test
    public void presetMergeRules() throws Exception {
        LinkedHashMap<String, String> set = new LinkedHashMap<>();
        set.put("setting.a", "1");
        set.put("setting.b", "2");
        // Worked example: the indented setting.a line is rewritten tab-separated with value 1;
        // setauto.b is dropped because setting.b is now set; setauto.c stays; setting.b, which was
        // absent, is added before the closing brace.
        assertEquals("\"VideoConfig\"\n{\n\t\"setting.a\"\t\t\"1\"\n\t\"setauto.c\"\t\"5\"\n\t\"setting.b\"\t\t\"2\"\n}\n",
                QualityPresets.mergeVideoConfig("\"VideoConfig\"\n{\n  \"setting.a\" \"0\"\n\t\"setauto.b\"\t\"5\"\n"
                        + "\t\"setauto.c\"\t\"5\"\n}\n", set));
        // Text without a VideoConfig block gains one; the expected result has no newline after the
        // closing brace.
        assertEquals("\"VideoConfig\"\n{\n\t\"setting.a\"\t\t\"1\"\n\t\"setting.b\"\t\t\"2\"\n}",
                QualityPresets.mergeVideoConfig("\"setting.a\" \"0\"", set));
        // An empty quoted value still matches, and spaces around the pair are allowed.
        assertTrue(QualityPresets.videoLinePattern.matcher("  \"setting.x\"   \"\"  ").matches());
        // An unquoted value does not match.
        assertFalse(QualityPresets.videoLinePattern.matcher("\"setting.x\" 1").matches());

        // presets[0] is the preset that detectPreset reports as high.
        Object[] high = QualityPresets.presets[0];
        LinkedHashMap<String, String> plain = QualityPresets.buildPresetSettings(app, high, new LinkedHashMap<>());
        assertEquals("2", plain.get("setting.mat_antialias"));
        assertEquals("high", QualityPresets.detectPreset(app, plain));
        LinkedHashMap<String, String> edited = new LinkedHashMap<>(plain);
        edited.put("setting.gpu_level", "0");
        // Changing a single value away from the table means no preset is detected.
        assertEquals("", QualityPresets.detectPreset(app, edited));

        // Native code reported a working Turnip on an Adreno 740.
        GpuDriverManager.appContext = app;
        // Static flags stand in for what native code would report; they are reset at the end of
        // the test.
        GpuDriverManager.turnipSelected = true;
        GpuDriverManager.detectedGpuModel = 740;
        // The state file line names the working driver and GPU 740, next to the flag set above.
        write(new File(app.getFilesDir(), "gpudrv_state.txt"), "turnip_ok generic gpu=740\n");
        // queue_bad is also set, and the test expects mat_queue_mode 0 below.
        app.getSharedPreferences("csno_quality", 0).edit().putBoolean("queue_bad", true).commit();
        LinkedHashMap<String, String> tuned = QualityPresets.buildPresetSettings(app, high, new LinkedHashMap<>());
        // With these flags on 740, high is expected to come out with lower AA, shadow, CPU and GPU
        // levels than the plain table.
        assertEquals("0", tuned.get("setting.mat_antialias"));
        assertEquals("1", tuned.get("setting.mat_software_aa_strength"));
        assertEquals("0", tuned.get("setting.csm_quality_level"));
        assertEquals("0", tuned.get("setting.gpu_level"));
        assertEquals("0", tuned.get("setting.cpu_level"));
        assertEquals("1", tuned.get("setting.gpu_mem_level"));
        assertEquals("1", tuned.get("setting.mat_forceaniso"));
        assertEquals("0", tuned.get("setting.mat_queue_mode"));
        // The same Turnip on another GPU keeps the table's levels.
        GpuDriverManager.detectedGpuModel = 730;
        // On 730 the same flags leave the table's gpu_level of 1.
        assertEquals("1", QualityPresets.buildPresetSettings(app, high, new LinkedHashMap<>()).get("setting.gpu_level"));
        GpuDriverManager.turnipSelected = false;
    }

    // Job 2: the settings folder. At the start the touch files are seeded and video.txt exported; an
    // engine write of config.cfg is exported sanitised; the player's edits come back at the next start.
    @Test
    public void settingsFolderExportsAndImports() throws Exception {
        // The touch preferences are seeded before the start so the export has something to copy.
        app.getSharedPreferences("csno_touch", 0).edit().putString("layout", "{\"buttons\":[]}")
                .putString("look", "{\"gyro\":true}").commit();
        // Resolved from the application, since no activity exists yet.
        File root = MainActivity.resolveGameRoot(app);
        File video = new File(root, CFG + "video.txt");
        write(video, VIDEO);
        MainActivity game = startGame();
        File settings = new File(game.getExternalFilesDir(null), "settings");
        assertEquals(VIDEO, read(new File(settings, "04-video.txt")));
        assertEquals("{\"buttons\":[]}", read(new File(settings, "01-touch-layout.json")));
        assertEquals("{\"gyro\":true}", read(new File(settings, "02-aim-and-gyro.json")));

        // The test expects only the w bind and sensitivity to survive the export; the quit bind,
        // name, the cl_csno_ line and the line chaining quit after a semicolon are dropped.
        write(new File(root, CFG + "config.cfg"), "bind \"w\" \"+forward\"\nbind \"x\" \"quit\"\nsensitivity \"2.5\"\n"
                + "name \"steamuser\"\ncl_csno_secret 1\nfps_max 60; quit\n");
        File controls = new File(settings, "03-game-controls.cfg");
        // The export happens off the main thread after the watcher sees the write, so the test
        // waits for the file.
        waitFor(controls);
        assertEquals("bind \"w\" \"+forward\"\nsensitivity \"2.5\"\n", read(controls));

        // Changes the cpu_level value from 2 to 1, so the import can be seen in video.txt.
        String edited = VIDEO.replace("\"2\"", "\"1\"");
        write(new File(settings, "04-video.txt"), edited);
        write(new File(settings, "01-touch-layout.json"), "{\"buttons\":[{\"id\":\"fire\"}]}");
        // Edits in the settings folder are taken in only at the next start.
        game = startGame();
        assertEquals(edited, read(video));
        assertEquals("{\"buttons\":[{\"id\":\"fire\"}]}",
                game.getSharedPreferences("csno_touch", 0).getString("layout", ""));
    }

    // Job 3: a surface that stays black past the quiet time shows the notice; its dialog's reset deletes
    // every video.txt under SAVE, clears the flag and ends the process.
    @Test
    public void blackSurfaceOffersVideoReset() throws Exception {
        File root = MainActivity.resolveGameRoot(app);
        write(new File(root, CFG + "video.txt"), VIDEO);
        write(new File(root, "SAVE/other/video.txt"), VIDEO);
        write(new File(root, "SAVE/other/keep.cfg"), "x");
        MainActivity game = startGame();
        BlackScreenGuard guard = game.blackScreenGuard;
        // 55 seconds of black is not yet enough for the notice.
        runClock(guard, 55);
        assertNull(guard.statusText);
        // The notice appears within the next 10 seconds, 65 in total.
        runClock(guard, 10);
        TextView notice = guard.statusText;
        assertEquals("画面一直黑屏？点这里重置游戏设置", notice.getText().toString());
        assertTrue(notice.getParent() == guard.container);
        // Showing the notice also records the black run and sets queue_bad.
        assertTrue(game.getSharedPreferences("csno_blackscreen", 0).getBoolean("last_run_black", false));
        assertTrue(game.getSharedPreferences("csno_quality", 0).getBoolean("queue_bad", false));

        notice.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("重置并关闭游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset and kill are expected within 300 ms of clock after the button press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(new File(root, CFG + "video.txt").exists());
        assertFalse(new File(root, "SAVE/other/video.txt").exists());
        // Only files named video.txt are deleted; other files under SAVE stay.
        assertTrue(new File(root, "SAVE/other/keep.cfg").exists());
        assertFalse(game.getSharedPreferences("csno_blackscreen", 0).getBoolean("last_run_black", true));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // The guard's rules: the dialog's other button and a cancel let the notice open it again; a black
    // Turnip start is counted (the second disables Turnip); a picture that comes back removes the
    // notice and confirms Turnip; a new black streak shows the notice again.
    @Test
    public void blackScreenGuardRules() throws Exception {
        MainActivity game = startGame();
        BlackScreenGuard guard = game.blackScreenGuard;
        // This start requested Turnip; the previous one was black too and never confirmed.
        GpuDriverManager.turnipSelected = true;
        SharedPreferences driver = game.getSharedPreferences(GpuDriverManager.gpuPrefsName, 0);
        // One black start and one strike carried over, with the previous start still pending.
        driver.edit().putInt("black_starts", 1).putBoolean("pending", true).putInt("strikes", 1).commit();
        // With uiState 3 the notice is expected within 50 seconds, before the 55 seconds checked
        // in blackSurfaceOffersVideoReset.
        ReportBridge.uiState = 3;
        runClock(guard, 50);
        assertNotNull(guard.statusText);
        // The count goes from 1 to 2, and the second black start sets turnip_bad with the reason
        // black screen and clears pending.
        assertEquals(2, driver.getInt("black_starts", 0));
        assertTrue(driver.getBoolean("turnip_bad", false));
        assertEquals("black screen", driver.getString("turnip_bad_why", ""));
        assertFalse(driver.getBoolean("pending", true));

        guard.statusText.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button clears rescuePending, so the notice opens a new dialog on the next
        // click.
        assertFalse(guard.rescuePending);
        guard.statusText.performClick();
        idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        // Cancelling clears rescuePending too.
        again.cancel();
        idle();
        assertFalse(guard.rescuePending);

        TextView notice = guard.statusText;
        // An opaque non-black colour counts as a picture.
        guard.surface.drawFrame(0xFF3060A0);
        runClock(guard, 10);
        // Within 10 seconds the notice is removed and detached, the black flag is cleared and the
        // driver counters are reset to 0.
        assertNull(guard.statusText);
        assertNull(notice.getParent());
        assertFalse(game.getSharedPreferences("csno_blackscreen", 0).getBoolean("last_run_black", true));
        assertFalse(driver.getBoolean("turnip_bad", true));
        assertEquals(0, driver.getInt("black_starts", -1));
        assertEquals(0, driver.getInt("strikes", -1));
        // A black frame starts a new streak; 16 seconds brings the notice back.
        guard.surface.drawFrame(0);
        runClock(guard, 16);
        assertNotNull(guard.statusText);
        GpuDriverManager.turnipSelected = false;
    }

    // Job 4: the GPU policy at the game's start. On a Snapdragon 680 the auto route is the bundled T19
    // (its system driver is excluded); without its library the policy blocks. After the player picks
    // the system driver the next start takes it.
    @Test
    public void gpuPolicyFollowsDriverChoice() throws Exception {
        device("SM6225");
        MainActivity game = startGame();
        // With the route's library absent, the state text records the requested route and the
        // rejection reason.
        assertEquals("requested t19 驱动文件缺失或校验失败", GpuDriverManager.readDriverState(game));
        assertEquals("blockedpolicy", ProcessEnv.env.get("ZENNORO_GPU_DRIVER"));
        assertEquals("t19", ProcessEnv.env.get("ZENNORO_GPU_ROUTE"));
        assertEquals("auto", ProcessEnv.env.get("ZENNORO_GPU_SELECTION"));
        assertEquals("1", ProcessEnv.env.get("ZENNORO_GPU_680_PROFILE"));
        assertEquals("0", ProcessEnv.env.get("ZENNORO_GPU_POLICY_VALID"));
        // The same values also reach SDLActivity as one env line, in this order.
        assertTrue(SDLActivity.received.contains("env ZENNORO_GPU_DRIVER=blockedpolicy ZENNORO_GPU_ROUTE=t19 "
                + "ZENNORO_GPU_SELECTION=auto ZENNORO_GPU_REJECTION=驱动文件缺失或校验失败 ZENNORO_GPU_POLICY_VALID=0 "
                + "ZENNORO_GPU_680_PROFILE=1"));

        // The key is taken from a GpuProfile built from the same GPU model, SoC and renderer that
        // device() seeds.
        String deviceKey = new GpuProfile(null, 610, "SM6225", ADRENO_610, 35, 0, true).deviceKey;
        // The player's choice is stored per device key, so it applies only to this device.
        game.getSharedPreferences("csno_driver_selection", 0).edit().putString("choice_" + deviceKey, "system").commit();
        game = startGame();
        assertEquals("requested system", GpuDriverManager.readDriverState(game));
        assertEquals("system", ProcessEnv.env.get("ZENNORO_GPU_DRIVER"));
        assertEquals("system", ProcessEnv.env.get("ZENNORO_GPU_SELECTION"));
        assertEquals("1", ProcessEnv.env.get("ZENNORO_GPU_POLICY_VALID"));
        // Choosing the system driver makes the policy valid and turns the profile flag off.
        assertEquals("0", ProcessEnv.env.get("ZENNORO_GPU_680_PROFILE"));
    }

    // Strike rules: unclean Turnip starts that never showed a picture (two disable Turnip), clean ends
    // not counted, native's failure report for this driver, and a new retry epoch forgiving them; the
    // DXVK rule file keeps only well-formed lines.
    @Test
    public void strikeAndDxvkRules() throws Exception {
        device("SM6225");
        MainActivity game = startGame();
        // Per-driver preferences file; the next line checks the code picked this same name.
        SharedPreferences t19 = game.getSharedPreferences("csno_gpu_610_t19_ddda2554", 0);
        assertEquals("csno_gpu_610_t19_ddda2554", GpuDriverManager.gpuPrefsName);
        // The start leaves the retry epoch at this value.
        assertEquals(307, t19.getInt("retry_epoch", 0));
        File state = new File(game.getFilesDir(), "gpudrv_state.txt");

        t19.edit().putBoolean("pending", true).commit();
        // A pending start that ended in a native crash counts as one strike, which is not yet
        // enough for turnip_bad.
        ReportBridge.lastExitReason = "crash_native";
        GpuDriverManager.applyGpuPolicy(game);
        assertEquals(1, t19.getInt("strikes", 0));
        assertFalse(t19.getBoolean("turnip_bad", false));
        t19.edit().putBoolean("pending", true).commit();
        // A user-requested exit clears pending without a strike.
        ReportBridge.lastExitReason = "user_requested";
        GpuDriverManager.applyGpuPolicy(game);
        assertEquals(1, t19.getInt("strikes", 0));
        assertFalse(t19.getBoolean("pending", true));
        t19.edit().putBoolean("pending", true).commit();
        // An empty exit reason counts, so strikes reach 2, and turnip_bad is set with the reason
        // no picture 2x.
        ReportBridge.lastExitReason = "";
        GpuDriverManager.applyGpuPolicy(game);
        assertEquals(2, t19.getInt("strikes", 0));
        assertEquals("no picture 2x", t19.getString("turnip_bad_why", ""));

        // An old epoch forgives the strikes and turnip_bad.
        t19.edit().putInt("retry_epoch", 0).commit();
        GpuDriverManager.applyGpuPolicy(game);
        assertFalse(t19.getBoolean("turnip_bad", true));
        assertEquals(0, t19.getInt("strikes", -1));
        // A failure line that does not name this driver's tag is ignored.
        write(state, "turnip_failed open /vendor/lib64\n");
        GpuDriverManager.applyGpuPolicy(game);
        assertFalse(t19.getBoolean("turnip_bad", true));
        // A failure tag naming this GPU and route marks it bad, with the tag as the reason.
        write(state, "turnip_failed_610_t19\n");
        GpuDriverManager.applyGpuPolicy(game);
        assertEquals("turnip_failed_610_t19", t19.getString("turnip_bad_why", ""));
        // With the reason vendor blocklist, turnip_bad is still set even after the epoch reset.
        t19.edit().putInt("retry_epoch", 0).putString("turnip_bad_why", "vendor blocklist").commit();
        GpuDriverManager.applyGpuPolicy(game);
        assertTrue(t19.getBoolean("turnip_bad", false));

        File rule = new File(MainActivity.getGameRoot(), "dxvk_rule.conf");
        // From the server text the test expects only the maxFrameLatency setting to be kept; the
        // hud entry after the semicolon and the line with the 17-digit value are left out.
        GpuDriverManager.writeDxvkRule(game, "d3d9.maxFrameLatency = 1;dxvk.hud=fps\nd3d9.x = 12345678901234567\n");
        String text = read(rule);
        // A built-in setting is written before the server rule's comment header.
        assertTrue(text.contains("d3d9.zennoroEvictManagedOnce = False\n"));
        assertTrue(text.endsWith("# server rule (GpuDriver.dxvkRule)\nd3d9.maxFrameLatency = 1\n"));
        assertEquals(rule.getAbsolutePath(), ProcessEnv.env.get("DXVK_CONFIG_FILE"));
        // Text with no well-formed line deletes the file rather than leaving an empty one.
        GpuDriverManager.writeDxvkRule(game, "bad");
        assertFalse(rule.exists());
    }

    // Route rules of the driver policy: the catalog, the auto route by GPU, the Snapdragon 680 profile,
    // disabled and blocked SoCs, and the order of the rejection reasons.
    @Test
    public void routeRules() throws Exception {
        // Tab-separated rows; the leading # line is skipped. The second row has a value in its
        // fifth column and a JSON field with csno_verified_playable.
        CatalogTable catalog = SelfTestHelper.loadPolicyTable(new ByteArrayInputStream((
                "# id\tenabled\tname\n1\t1\tSnapdragon 680\tSM6225\t\t0\t\t{}\n"
                + "2\t1\tSnapdragon 665\tSM6125\tSM6125-X\t0\t\t{\"csno_verified_playable\": true}\n"
                + "3\t0\tSnapdragon 720G\tSM7125\t\t0\t\t{}\n").getBytes(StandardCharsets.UTF_8)));
        assertEquals(3, catalog.entries.size());
        // Each must fail: too few columns, a non-numeric id, or a table with only a comment.
        for (String bad : new String[]{"1\t1\tshort\n", "x\t1\tn\t\t\t0\t\t{}\n", "# only a comment\n"}) {
            assertThrows(IOException.class, () -> SelfTestHelper.loadPolicyTable(
                    new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8))));
        }
        // The SoC code is matched case-insensitively; this row is both forced and legacy.
        VulkanDriverInfo sd680 = SelfTestHelper.evaluatePolicy(catalog, 610, "sm6225");
        assertEquals("t19", sd680.driverName);
        assertTrue(sd680.isForced && sd680.isLegacy);
        // Matched by the name column instead of the code; legacy but not forced.
        VulkanDriverInfo sd665 = SelfTestHelper.evaluatePolicy(catalog, 610, "Snapdragon 665");
        assertEquals("t19", sd665.driverName);
        assertFalse(sd665.isForced);
        assertTrue(sd665.isLegacy);
        // Other GPU models map to their own routes: 613, 722, 640 generic, and 830 system.
        assertEquals("vauzi613", SelfTestHelper.evaluatePolicy(catalog, 613, "SM6125").driverName);
        assertEquals("combined722", SelfTestHelper.evaluatePolicy(catalog, 722, "SM6125").driverName);
        assertEquals("generic", SelfTestHelper.evaluatePolicy(catalog, 640, "SM6125").driverName);
        assertEquals("system", SelfTestHelper.evaluatePolicy(catalog, 830, "SM6125").driverName);
        // Row 3 is disabled, so its SoC gets no legacy route.
        assertFalse(SelfTestHelper.evaluatePolicy(catalog, 618, "SM7125").isLegacy);
        // The value in row 2's fifth column is excluded even with GPU 610.
        assertFalse(SelfTestHelper.evaluatePolicy(catalog, 610, "SM6125-X").isLegacy);
        assertFalse(SelfTestHelper.evaluatePolicy(catalog, 610, "SM4350").isLegacy);
        // Without a catalog no route is legacy.
        assertFalse(SelfTestHelper.evaluatePolicy(null, 610, "SM6225").isLegacy);

        assertEquals("驱动策略不允许此设备", SelfTestHelper.explainRejection(
                SelfTestHelper.evaluatePolicy(catalog, 610, "SM4350"), 35, 4096, true, false, true, ""));
        assertEquals("没有适用的内置驱动", SelfTestHelper.explainRejection(
                SelfTestHelper.evaluatePolicy(catalog, 830, "SM6125"), 35, 4096, true, false, true, ""));
        // Only one argument changes in each case against the next line's baseline: SDK 29 instead
        // of 35, then page size 16384 instead of 4096.
        assertEquals("需要 Android 11 或更高版本", SelfTestHelper.explainRejection(sd665, 29, 4096, true, true, false, ""));
        assertEquals("不支持本机的内存页大小", SelfTestHelper.explainRejection(sd665, 35, 16384, true, true, false, ""));
        assertEquals("驱动文件缺失或校验失败", SelfTestHelper.explainRejection(sd665, 35, 4096, true, true, false, ""));
        // With the last flag true and a system rule the reason is the earlier failure; with the
        // second flag false it is the server rule instead.
        assertEquals("此驱动此前启动失败", SelfTestHelper.explainRejection(sd665, 35, 4096, true, true, true, "system"));
        assertEquals("服务器规则指定系统驱动", SelfTestHelper.explainRejection(sd665, 35, 4096, true, false, true, "system"));
        // The forced row gets no rejection under the same arguments that reject the unforced one
        // just above.
        assertEquals("", SelfTestHelper.explainRejection(sd680, 35, 4096, true, false, true, "system"));
    }
}
