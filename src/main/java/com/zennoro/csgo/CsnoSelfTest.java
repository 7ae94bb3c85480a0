/*
 * Drives a scripted test session in the game engine and sends its output to a server. start claims
 * the shared static state under the class lock, clears the stored run record and launches a Run on
 * its own thread. Run writes console commands into a command file, polls the UI state published by
 * CsnoBridge and captures the game surface with PixelCopy. It then writes summary.json and log.gz
 * into a per-run directory and uploads it. uploadDir records each accepted file name in
 * preferences, so resumeUpload can later send only the rest once the run is marked finished.
 * statusJson reads the volatile progress fields and the stored record for whoever polls status.
 */
package com.zennoro.csgo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One-tap self test.
 *
 * A fixed sequence against the real renderer: screenshots, the engine's own
 * benchmark, device vitals per screenshot, returning to the main menu and a
 * last screenshot there - then the package goes up to the server. Files that
 * did not get up are sent again on the next start.
 *
 * Commands reach the engine through zennoro_cmd.txt; the engine deletes the file
 * once it has taken the command.
 */
public final class CsnoSelfTest {

    private static final String TAG = "CsnoSelfTest";
    /**
     * Every file is POSTed to this one endpoint; which file it is travels in the X-CSNO-Meta
     * header, not in the path.
     */
    private static final String URL = "http://203.0.113.10:9280/api/v1/selftest";
    /**
     * Preferences holding the last run's record: run id, start time, counts, the set of sent names
     * and the finished flag.
     */
    private static final String PREFS = "csno_selftest";
    /**
     * Compared against CsnoBridge.sUiState: start requires UI_MAINMENU, and the run waits for
     * UI_INGAME after loading the map and for UI_MAINMENU after disconnecting.
     */
    private static final int UI_INGAME = 2, UI_MAINMENU = 3;

    /**
     * Values of sState; RUNNING and UPLOADING both count as busy for start and resumeUpload.
     */
    static final String IDLE = "idle", RUNNING = "running", UPLOADING = "uploading",
            DONE = "done", FAILED = "failed";

    /**
     * These are volatile because the run thread writes them while statusJson reads them on another
     * thread; they are not updated as a group, so a reader may see a step and counts from slightly
     * different moments.
     */
    private static volatile String sState = IDLE;
    private static volatile String sStep = "";
    /**
     * sDone counts screenshots attempted, failed ones included; sTotal is set by scenesInner to
     * the number of shot calls.
     */
    private static volatile int sDone, sTotal;
    /**
     * Start timestamp to the second in the device's time zone; it names the run directory and is
     * sent as the run key.
     */
    private static volatile String sRun = "";
    /** true while the run drives the game on the player's behalf; input is blocked meanwhile. */
    static volatile boolean sBlockInput = false;

