/*
 * Drives the one-tap self test through the bridge commands the game UI sends, with the SDL
 * activity, the control server and the signed rules all stood in. The first test plays the game's
 * side: it watches the commands the engine receives, answers with ui_state changes, then checks
 * the commands, the run's folder, its packed log, the uploaded copies, the stored preferences and
 * the status. The second test starts a resumed upload of a finished run on its own thread and
 * checks that a new run is refused while that upload is still going.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The one-tap self test, driven through the bridge as the game UI does, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SelfTestJobsTest {
    @Rule public ControlServerRule server = new ControlServerRule();

    /** The run's fixed waits add up to about 90 s. */
    @Test
    public void selfTestRunsItsStepsAndUploadsItsFiles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empties the commands the activity's setup may already have sent, so that index 0 later
        // is the self test's first command.
        SDLActivity.received.clear();
        // A log too big for the package once compressed: it is packed again with half the budget.
        byte[] log = new byte[7 << 20];
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < log.length; i++) log[i] = (byte) "0123456789abcdef".charAt(random.nextInt(16));
        File cur = new File(activity.getFilesDir(), "reports/cur");
        cur.mkdirs();
        Files.write(new File(cur, "log.txt").toPath(), log);
        // State 1 is not the main menu, so both starts below are refused before anything runs.
        assertEquals("ok", ReportBridge.handleBridgeCommand("ui_state 1", activity));
        assertEquals("not in main menu", ReportBridge.handleBridgeCommand("selftest_start", activity));
        SignedRuntime.selfTestEnabled = false;
        assertEquals("{\"ok\":false,\"error\":\"\u670d\u52a1\u5668\u6682\u65f6\u505c\u7528\u4e00\u952e\u6d4b\u8bd5\"}",
                ReportBridge.handleBridgeCommand("selftest_start", activity));
        SignedRuntime.selfTestEnabled = true;
        // Only state 3 lets the run start; a second start while it runs answers busy.
        assertEquals("ok", ReportBridge.handleBridgeCommand("ui_state 3", activity));
        assertEquals("ok", ReportBridge.handleBridgeCommand("selftest_start", activity));
        assertEquals("busy", ReportBridge.handleBridgeCommand("selftest_start", activity));
        // Read straight after the start: the run id names the folder under selftest checked below.
        String run = SelfTestHelper.runId;

        // The game UI: the map is loaded once the engine took "map", the menu is back after "disconnect".
        boolean mapLoaded = false, menu = false;
        // The 240 s limit is well above the run's fixed waits, so a run that stalls fails the
        // state check instead of hanging the test.
        long end = System.currentTimeMillis() + 240_000;
        while (("running".equals(SelfTestHelper.state) || "uploading".equals(SelfTestHelper.state))
                && System.currentTimeMillis() < end) {
            // Moves the main looper's clock 100 ms forward and runs what is due, while the short
            // real sleep lets the worker threads go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String commands = SDLActivity.received.toString();
            // Each flag is set once, so each ui_state answer is sent only once even though the
            // command list keeps the matched text.
            if (!mapLoaded && commands.contains("map de_dust2")) {
                mapLoaded = true;
                ReportBridge.handleBridgeCommand("ui_state 2", activity);
            }
            if (!menu && commands.contains("disconnect")) {
                menu = true;
                ReportBridge.handleBridgeCommand("ui_state 3", activity);
            }
        }
        assertEquals("done", SelfTestHelper.state);
        List<String> commands = new ArrayList<>(SDLActivity.received);
        // The first command bundles team menu 0 with the map load; the last one turns team menu 1
        // back on.
        assertTrue(commands.get(0), commands.get(0).startsWith("cmd csno_team_menu 0;") && commands.get(0).endsWith("map de_dust2"));
        assertTrue(commands.contains("cmd setang 4 270 0"));
        assertTrue(commands.contains("cmd bench_end"));
        assertTrue(commands.get(commands.size() - 1).startsWith("cmd csno_team_menu 1;"));

        File dir = new File(new File(activity.getFilesDir(), "selftest"), run);
        JSONObject summary = new JSONObject(new String(Files.readAllBytes(new File(dir, "summary.json").toPath()), "UTF-8"));
        assertEquals(run, summary.getString("run"));
        assertEquals(18, summary.getJSONArray("shots").length());
        byte[] packed;
        try (java.io.InputStream in = new java.util.zip.GZIPInputStream(new java.io.FileInputStream(new File(dir, "log.gz")))) {
            packed = in.readAllBytes();
        }
        // Of the 7 MiB log only its last 3 MiB (3 << 20 = 3145728 bytes) remain after the header
        // line.
        assertEquals("\n=== log.txt ===\n" + new String(log, log.length - (3 << 20), 3 << 20, "UTF-8"), new String(packed, "UTF-8"));
        // Everything in the run's folder reached the stand-in as it is.
        File[] files = dir.listFiles();
        assertTrue(files.length >= 2);
        for (File f : files) {
            assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()),
                    Files.readAllBytes(new File(server.dir, "selftest/" + run + "/" + f.getName()).toPath()));
        }
        SharedPreferences prefs = activity.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("finished", false));
        // The upload count stored equals the number of files in the folder, meaning none was left
        // for a later start.
        assertEquals(files.length, prefs.getInt("files_uploaded", -1));
        JSONObject status = new JSONObject(ReportBridge.handleBridgeCommand("selftest_status", activity));
        assertEquals(18, status.getInt("done"));
        assertEquals(files.length, status.getJSONObject("last").getInt("files_total"));
        assertTrue(ReportBridge.handleBridgeCommand("notices", activity).contains("\"id\":\"selftest\""));
    }

    /** A run asked for while the last run's files are sent again at start waits for that upload. */
    @Test
    public void aNewRunWaitsForTheResumedUpload() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.use("http://127.0.0.1:9"); // closed: every try of the resumed upload fails and waits
        activity.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE).edit().putString("run", "r1")
                .putBoolean("finished", true).putInt("files_total", 1).commit();
        File dir = new File(activity.getFilesDir(), "selftest/r1");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "summary.json").toPath(), "{}".getBytes("UTF-8"));
        // The task runs on its own thread; the loop below waits up to 10 s until it has set the
        // state to uploading.
        Thread resume = new Thread(new ControlSyncTask(activity.getApplicationContext(), 3));
        resume.start();
        long end = System.currentTimeMillis() + 10_000;
        while (!"uploading".equals(SelfTestHelper.state) && System.currentTimeMillis() < end) Thread.sleep(20);
        SignedRuntime.selfTestEnabled = true;
        assertEquals("ok", ReportBridge.handleBridgeCommand("ui_state 3", activity));
        assertEquals("busy", ReportBridge.handleBridgeCommand("selftest_start", activity));
        // The task keeps retrying against the closed port, so it is interrupted and joined to end
        // with the test.
        resume.interrupt();
        resume.join();
    }
}
