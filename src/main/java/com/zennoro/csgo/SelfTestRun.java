/*
 * Runs a scripted in-game self test, saves screenshots and a summary into a per-run folder, then
 * uploads them. Commands reach the engine through a file handshake in sendCommand, and the scene
 * script paces itself with fixed sleeps and polls of ReportBridge.uiState. Each captureShot copies
 * the game surface into a bitmap with callbacks on copyThread, so runSelfTest starts that thread
 * before the scenes and quits it afterwards. Shot metadata, problems and benchmark values gather
 * in JSON fields, which runSelfTest writes out with compressed logs before uploading the folder.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A run object is single use: the constructor wipes earlier runs, and copyThread can be started
 * only once.
 */
public final class SelfTestRun {

    public final Context context;

    public final String runName;

    /**
     * Resolves to files/selftest/<runName>; every file left in it is counted and uploaded at the
     * end.
     */
    public final File outputDir;

    /**
     * Handshake file in the game root: while it exists a command is pending, and its disappearance
     * is taken to mean the engine has read it.
     */
    public final File commandFile;

    /**
     * Written first and then renamed over commandFile, so the command file only appears once its
     * content is complete.
     */
    public final File commandTempFile;

    /**
     * One metadata object per captureShot call, failed shots included.
     */
    public final JSONArray shots = new JSONArray();

    public final JSONArray problems = new JSONArray();

    /**
     * elapsedRealtime keeps counting through deep sleep, so run durations and each shot's t_ms
     * stay monotonic.
     */
    public final long startTimeMs = SystemClock.elapsedRealtime();

    /**
     * Counts only shots whose JPEG was written; stored next to shots.length() as shots_ok against
     * shots_total.
     */
    public int shotsSaved;

    /**
     * Runs the PixelCopy callbacks, because the thread taking the shot is blocked on a latch while
     * it waits for them.
     */
    public final HandlerThread copyThread = new HandlerThread("csno-selftest-copy");

    public SelfTestRun(String runName, Context context) {
        this.context = context;
        this.runName = runName;
        outputDir = new File(new File(context.getFilesDir(), "selftest"), runName);
        // Clears the whole selftest folder, earlier runs included, before mkdirs recreates this
        // run's folder; in the reverse order the new folder would be deleted too.
        SelfTestHelper.deleteRecursively(new File(context.getFilesDir(), "selftest"));
        outputDir.mkdirs();
        File gameRoot = MainActivity.resolveGameRoot(context);
        commandFile = new File(gameRoot, "zennoro_cmd.txt");
        commandTempFile = new File(gameRoot, ".zennoro_cmd.tmp");
    }

    /**
     * Sets the shared SelfTestHelper.step text, which runSelfTest overwrites with a completion
     * message at the end, and logs it.
     */
    public static void setStep(String step) {
        SelfTestHelper.step = step;
        Log.i("CsnoSelfTest", "step: " + step);
    }