    private CsnoSelfTest() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Live fields come from the statics, and "last" comes from preferences; "last" stays empty
     * until start has stored a run id. Any JSON failure gives "{}" instead of an exception.
     */
    static String statusJson(Context c) {
        try {
            SharedPreferences p = prefs(c);
            JSONObject last = new JSONObject();
            if (p.contains("run")) {
                last.put("run", p.getString("run", ""))
                        .put("time", p.getLong("time", 0))
                        .put("shots_ok", p.getInt("shots_ok", 0))
                        .put("shots_total", p.getInt("shots_total", 0))
                        .put("files_total", p.getInt("files_total", 0))
                        .put("files_uploaded", p.getInt("files_uploaded", 0))
                        .put("fps", p.getString("fps", ""))
                        .put("finished", p.getBoolean("finished", false));
            }
            return new JSONObject()
                    .put("state", sState).put("step", sStep)
                    .put("done", sDone).put("total", sTotal).put("run", sRun)
                    .put("last", last).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Whether user input is blocked because a self test is driving the game. */
    public static boolean blocksInput() {
        return sBlockInput;
    }

    /** Starts a run. "ok", otherwise error text. */
    static synchronized String start(Context ctx) {
        // The busy check and the claim happen under the class lock, which resumeUpload also takes
        // before claiming UPLOADING, so two runs, or a run and a resumed upload, cannot overlap.
        if (RUNNING.equals(sState) || UPLOADING.equals(sState)) return "busy";
        // The script begins by loading a map, so it must start from the main menu.
        if (CsnoBridge.sUiState != UI_MAINMENU) return "not in main menu";

        // The background thread may outlive the calling activity, so only the application context
        // is kept.
        Context app = ctx.getApplicationContext();
        sState = RUNNING;
        sDone = 0;
        sTotal = 0;
        sRun = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        sStep = "Preparing";
        // Clearing drops the previous run's sent set and finished flag. commit writes
        // synchronously, so the new run id and start time are stored before the thread starts;
        // readBench compares the results file's modification time with this time.
        prefs(app).edit().clear().putString("run", sRun)
                .putLong("time", System.currentTimeMillis()).commit();

        // The run sleeps and blocks for minutes, so it gets its own thread; any throwable,
        // including one from uploading, ends in FAILED with its message as the step.
        new Thread(() -> {
            try {
                new Run(app, sRun).run();
            } catch (Throwable t) {
                Log.e(TAG, "self test failed", t);
                sStep = "Error: " + t.getMessage();
                sState = FAILED;
            }
        }, "csno-selftest").start();
        return "ok";
    }

    /** Were all files of the last finished run uploaded? If not: send the rest again. */
    static void resumeUpload(Context ctx) {
        // Resends only when the stored run finished, nothing is busy and the uploaded count is
        // below the total. For example, files_total 15 and files_uploaded 11 resend the four names
        // missing from the sent set.
        try {
            Context app = ctx.getApplicationContext();
            SharedPreferences p = prefs(app);
            String run = p.getString("run", null);
            if (run == null || !p.getBoolean("finished", false)) return;
            // Cheap early exit; it is checked again under the lock below, because start may claim
            // the state in between.
            if (RUNNING.equals(sState) || UPLOADING.equals(sState)) return;
            if (p.getInt("files_uploaded", 0) >= p.getInt("files_total", 0)) return;
            File dir = new File(new File(app.getFilesDir(), "selftest"), run);
            if (!dir.isDirectory()) return;
            Log.i(TAG, "self test " + run + ": sending the files that did not get up");
            // Claimed under start's lock, so a new run waits until the resumed upload is done.
            String before;
            synchronized (CsnoSelfTest.class) {
                if (RUNNING.equals(sState) || UPLOADING.equals(sState)) return;
                // The previous state is put back afterwards, so a DONE or FAILED status stays
                // visible once the resend ends.
                before = sState;
                sState = UPLOADING;
            }
            try { uploadDir(app, run, dir); } finally { sState = before; }
        } catch (Throwable t) {
            Log.w(TAG, "resumeUpload: " + t);
        }
    }

    /** Uploads every file of the run directory that wasn't uploaded yet. Returns the count uploaded. */
    static int uploadDir(Context app, String run, File dir) {
        SharedPreferences p = prefs(app);
        // The returned preference set must not be modified, so it is copied; names accepted by the
        // server are added to the copy and written back after each success.
        Set<String> sent = new HashSet<>(p.getStringSet("sent", new HashSet<>()));
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory, which counts as nothing
        // uploaded.
        if (files == null) return 0;
        // Name order uploads the numbered screenshots first, then log.gz and summary.json.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));

        OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .build();
        for (File f : files) {
            String name = f.getName();
            // Only the file types the server takes
            if (sent.contains(name) || !name.matches("[0-9a-z_-]{1,40}\\.(jpg|json|gz)")) continue;
            try {
                // The header carries the install id, run id, file name and device model; on API 31
                // and later it adds the SoC model, otherwise the hardware name.
                JSONObject meta = new JSONObject()
                        .put("install_id", CsnoReporter.installId(app))
                        .put("run", run).put("name", name)
                        .put("model", android.os.Build.MODEL)
                        .put("soc", android.os.Build.VERSION.SDK_INT >= 31
                                ? android.os.Build.SOC_MODEL : android.os.Build.HARDWARE);
                String mime = name.endsWith(".jpg") ? "image/jpeg"
                        : name.endsWith(".json") ? "application/json" : "application/gzip";
                // The whole file goes into memory as the body; NO_WRAP keeps the Base64 header on
                // one line, as a header value needs.
                Request rq = new Request.Builder().url(URL)
                        .header("X-CSNO-Meta", android.util.Base64.encodeToString(
                                meta.toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP))
                        .post(RequestBody.create(readAll(f), MediaType.get(mime)))
                        .build();
                boolean ok = false;
                // Up to three attempts. A 200 persists the set at once, so a kill mid-loop loses
                // no progress. A 429, any 5xx or a network exception waits 2, 4, then 6 s. Any
                // other status stops this file, leaving it for a later resume.
                for (int tries = 0; tries < 3 && !ok; tries++) {
                    try (Response r = http.newCall(rq).execute()) {
                        Log.i(TAG, "upload " + name + " -> HTTP " + r.code());
                        if (r.code() == 200) {
                            sent.add(name);
                            // files_uploaded is the size of the whole set, earlier sessions
                            // included, which is what resumeUpload compares with files_total.
                            p.edit().putStringSet("sent", new HashSet<>(sent))
                                    .putInt("files_uploaded", sent.size()).commit();
                            ok = true;
                        } else if (r.code() == 429 || r.code() >= 500) {
                            // retried below
                        } else break;
                    } catch (Exception e) {
                        Log.w(TAG, "upload " + name + ": " + e);
                    }
                    if (!ok) Thread.sleep(2000L * (tries + 1)); // simple retry/backoff
                }
            } catch (Exception e) {
                // A failure while building the request, such as reading the file, or an interrupt
                // during the backoff skips only this file.
                Log.w(TAG, "upload " + name + ": " + e);
            }
            // Progress is counted against all directory entries, including any the name filter
            // skips.
            sStep = "Upload " + sent.size() + "/" + files.length;
        }
        // Returns the size of the sent set, not the number this call sent.
        return sent.size();
    }

    /**
     * Reads the whole file in 64 KiB chunks; read returns -1 at the end, which ends the loop.
     */
    static byte[] readAll(File f) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(f);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Reads the whole file, then decodes at most limit bytes as UTF-8; a cut may split a multibyte
     * character, and decoding replaces it. Any error gives an empty string, so callers can put the
     * result straight into JSON.
     */
    static String readText(File f, int limit) {
        try {
            byte[] b = readAll(f);
            return new String(b, 0, Math.min(b.length, limit), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Children go first, because a directory that is not empty cannot be deleted.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** One self test run: scenes, screenshots, summary, log and upload. */
    private static final class Run {

        final Context ctx;
        final String run;
        final File dir;
        /**
         * Elapsed-realtime base for shot timestamps, map load time and duration.
         */
        final long t0 = SystemClock.elapsedRealtime();
        final JSONArray shots = new JSONArray();
        /**
         * Non-fatal problems from problem(), written into summary.json.
         */
        final JSONArray problems = new JSONArray();
        int shotsOk;
        /**
         * PixelCopy callbacks arrive on this thread's looper; it runs from the start of run()
         * until the scenes end, and every screenshot falls inside that span.
         */
        final HandlerThread copyThread = new HandlerThread("csno-selftest-copy");
        final File cmdFile, cmdTmp;

        Run(Context ctx, String run) {
            this.ctx = ctx;
            this.run = run;
            File base = new File(ctx.getFilesDir(), "selftest");
            // Removes the directories of all earlier runs, including any with unsent files; start
            // has already cleared their sent record.
            deleteTree(base);
            this.dir = new File(base, run);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The engine reads commands from the game root; writing to a temporary name and then
            // renaming makes each command appear whole.
            File root = MainActivity.resolveGameRoot(ctx);
            this.cmdFile = new File(root, "zennoro_cmd.txt");
            this.cmdTmp = new File(root, ".zennoro_cmd.tmp");
        }

        void run() throws Exception {
            copyThread.start();
            JSONObject bench = new JSONObject();
            try {
                scenes(bench);
            } finally {
                // quitSafely lets pending copy callbacks finish before the looper stops.
                copyThread.quitSafely();
                // Restore the game settings no matter what happened before.
                try {
                    cmd("csno_team_menu 1; bot_stop 0; mp_humanteam any; bot_join_team any;"
                            + " mp_respawn_on_death_ct 0; mp_ignore_round_win_conditions 0;"
                            + " mp_warmup_pausetimer 0; firstperson; cl_showfps 0; net_graph 0");
                } catch (Exception e) { /* engine may be gone already */ }
            }

            // Set before the summary and log are written, so start keeps seeing the run as busy.
            sState = UPLOADING;
            writeSummary(bench);
            writeLog(new File(dir, "log.gz"));

            // Mark the run before uploading: if the app is killed in the middle
            // of it, the package is send-able again on the next start.
            File[] all = dir.listFiles();
            // files_total counts every directory entry at this moment: the screenshots that were
            // saved plus summary.json and log.gz.
            prefs(ctx).edit()
                    .putInt("shots_ok", shotsOk).putInt("shots_total", shots.length())
                    .putInt("files_total", all == null ? 0 : all.length)
                    .putString("fps", bench.optString("framerate", ""))
                    .putBoolean("finished", true).commit();

            int uploaded = uploadDir(ctx, run, dir);
            int total = all == null ? 0 : all.length;
            sState = DONE;
            // For example, 14 of 15 files reports the partial count and says the rest will follow
            // on the next start.
            sStep = uploaded >= total
                    ? "Complete; everything was uploaded"
                    : "Complete; uploaded " + uploaded + "/" + total
                    + " (uploading will resume the next time the game starts)";

            CsnoBridge.addNotice(ctx, "selftest", "One-Tap Test Complete",
                    "Screenshots " + shotsOk + "/" + shots.length() + ", "
                            + (uploaded >= total
                            ? "All files were uploaded to the server."
                            : "Uploaded " + uploaded + "/" + total + " files; the rest will upload automatically the next time the game starts.")
                            + "\nThank you! These screenshots and data will help fix graphical corruption"
                            + " and deformed characters or weapons.",
                    false);
            Log.i(TAG, "self test " + run + " done in "
                    + (SystemClock.elapsedRealtime() - t0) / 1000 + " s, uploaded " + uploaded + "/" + total);
        }

        /** Everything runs with input blocked. The state goes back on failure AND completion. */
        void scenes(JSONObject bench) throws Exception {
            // Set before the first command and cleared in finally, so input is released even when
            // a step throws.
            sBlockInput = true;
            try {
                scenesInner(bench);
            } finally {
                sBlockInput = false;
            }
        }

        void scenesInner(JSONObject bench) throws Exception {
            // Thirteen is the number of shot calls below; each call raises sDone whether or not it
            // succeeds, so progress ends at 13/13.
            sTotal = 13;

            // ── s1: map load ──
            step("Loading map");
            // Hides the team menu, sets game type and mode, puts the human on CT with no bots,
            // then loads the map.
            cmd("csno_team_menu 0; game_type 0; game_mode 0; mp_humanteam ct;"
                    + " bot_quota 0; map de_dust2");
            // A timeout is only recorded; the script goes on, and later shots still log the
            // ui_state they saw.
            if (!waitUi(UI_INGAME, 150_000)) problem("map did not load in 150 s (ui state " + CsnoBridge.sUiState + ")");
            // Measured from Run construction, so it also includes command handoff and the time
            // before the map load.
            long mapLoadMs = SystemClock.elapsedRealtime() - t0;
            sleep(4000);

            // ── s2: characters + scenes + player model ──
            step("Placing characters");
            // Enables cheats and freezes round flow so the scripted scene lasts, then adds four
            // bots to the human's team.
            cmd("sv_cheats 1; mp_warmup_pausetimer 1; mp_ignore_round_win_conditions 1;"
                    + " mp_respawn_on_death_ct 1; bot_kick; bot_join_team ct; bot_add_ct; bot_add_ct; bot_add_ct; bot_add_ct");
            sleep(2500);
            cmd("mp_restartgame 1");
            sleep(4500);

            // Freezes the bots so the scenes stay still, and turns on the frame-rate and network
            // overlays for the shots.
            cmd("bot_stop 1; cl_showfps 1; net_graph 1; mat_info; mat_configcurrent; status");
            sleep(2500);
            // Declared here but first used by the benchmark sweep, which starts from 0.
            int yaw = 0;
            int[] yaws = {0, 90, 180, 270};
            // Four shots at yaws 0, 90, 180 and 270; the names come out as 01_scene_000,
            // 02_scene_090 and so on.
            for (int i = 0; i < yaws.length; i++) {
                step("Scene " + (i + 1) + "/4");
                cmd("setang 4 " + yaws[i] + " 0");
                sleep(2200);
                shot(String.format(Locale.US, "%02d_scene_%03d", i + 1, yaws[i]),
                        "CT spawn, yaw " + yaws[i]);
            }
            step("Character models");
            cmd("setang 12 45 0");
            sleep(1500);
            shot("05_scene_down", "CT spawn, looking down at the team");
            // The third-person camera shows the player's own model; the shot after it turns the
            // camera yaw to 20 for the back view.
            cmd("thirdperson; cam_idealdist 90; cam_idealpitch 5; cam_idealyaw 160");
            sleep(2200);
            shot("06_thirdperson", "own player model, third person, front");
            cmd("cam_idealyaw 20");
            sleep(1500);
            shot("07_thirdperson_back", "own player model, third person, back");
            cmd("firstperson");
            sleep(1200);

            // ── s3: weapon view models ──
            step("Weapons");
            cmd("give weapon_ak47");
            sleep(2200);
            shot("08_ak47", "AK-47 view model");
            // The + and - pair presses and releases the action; 300 ms between them makes it a
            // short tap.
            cmd("+lookatweapon"); sleep(300); cmd("-lookatweapon");
            sleep(1600);
            shot("09_ak47_inspect", "AK-47 inspect");
            // The rifle is dropped before the AWP is given.
            cmd("use weapon_ak47; drop");
            sleep(600);
            cmd("give weapon_awp");
            sleep(2200);
            shot("10_awp", "AWP view model");
            cmd("use weapon_knife");
            sleep(1500);
            cmd("+lookatweapon"); sleep(300); cmd("-lookatweapon");
            sleep(1500);
            shot("11_knife_inspect", "knife inspect");

            // ── s4: smoke grenade ──
            step("Smoke grenade");
            // Sets the view angle and gives a smoke grenade; after the throw, 5 s pass so the
            // smoke can spread before the shot.
            cmd("setang 10 0 0; give weapon_smokegrenade");
            sleep(2000);
            cmd("+attack"); sleep(500); cmd("-attack"); // throw
            sleep(5000);
            shot("12_smoke", "smoke grenade (particles, transparency)");

            // ── s5: performance benchmark ──
            step("Performance test");
            // The sweep covers 12 angles, 0 to 330 in steps of 30, with 800 ms each, so about 9.6
            // s plus command handoff.
            cmd("use weapon_awp; bench_start csno_selftest");
            long b0 = SystemClock.elapsedRealtime();
            for (; yaw < 360; yaw += 30) {
                cmd("setang 3 " + yaw + " 0");
                sleep(800);
            }
            cmd("bench_end");
            // Wall time between start and end, including the waits inside cmd.
            long benchMs = SystemClock.elapsedRealtime() - b0;
            sleep(1500);
            bench.put("seconds", benchMs / 1000.0)
                    .put("map_load_s", mapLoadMs / 1000.0);
            readBench(bench);

            // ── s6: main menu ──
            step("Returning to main menu");
            // Unfreezes the bots and hides the overlays before leaving; the last shot waits for
            // the main menu state.
            cmd("bot_stop 0; cl_showfps 0; net_graph 0; disconnect");
            if (!waitUi(UI_MAINMENU, 60_000)) problem("no main menu 60 s after disconnect (ui state " + CsnoBridge.sUiState + ")");
            sleep(5000);
            shot("13_menu", "main menu (character model, Panorama)");
        }

        void readBench(JSONObject bench) {
            try {
                File root = MainActivity.resolveGameRoot(ctx);
                // The first results file written during this run is used; the paths are tried in
                // this order. One left from an earlier run is not this run's result.
                for (String rel : new String[]{
                        "csgo/results/csno_selftest.txt",
                        "results/csno_selftest.txt",
                        "SAVE/results/csno_selftest.txt"}) {
                    File f = new File(root, rel);
                    // lastModified is wall-clock milliseconds, the same base as the time stored by
                    // start.
                    if (!f.isFile() || f.lastModified() < prefs(ctx).getLong("time", 0)) continue;
                    String txt = readText(f, 32768);
                    bench.put("results_file", rel).put("results", txt);
                    // Takes the first quoted number after a quoted framerate key: "framerate"
                    // "57.3" gives 57.3, kept as text.
                    Matcher m = Pattern.compile("\"framerate\"\\s+\"([0-9.]+)\"").matcher(txt);
                    if (m.find()) bench.put("framerate", m.group(1));
                    return;
                }
                // Reached only when none of the three paths has a results file from this run.
                problem("no benchmark results file");
            } catch (Exception e) {
                problem("bench: " + e);
            }
        }

        void step(String s) {
            sStep = s;
            Log.i(TAG, "step: " + s);
        }

        void problem(String s) {
            Log.w(TAG, s);
            problems.put(s);
        }

        /** Hands a command to the engine through the command file; the engine deletes it once taken. */
        void cmd(String command) throws Exception {
            // Waits up to 5 s for the previous command file to be taken, then writes anyway, so
            // commands go one at a time.
            for (long start = SystemClock.elapsedRealtime();
                 cmdFile.exists() && SystemClock.elapsedRealtime() - start < 5000;) {
                Thread.sleep(50);
            }
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(cmdTmp)) {
                out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, the command is only recorded as a problem and not retried.
            if (!cmdTmp.renameTo(cmdFile)) problem("could not hand the engine: " + command);
            Log.i(TAG, "cmd: " + command);
            // Waits up to 5 s for the engine to delete the file. Failing that, it records a
            // problem and goes on, so the next command waits at the first loop.
            for (long start = SystemClock.elapsedRealtime();
                 cmdFile.exists() && SystemClock.elapsedRealtime() - start < 5000;) {
                Thread.sleep(50);
            }
            if (cmdFile.exists()) {
                problem("engine did not take the command in 5 s: " + command);
            }
        }

        /**
         * Polls every 250 ms; returns true as soon as the state matches and false after the
         * timeout.
         */
        boolean waitUi(int state, long timeoutMs) throws InterruptedException {
            for (long start = SystemClock.elapsedRealtime();
                 SystemClock.elapsedRealtime() - start < timeoutMs;) {
                if (CsnoBridge.sUiState == state) return true;
                Thread.sleep(250);
            }
            return false;
        }

        static void sleep(long ms) throws InterruptedException {
            Thread.sleep(ms);
        }

        /** Screenshot of the game layer → downscaled JPEG. All failure is isolated per screenshot. */
        void shot(String name, String what) {
            // Time and vitals are gathered before the capture, so every shot entry carries them
            // even when capturing fails.
            JSONObject meta = new JSONObject();
            try {
                meta.put("name", name + ".jpg").put("what", what)
                        .put("t_ms", SystemClock.elapsedRealtime() - t0)
                        .put("ui_state", CsnoBridge.sUiState);
                vitals(meta);

                SurfaceView sv = MainActivity.gameSurface();
                if (sv == null || sv.getHolder().getSurface() == null
                        || !sv.getHolder().getSurface().isValid()) {
                    meta.put("error", "no game surface");
                } else {
                    // Surface resolution first; the view size only as fallback
                    int w = sv.getHolder().getSurfaceFrame().width();
                    int h = sv.getHolder().getSurfaceFrame().height();
                    if (w <= 0 || h <= 0) {
                        w = sv.getWidth();
                        h = sv.getHeight();
                    }
                    // A full-resolution ARGB bitmap takes 4 bytes per pixel; 2400x1080 needs about
                    // 10 MB.
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // -1 means the callback never ran, which no PixelCopy result code uses.
                    int[] copyResult = {-1};
                    CountDownLatch latch = new CountDownLatch(1);
                    // The callback goes to copyThread's looper, because this thread blocks on the
                    // latch.
                    android.view.PixelCopy.request(sv, bmp, r -> {
                        copyResult[0] = r;
                        latch.countDown();
                    }, new Handler(copyThread.getLooper()));
                    // With no callback within 5 s, or a result other than success, the shot
                    // records the code and writes no file.
                    if (latch.await(5, TimeUnit.SECONDS)
                            && copyResult[0] == android.view.PixelCopy.SUCCESS) {
                        // Wider images are scaled to 1280 px wide with the aspect ratio kept:
                        // 2400x1080 becomes 1280x576.
                        if (w > 1280) {
                            int nh = Math.round(h * 1280f / w);
                            Bitmap small = Bitmap.createScaledBitmap(bmp, 1280, nh, true);
                            try (java.io.FileOutputStream out =
                                         new java.io.FileOutputStream(new File(dir, name + ".jpg"))) {
                                small.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            }
                            meta.put("w", small.getWidth()).put("h", small.getHeight());
                            small.recycle();
                        } else {
                            try (java.io.FileOutputStream out =
                                         new java.io.FileOutputStream(new File(dir, name + ".jpg"))) {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            }
                            meta.put("w", w).put("h", h);
                        }
                        // Counts only images actually written.
                        shotsOk++;
                    } else {
                        meta.put("error", "PixelCopy " + copyResult[0]);
                    }
                    bmp.recycle();
                }
            } catch (Throwable t) {
                // Screenshot failure fails the screenshot, not the run.
                try {
                    meta.put("error", String.valueOf(t));
                } catch (Exception ignored) {
                }
            }
            // Every call adds one entry and raises sDone, success or failure.
            shots.put(meta);
            sDone++;
            Log.i(TAG, "shot " + meta);
        }

        void vitals(JSONObject meta) {
            // Each vital has its own try, so one failing API leaves the others in place.
            try {
                Debug.MemoryInfo mi = new Debug.MemoryInfo();
                Debug.getMemoryInfo(mi);
                meta.put("pss_kb", mi.getTotalPss());
                String gfx = mi.getMemoryStat("summary.graphics");
                // The graphics stat is a decimal string in kilobytes; when it is missing,
                // graphics_kb is simply left out.
                if (gfx != null) meta.put("graphics_kb", Long.parseLong(gfx.trim()));
            } catch (Throwable ignored) {}
            try {
                ActivityManager.MemoryInfo ami = new ActivityManager.MemoryInfo();
                ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(ami);
                // Shifting by 20 turns bytes into MiB.
                meta.put("avail_mem_mb", ami.availMem >> 20)
                        .put("low_memory", ami.lowMemory);
            } catch (Throwable ignored) {}
            try {
                // Registering a null receiver for the sticky battery broadcast only returns its
                // last Intent.
                Intent bat = ctx.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bat != null) {
                    // Temperature comes in tenths of a degree, so 352 becomes 35.2; the level is
                    // the raw extra, or -1 if missing.
                    meta.put("battery_temp_c",
                                    bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0)
                            .put("battery_pct",
                                    bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                            .put("charging",
                                    bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
                }
            } catch (Throwable ignored) {}
            try {
                // This call needs API 29; on older systems the error is caught as a Throwable and
                // the field is left out.
                meta.put("thermal_status", ((PowerManager) ctx.getSystemService(
                        Context.POWER_SERVICE)).getCurrentThermalStatus());
            } catch (Throwable ignored) {}
            try {
                JSONArray freq = new JSONArray();
                // Covers at most 12 CPUs and stops at the first one missing. The file holds kHz,
                // so 1804800 becomes 1804 MHz; an empty read gives -1.
                for (int i = 0; i < 12; i++) {
                    File f = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
                    if (!f.exists()) break;
                    String v = readText(f, 32).trim();
                    freq.put(v.isEmpty() ? -1 : Long.parseLong(v) / 1000);
                }
                meta.put("cpu_mhz", freq);
            } catch (Throwable ignored) {}
        }

        void writeSummary(JSONObject bench) throws Exception {
            JSONObject s = new JSONObject();
            s.put("run", run)
                    .put("app_build", GpuDriver.appVersionCode(ctx))
                    .put("device", CsnoReporter.deviceInfo(ctx))
                    .put("gpu_driver_state", GpuDriver.readState(ctx))
                    .put("duration_ms", SystemClock.elapsedRealtime() - t0)
                    .put("benchmark", bench)
                    .put("shots", shots)
                    .put("problems", problems);
            try {
                // Refresh rate of the default display, to set beside the measured frame rate.
                s.put("display_hz", ((DisplayManager) ctx.getSystemService(
                        Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate());
            } catch (Throwable ignored) {}
            File root = MainActivity.resolveGameRoot(ctx);
            s.put("video_txt", readText(new File(root, "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt"), 16384));
            s.put("dxvk_conf", readText(new File(root, "dxvk.conf"), 8192));
            // The selected DXVK rule, if there is one.
            File dxvkRule = new File(root, "dxvk_rule.conf");
            if (dxvkRule.isFile()) s.put("dxvk_rule", readText(dxvkRule, 8192));
            s.put("gpu_model", GpuDriver.model());
            // toString(1) indents each level by one space.
            try (java.io.FileOutputStream out =
                         new java.io.FileOutputStream(new File(dir, "summary.json"))) {
                out.write(s.toString(1).getBytes(StandardCharsets.UTF_8));
            }
        }

        /** log.txt.1 + tail of log.txt + engine tail → log.gz.
         * If the package gets too big, keep less of the logs and write again. */
        void writeLog(File out) {
            File cur = new File(ctx.getFilesDir(), "reports/cur");
            // Cap on uncompressed log bytes across all files: 6 MiB first, then 3 MiB, then 1.5
            // MiB.
            long limit = 6 * 1024 * 1024;
            for (int attempt = 0; attempt < 3; attempt++) {
                try (GZIPOutputStream gz = new GZIPOutputStream(
                        new java.io.FileOutputStream(out))) {
                    long written = 0;
                    // Files are taken in this order, and each keeps only its tail. With a 6 MiB
                    // limit, a 4 MiB log.txt.1 goes whole, a 5 MiB log.txt keeps its last 2 MiB,
                    // and engine.txt is skipped.
                    for (String name : new String[]{"log.txt.1", "log.txt", "engine.txt"}) {
                        File f = new File(cur, name);
                        if (!f.isFile() || written >= limit) continue;
                        byte[] b = readAll(f);
                        int start = (int) Math.max(0, b.length - (limit - written));
                        gz.write(("\n=== " + name + " ===\n").getBytes(StandardCharsets.UTF_8));
                        gz.write(b, start, b.length - start);
                        written += b.length - start;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "log: " + e);
                }
                // Stops once the gzip is under 1900 KiB; otherwise the file is rewritten with half
                // the limit, and after three tries the last version stays whatever its size.
                if (out.length() < 1900 * 1024) return;
                limit /= 2; // too big: slim down and write again
            }
        }
    }
}