    /** 把一串命令写进命令文件交给引擎。 */
    public final void sendCommand(String cmd) throws IOException, InterruptedException {
        // 先等上一条被引擎拿走，免得互相覆盖
        long waitDeadline = SystemClock.elapsedRealtime() + 5000;
        // Polls every 50 ms for up to 5 s for the previous command to be taken; after the timeout
        // it goes on and writes anyway.
        while (commandFile.exists() && SystemClock.elapsedRealtime() < waitDeadline) {
            Thread.sleep(50);
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(commandTempFile)) {
            out.write((cmd + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // A failed rename is only logged as a problem; the method still waits and returns
        // normally, so the script carries on.
        if (!commandTempFile.renameTo(commandFile)) {
            logProblem("could not hand the engine: " + cmd);
        }
        Log.i("CsnoSelfTest", "cmd: " + cmd);
        // 等引擎把它拿走
        long takeDeadline = SystemClock.elapsedRealtime() + 5000;
        // A second 5 s wait, so one call can block about 10 s at worst; the callers' sleeps start
        // after this, so they time from when the engine took the command.
        while (commandFile.exists() && SystemClock.elapsedRealtime() < takeDeadline) {
            Thread.sleep(50);
        }
        if (commandFile.exists()) {
            logProblem("engine did not take the command in 5 s: " + cmd);
        }
    }

    /**
     * Records a problem that does not stop the run; the text ends up in the summary's problems
     * array.
     */
    public final void logProblem(String problem) {
        Log.w("CsnoSelfTest", problem);
        problems.put(problem);
    }

    /** 跑完整个自检，写出结果并上传。 */
    public final void runSelfTest() throws IOException, InterruptedException, JSONException {
        // Must come before the scenes: captureShot builds its Handler from this thread's looper,
        // which is null until the thread is started.
        copyThread.start();
        JSONObject benchmark = new JSONObject();
        try {
            SelfTestHelper.stopRequested = true; // 测试期间置位，结束后复位
            try {
                // An exception from the scenes passes through both finally blocks and leaves the
                // method, so no summary is written or uploaded for that run.
                runScenes(benchmark);
            } finally {
                SelfTestHelper.stopRequested = false;
            }
        } finally {
            // quitSafely lets copy callbacks already queued run before the looper stops.
            copyThread.quitSafely();
            // 恢复玩家的设置
            try {
                // Puts back the settings the scenes changed. A failure here is swallowed so it
                // cannot replace an exception coming from runScenes.
                sendCommand("csno_team_menu 1; bot_stop 0; mp_humanteam any; bot_join_team any;"
                        + " mp_respawn_on_death_ct 0; mp_ignore_round_win_conditions 0;"
                        + " mp_warmup_pausetimer 0; firstperson; cl_showfps 0; net_graph 0");
            } catch (Exception ignored) {
            }
        }

        SelfTestHelper.state = "uploading";
        JSONObject summary = new JSONObject();
        summary.put("run", runName);
        summary.put("app_build", GpuDriverManager.getAppVersionCode(context));
        summary.put("device", ReportBridge.collectDeviceInfo(context));
        summary.put("gpu_driver_state", GpuDriverManager.readDriverState(context));
        summary.put("a840_white_fix", GpuDriverManager.whiteMethod2Enabled);
        // Counted from construction, so the map wait and every sleep are included.
        summary.put("duration_ms", SystemClock.elapsedRealtime() - startTimeMs);
        summary.put("benchmark", benchmark);
        summary.put("shots", shots);
        summary.put("problems", problems);
        try {
            // Any failure, such as a null Display or service, only leaves display_hz out of the
            // summary.
            android.view.Display display =
                    ((android.hardware.display.DisplayManager) context.getSystemService(
                            Context.DISPLAY_SERVICE)).getDisplay(android.view.Display.DEFAULT_DISPLAY);
            summary.put("display_hz", display.getRefreshRate());
        } catch (Throwable ignored) {
        }
        File gameRoot = MainActivity.resolveGameRoot(context);
        // 16 << 10 caps the read at 16384 bytes; the 8 << 10 reads below stop at 8192.
        summary.put("video_txt", SelfTestHelper.readFileHead(new File(gameRoot,
                "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt"), 16 << 10));
        summary.put("dxvk_conf", SelfTestHelper.readFileHead(new File(gameRoot, "dxvk.conf"), 8 << 10));
        File dxvkRuleFile = new File(gameRoot, "dxvk_rule.conf");
        // The dxvk_rule key is left out entirely when the rule file does not exist.
        if (dxvkRuleFile.isFile()) {
            summary.put("dxvk_rule", SelfTestHelper.readFileHead(dxvkRuleFile, 8 << 10));
        }
        summary.put("gpu_model", GpuDriverManager.detectedGpuModel);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(outputDir, "summary.json"))) {
            // toString(1) indents nested values by one space per level.
            out.write(summary.toString(1).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        // log.gz：三个日志共 <=6 MiB，单个文件放不下时丢开头、留末尾
        File logOut = new File(outputDir, "log.gz");
        File curReports = new File(context.getFilesDir(), "reports/cur");
        // 6 MiB, or 6,291,456 bytes, of uncompressed log text per pass; the section headers are
        // not counted against it.
        long logBudget = 6L * 1024 * 1024;
        // At most three passes, with budgets of 6, 3 and 1.5 MiB. Each pass rewrites log.gz from
        // scratch because the FileOutputStream truncates it, and after the third pass the file is
        // kept whatever its size.
        for (int attempt = 0; attempt < 3; attempt++) {
            long remaining = logBudget; // used up as the logs are written; logBudget stays for the retry
            try (java.util.zip.GZIPOutputStream gz =
                         new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(logOut))) {
                // 旧的先写（读起来按时间顺），预算按写入顺序用完为止
                String[] names = {"log.txt.1", "log.txt", "engine.txt"};
                // The loop ends once the budget is spent, so later files can be dropped entirely.
                // With 6 MiB, a 4 MiB log.txt.1 is written whole, a 3 MiB log.txt keeps only its
                // last 2 MiB, and engine.txt is skipped.
                for (int i = 0; i < names.length && remaining > 0; i++) {
                    File src = new File(curReports, names[i]);
                    if (!src.isFile()) {
                        continue;
                    }
                    byte[] content = SelfTestHelper.readFileBytes(src);
                    // skip is the number of leading bytes beyond the remaining budget, so the
                    // newest end of an oversized file is what gets kept.
                    int skip = (int) Math.max(0, content.length - remaining);
                    gz.write(("\n=== " + names[i] + " ===\n").getBytes(StandardCharsets.UTF_8));
                    gz.write(content, skip, content.length - skip);
                    remaining -= content.length - skip;
                }
            } catch (Exception e) {
                Log.w("CsnoSelfTest", "log: " + e);
            }
            // 压缩后不小于 1900 KiB 就把预算砍半重打
            if (logOut.length() < 1900 * 1024) {
                break;
            }
            logBudget /= 2;
        }

        // Listed before the upload, so the count covers summary.json, log.gz and every saved JPEG;
        // a null listing counts as 0.
        File[] allFiles = outputDir.listFiles();
        // commit writes synchronously, so the finished flag and the counts are stored before the
        // upload begins.
        context.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE).edit()
                .putInt("shots_ok", shotsSaved)
                .putInt("shots_total", shots.length())
                .putInt("files_total", allFiles == null ? 0 : allFiles.length)
                .putString("fps", benchmark.optString("framerate", ""))
                .putBoolean("finished", true)
                .commit();
        int uploaded = SelfTestHelper.uploadPending(context, outputDir, runName);
        int filesTotal = allFiles == null ? 0 : allFiles.length;
        SelfTestHelper.state = "done";
        // The upload count is compared with the files listed above: with 20 listed and 17
        // uploaded, the partial text shows 17/20.
        SelfTestHelper.step = uploaded >= filesTotal ? "完成，已全部上传"
                : "完成，已上传 " + uploaded + "/" + filesTotal + "（下次打开游戏会继续上传）";
        ReportBridge.addNotice(context, "selftest", false);
        Log.i("CsnoSelfTest", "self test " + runName + " done in "
                + (SystemClock.elapsedRealtime() - startTimeMs) / 1000 + " s, uploaded " + uploaded
                + "/" + filesTotal);
    }

    public final void runScenes(JSONObject benchmark) throws IOException, InterruptedException, JSONException {
        // Must equal the number of captureShot calls below (18, numbered 00 through 17), because
        // each call adds one to SelfTestHelper.done.
        SelfTestHelper.total = 18;

        // 0. 载入画面 + 地图实测加载时间
        setStep("载入地图");
        // The team menu is turned off here, and the restore command in runSelfTest sets it back to
        // 1.
        sendCommand("csno_team_menu 0; game_type 0; game_mode 0; mp_humanteam ct; bot_quota 0;"
                + " map de_dust2");
        // A fixed 4 s delay so the loading screen is showing when the first shot is taken.
        Thread.sleep(4000);
        captureShot("00_loading", "loading screen (map picture, Panorama image without alpha)");
        // Polls every 250 ms for up to 150 s for uiState 2; a timeout is logged and the script
        // continues anyway.
        long mapDeadline = SystemClock.elapsedRealtime() + 150_000;
        boolean mapLoaded = false;
        while (SystemClock.elapsedRealtime() < mapDeadline) {
            if (ReportBridge.uiState == 2) { // 2：地图已载入
                mapLoaded = true;
                break;
            }
            Thread.sleep(250);
        }
        if (!mapLoaded) {
            logProblem("map did not load in 150 s (ui state " + ReportBridge.uiState + ")");
        }
        // Counted from run creation rather than from the map command, so it includes the 4 s wait
        // and the loading-screen capture; after a timeout it is 150 s or more.
        long mapLoadMs = SystemClock.elapsedRealtime() - startTimeMs;
        Thread.sleep(4000);

        // 1. 世界渲染：加机器人，四个方向各拍一张
        setStep("摆放人物");
        // The warmup, round-win, respawn and team settings changed here are set back by the
        // restore command in runSelfTest.
        sendCommand("sv_cheats 1; mp_warmup_pausetimer 1; mp_ignore_round_win_conditions 1;"
                + " mp_respawn_on_death_ct 1; bot_kick; bot_join_team ct;"
                + " bot_add_ct; bot_add_ct; bot_add_ct; bot_add_ct");
        Thread.sleep(2500);
        sendCommand("mp_restartgame 1");
        Thread.sleep(4500);
        sendCommand("bot_stop 1; cl_showfps 1; net_graph 1; mat_info; mat_configcurrent; status");
        Thread.sleep(2500);
        // Four captures, one per quarter turn.
        int[] yaws = {0, 90, 180, 270};
        for (int i = 0; i < yaws.length; i++) {
            setStep("场景 " + (i + 1) + "/4");
            sendCommand("setang 4 " + yaws[i] + " 0");
            Thread.sleep(2200);
            // Locale.US keeps the digits ASCII; i = 1 with yaw 90 gives 02_scene_090, so file
            // names sort in capture order after 00_loading.
            captureShot(String.format(java.util.Locale.US, "%02d_scene_%03d", 1 + i, yaws[i]),
                    "CT spawn, yaw " + yaws[i]);
        }
        // 2. 人物模型：第三人称
        setStep("人物模型");
        sendCommand("setang 12 45 0");
        Thread.sleep(1500);
        captureShot("05_scene_down", "CT spawn, looking down at the team");
        sendCommand("thirdperson; cam_idealdist 90; cam_idealpitch 5; cam_idealyaw 160");
        Thread.sleep(2200);
        captureShot("06_thirdperson", "own player model, third person, front");
        sendCommand("cam_idealyaw 20");
        Thread.sleep(1500);
        captureShot("07_thirdperson_back", "own player model, third person, back");
        // Back to first person before the weapon shots, which capture the view model.
        sendCommand("firstperson");
        Thread.sleep(1200);
        // 3. 持械
        setStep("枪械");
        sendCommand("give weapon_ak47");
        Thread.sleep(2200);
        captureShot("08_ak47", "AK-47 view model");
        // The + and - pair presses the inspect action and then releases it, held for 300 ms in
        // between.
        sendCommand("+lookatweapon");
        Thread.sleep(300);
        sendCommand("-lookatweapon");
        Thread.sleep(1600);
        captureShot("09_ak47_inspect", "AK-47 inspect");
        // Drops the AK-47 before the AWP is given.
        sendCommand("use weapon_ak47; drop");
        Thread.sleep(600);
        sendCommand("give weapon_awp");
        Thread.sleep(2200);
        captureShot("10_awp", "AWP view model");
        sendCommand("use weapon_knife");
        Thread.sleep(1500);
        sendCommand("+lookatweapon");
        Thread.sleep(300);
        sendCommand("-lookatweapon");
        Thread.sleep(1500);
        captureShot("11_knife_inspect", "knife inspect");
        // 4. 投掷物：燃烧瓶、手雷、烟雾弹
        setStep("燃烧瓶");
        sendCommand("setang 25 180 0; give weapon_molotov");
        Thread.sleep(600);
        sendCommand("use weapon_molotov");
        Thread.sleep(1500);
        // Attack is held for 500 ms and then released to throw; each grenade is aimed and given
        // first.
        sendCommand("+attack");
        Thread.sleep(500);
        sendCommand("-attack");
        Thread.sleep(2500); // 飞行 + 落地起火
        captureShot("12_molotov", "molotov fire on the ground");
        setStep("手雷爆炸");
        sendCommand("setang 25 270 0; give weapon_hegrenade");
        Thread.sleep(600);
        sendCommand("use weapon_hegrenade");
        Thread.sleep(1500);
        sendCommand("+attack");
        Thread.sleep(500);
        sendCommand("-attack");
        // The blast is captured 1.7 s after release, and the follow-up shot 1.2 s after that.
        Thread.sleep(1700);
        captureShot("13_he_blast", "HE grenade explosion");
        Thread.sleep(1200);
        captureShot("14_he_after", "just after the HE explosion (black blocks were reported here)");
        setStep("烟雾弹");
        sendCommand("setang 10 0 0; give weapon_smokegrenade");
        Thread.sleep(2000);
        sendCommand("+attack");
        Thread.sleep(500);
        sendCommand("-attack");
        Thread.sleep(5000); // 烟完全展开
        captureShot("15_smoke", "smoke grenade (particles, transparency)");

        // 6. 性能：用引擎 bench
        setStep("性能测试");
        // The benchmark is recorded under the name csno_selftest, which is the name the
        // result-file search below looks for.
        sendCommand("use weapon_awp; bench_start csno_selftest");
        long benchStart = SystemClock.elapsedRealtime();
        // Twelve turns of 30 degrees (0 to 330), each held for 800 ms, so at least 9.6 s plus the
        // handshake waits.
        for (int yaw = 0; yaw < 360; yaw += 30) {
            sendCommand("setang 3 " + yaw + " 0");
            Thread.sleep(800);
        }
        sendCommand("bench_end");
        // Wall time from just after bench_start was taken to just after bench_end was taken.
        long benchWait = SystemClock.elapsedRealtime() - benchStart;
        Thread.sleep(1500); // 等引擎把结果文件写完
        // Milliseconds are turned into seconds, so 11200 ms is stored as 11.2.
        benchmark.put("seconds", benchWait / 1000.0).put("map_load_s", mapLoadMs / 1000.0);
        try {
            File gameRoot = MainActivity.resolveGameRoot(context);
            // The first path written during this run wins (one left from an earlier run is not this
            // run's result); order sets priority when more than one is present.
            String[] resultRels = {"csgo/results/csno_selftest.txt",
                    "results/csno_selftest.txt", "SAVE/results/csno_selftest.txt"};
            // The run's start time comes from the same preferences; when the key is absent, the 0
            // default lets any existing file count.
            long runStart = context.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE).getLong("time", 0);
            String resultText = null;
            String resultRel = null;
            for (String relName : resultRels) {
                File bf = new File(gameRoot, relName);
                if (bf.isFile() && bf.lastModified() >= runStart) {
                    resultText = SelfTestHelper.readFileHead(bf, 32 << 10);
                    resultRel = relName;
                    break;
                }
            }
            if (resultText == null) {
                logProblem("no benchmark results file");
            } else {
                benchmark.put("results_file", resultRel).put("results", resultText);
                // Takes the number in quotes after a quoted framerate key: a text holding
                // "framerate" "58.21" stores the string 58.21, which becomes the fps preference
                // later.
                java.util.regex.Matcher fpsMatcher =
                        java.util.regex.Pattern.compile("\"framerate\"\\s+\"([0-9.]+)\"").matcher(resultText);
                if (fpsMatcher.find()) {
                    benchmark.put("framerate", fpsMatcher.group(1));
                }
            }
        } catch (Exception e) {
            // Any failure while reading results becomes a problem instead of ending the run.
            logProblem("bench: " + e);
        }

        // 7. 观战队友：自己死一次
        setStep("观战队友");
        // Respawn is turned off so the death below is not undone, and freeze time and warmup are
        // cleared before the kill.
        sendCommand("mp_respawn_on_death_ct 0; mp_freezetime 0; mp_warmup_end");
        Thread.sleep(4000);
        sendCommand("bot_stop 0; kill");
        Thread.sleep(6000);
        captureShot("16_spectate", "spectating a teammate after death");

        // 8. 回到主菜单
        setStep("回到主菜单");
        // disconnect leaves the map; the HUD counters are switched off here and again by the final
        // restore.
        sendCommand("bot_stop 0; cl_showfps 0; net_graph 0; disconnect");
        // The same polling as the map wait, with 60 s for uiState 3.
        long menuDeadline = SystemClock.elapsedRealtime() + 60_000;
        boolean menuUp = false;
        while (SystemClock.elapsedRealtime() < menuDeadline) {
            if (ReportBridge.uiState == 3) { // 3：主菜单
                menuUp = true;
                break;
            }
            Thread.sleep(250);
        }
        if (!menuUp) {
            logProblem("no main menu 60 s after disconnect (ui state " + ReportBridge.uiState + ")");
        }
        // Waits a further 5 s after the menu state appears before the last shot.
        Thread.sleep(5000);
        captureShot("17_menu", "main menu (character model, Panorama)");
    }

    /**
     * Adds one shot entry whatever happens. meta exists before anything can fail, and every path
     * ends by adding it to shots and counting SelfTestHelper.done, while only a written JPEG
     * raises shotsSaved.
     */
    public final void captureShot(String name, String what) {
        JSONObject meta = new JSONObject();
        try {
            meta.put("name", name + ".jpg");
            meta.put("what", what);
            meta.put("t_ms", SystemClock.elapsedRealtime() - startTimeMs);
            meta.put("ui_state", ReportBridge.uiState);
            addDeviceStats(meta);
            SurfaceView surface = MainActivity.gameSurface();
            // Without a valid surface there is nothing to copy, so the entry carries an error
            // instead of an image.
            if (surface == null || surface.getHolder().getSurface() == null
                    || !surface.getHolder().getSurface().isValid()) {
                meta.put("error", "no game surface");
            } else {
                int width = surface.getHolder().getSurfaceFrame().width();
                int height = surface.getHolder().getSurfaceFrame().height();
                // Falls back to the view's size when the surface frame reports an empty rectangle.
                if (width <= 0 || height <= 0) {
                    width = surface.getWidth();
                    height = surface.getHeight();
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The -1 stays in place if the callback never arrives, so a 5 s timeout is
                // reported as PixelCopy -1.
                int[] copyResult = {-1};
                CountDownLatch copyLatch = new CountDownLatch(1);
                // The callback is delivered on copyThread, because this thread is blocked in await
                // and could not handle it until the timeout.
                PixelCopy.request(surface, bitmap,
                        new PixelCopyResultListener(copyResult, copyLatch),
                        new Handler(copyThread.getLooper()));
                boolean copied = copyLatch.await(5, TimeUnit.SECONDS) && copyResult[0] == PixelCopy.SUCCESS;
                if (!copied) {
                    meta.put("error", "PixelCopy " + copyResult[0]);
                } else {
                    // 缩到 ≤1280 宽再压
                    Bitmap small = width > 1280
                            ? Bitmap.createScaledBitmap(bitmap, 1280, Math.round(height * 1280f / width), true)
                            : bitmap;
                    // small was scaled when the copy was wider than 1280: a 2400x1080 copy becomes
                    // 1280 x round(1080 * 1280 / 2400) = 576. Narrower copies are written
                    // unscaled, at JPEG quality 75.
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(outputDir, name + ".jpg"))) {
                        small.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    }
                    meta.put("w", small.getWidth()).put("h", small.getHeight());
                    // small is a separate bitmap only when scaling happened; this check keeps the
                    // source from being recycled twice.
                    if (small != bitmap) {
                        small.recycle();
                    }
                    shotsSaved++;
                }
                bitmap.recycle();
            }
        } catch (Throwable t) {
            // Catching Throwable also turns an out-of-memory error from a large bitmap into an
            // error entry; a JSONException from put is ignored so the entry is still added.
            try {
                meta.put("error", String.valueOf(t));
            } catch (Exception ignored) {
            }
        }
        shots.put(meta);
        // Incremented for failed shots too, so progress against total still advances.
        SelfTestHelper.done++;
        Log.i("CsnoSelfTest", "shot " + meta);
    }

    /**
     * 每张截图附带的硬件快照：本进程与全系统内存、电池/发热、各核频率。
     */
    public final void addDeviceStats(org.json.JSONObject meta) {
        // Each stat sits in its own try, so a source that is unavailable only leaves its own keys
        // out.
        Context appContext = context;
        try {
            android.os.Debug.MemoryInfo memory = new android.os.Debug.MemoryInfo();
            android.os.Debug.getMemoryInfo(memory);
            meta.put("pss_kb", memory.getTotalPss());
            // The summary.graphics stat is text in kilobytes and is null when it is not reported.
            String graphics = memory.getMemoryStat("summary.graphics");
            if (graphics != null) {
                meta.put("graphics_kb", Long.parseLong(graphics.trim()));
            }
        } catch (Throwable ignored) {
        }
        try {
            android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
            ((android.app.ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryInfo(memInfo);
            // availMem is in bytes, so shifting by 20 gives MiB: 3221225472 >> 20 = 3072.
            meta.put("avail_mem_mb", memInfo.availMem >> 20).put("low_memory", memInfo.lowMemory);
        } catch (Throwable ignored) {
        }
        try {
            // A null receiver returns the current sticky battery broadcast without registering
            // anything.
            android.content.Intent battery = appContext.registerReceiver(null,
                    new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                // temperature comes in tenths of a degree, so 325 becomes 32.5; plugged is 0 when
                // not on external power.
                meta.put("battery_temp_c", battery.getIntExtra("temperature", 0) / 10.0)
                        .put("battery_pct", battery.getIntExtra("level", -1))
                        .put("charging", battery.getIntExtra("plugged", 0) != 0);
            }
        } catch (Throwable ignored) {
        }
        try {
            android.os.PowerManager power = (android.os.PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            meta.put("thermal_status", power.getCurrentThermalStatus()); // API 29+
        } catch (Throwable ignored) {
        }
        try {
            JSONArray freqsKhz = new JSONArray();
            // Reads at most 12 cores and stops at the first one missing. scaling_cur_freq is in
            // kHz, so dividing by 1000 gives MHz (1804800 becomes 1804), and an empty read is
            // stored as -1.
            for (int cpu = 0; cpu < 12; cpu++) {
                File freq = new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq");
                if (!freq.exists()) {
                    break;
                }
                String text = SelfTestHelper.readFileHead(freq, 32).trim();
                freqsKhz.put(text.isEmpty() ? -1L : Long.parseLong(text) / 1000);
            }
            meta.put("cpu_mhz", freqsKhz);
        } catch (Throwable ignored) {
        }
    }
}
