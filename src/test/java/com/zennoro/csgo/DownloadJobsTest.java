package com.zennoro.csgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.depot.DepotDownloader;
import app.depot.DepotException;
import app.depot.ResourceStore;
import app.depot.StandInFolder;
import app.depot.SteamSession;
import csno.standin.DepotServer;
import csno.standin.StandInDepot;
import csno.standin.SteamStandIn;

/**
 * The depot download's jobs (issue 5) against the Steam stand-in and the local content server
 * (stubs/csno/standin): boot package and download page, the Java download screen, the in-game download
 * page, cancel. The signature check fails on this build, so each begins behind it, with the test's own
 * indexes loaded as LauncherStep 4 loads the shipped ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinuxLinks.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    File folder;
    StandInDepot depot;
    DepotServer server;

    @Before
    public void standInSteam() throws Exception {
        DownloadManager.state = "idle";
        DownloadManager.progress = null;
        DownloadManager.autoRetries = 0;
        AccessCrypto.cleanupDone = false;
        MainActivity.sBootMode = false;
        MainActivity.sBootCounted = false;
        folder = StandInFolder.write(tmp.newFolder("depot"));
        depot = StandInDepot.build(folder, 256, true);
        server = DepotServer.start(depot, 0, "SteamCache", 0);
        System.setProperty(SteamStandIn.SETTING, "127.0.0.1:" + server.port());
        StandInFolder.loadIndexes(folder);
        AppStart.realDiskStats(app);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(SteamStandIn.SETTING);
        ResourceStore.sealStore = null;
    }

    void restartServer(String type) throws Exception {
        int port = server.port();
        server.stop();
        server = DepotServer.start(depot, port, type, 0);
    }

    /**
     * Runs the main looper (one task at a time, jumping to delayed tasks when the app's threads are
     * idle) and the app's threads until {@code done}; records each new text of the views.
     */
    static void watch(BooleanSupplier done, TextView[] views, List<List<String>> seen) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (AppStart.appThreadsRunning()) {
                Thread.sleep(5);
            } else if (!looper.getNextScheduledTaskTime().isZero()) {
                looper.runToNextTask();
            }
            for (int i = 0; i < views.length; i++) {
                String text = views[i].getText().toString();
                List<String> list = seen.get(i);
                if (list.isEmpty() || !list.get(list.size() - 1).equals(text)) list.add(text);
            }
        }
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    void assertGameRootHoldsTheDepot(File root) throws Exception {
        for (String path : new String[]{"steam_appid.txt", "csgo/gameinfo.txt", "csgo/pak01_dir.vpk", "csgo/resource/text.txt"}) {
            assertArrayEquals(path, Files.readAllBytes(new File(folder, path).toPath()), Files.readAllBytes(new File(root, path).toPath()));
        }
        assertArrayEquals(Files.readAllBytes(new File(folder, "csgo/panorama/code.pbin").toPath()),
                Files.readAllBytes(new File(root, "csgo/panorama/code.pbin.depot").toPath()));
        assertArrayEquals(StandInFolder.UNPACKED_TEXT, Files.readAllBytes(new File(root, StandInFolder.UNPACKED).toPath()));
        assertNull(ResourceStore.getAssetStatus(root)); // the install marker
        assertEquals(root.getCanonicalFile(), ResourceStore.verifiedRoot);
    }

    static JSONObject status(android.content.Context ctx) throws Exception {
        return new JSONObject(ReportBridge.handleBridgeCommand("dl_status", ctx));
    }

    /** Polls dl_status as the download page does until {@code until} holds; collects every answer. */
    static JSONObject poll(android.content.Context ctx, Predicate<JSONObject> until, List<JSONObject> seen) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            JSONObject s = status(ctx);
            seen.add(s);
            if (until.test(s)) return s;
            assertTrue("timed out at " + s, System.currentTimeMillis() < end);
            Thread.sleep(40);
        }
    }

    // Job 1: the boot package is copied with its link and stamp, MainActivity starts on it in boot mode,
    // counts the start, and its download page downloads into the game root; after two boot starts of
    // this build that never finished, the launcher opens the Java download screen instead.
    @Test
    public void bootPackageRunsTheDownloadPageUntilItFailsTwice() throws Exception {
        CsnoLauncher launcher = LauncherJobsTest.startLauncher();
        launcher.startBootOrDownload(); // LaunchStepRunnable(false): the game root failed the check
        AppStart.runUntilIdle(20000);
        File boot = new File(app.getFilesDir(), "csno_boot");
        assertTrue(new File(boot, "dxvk.conf").isFile());
        assertTrue(new File(boot, "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt").isFile());
        assertTrue(new File(boot, "csgo/panorama/fonts").isDirectory());
        assertTrue(Files.isSymbolicLink(new File(boot, "csgo/Resource").toPath()));
        assertEquals("resource", Files.readSymbolicLink(new File(boot, "csgo/Resource").toPath()).toString());
        long build = GpuDriverManager.getAppVersionCode(app);
        assertEquals(build + ":" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime,
                text(new File(boot, ".csno_boot_build")));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(boot.getAbsolutePath(), page.getStringExtra(MainActivity.EXTRA_BOOT_DIR));
        assertTrue(launcher.isFinishing());

        MainActivity game = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        assertEquals(boot.getAbsolutePath(), game.getArguments()[0]);
        SharedPreferences prefs = app.getSharedPreferences("csno_boot", 0);
        assertEquals(build, prefs.getLong("fail_build", -1));
        assertEquals(1, prefs.getInt("fails", 0));
        assertEquals("ok", ReportBridge.handleBridgeCommand("boot_ready", game));
        AppStart.runUntilIdle(60000);
        assertEquals("done", DownloadManager.state);
        assertGameRootHoldsTheDepot(launcher.gameRoot);
        assertEquals(0, prefs.getInt("fails", -1));

        // Two boot-page processes of this build that ended before the download finished.
        for (int i = 0; i < 2; i++) {
            MainActivity.sBootCounted = false;
            MainActivity.countBootStart(app);
        }
        CsnoLauncher again = LauncherJobsTest.startLauncher();
        again.startBootOrDownload();
        assertNotEquals(null, again.retryButton); // the Java download screen is bound
        AppStart.runUntilIdle(60000);
        assertEquals("100%", again.percentView.getText().toString());
        assertEquals(0, prefs.getInt("fails", -1));
    }

    // Job 2: the Java download screen shows connecting, the phases, bytes and files; a chunk served
    // broken is fetched again with its retry note; the files are written and verified in the game
    // root with the install marker, and the done dialog ends it.
    @Test
    public void downloadScreenDownloadsVerifiesAndShowsDone() throws Exception {
        // Twice: the note of the first failure is cleared by the other chunks' success.
        server.breakChunk("csgo/resource/text.txt", "corrupt", 2);
        CsnoLauncher launcher = LauncherJobsTest.startLauncher();
        new LauncherRunnable(launcher, null, null, 2).run(); // no boot package: the Java download screen
        assertEquals("正在连接 Steam", launcher.statusView.getText().toString());
        assertEquals("下载 8.9 GB", launcher.downloadedChip.getText().toString());
        List<List<String>> seen = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        watch(() -> "100%".equals(launcher.percentView.getText().toString()),
                new TextView[]{launcher.statusView, launcher.messageView, launcher.sizeView}, seen);

        List<String> phases = new ArrayList<>(seen.get(0));
        phases.retainAll(Arrays.asList("正在连接 Steam", "正在获取资源清单", "正在检查已有文件", "正在下载游戏资源", "正在解包界面资源"));
        assertEquals(Arrays.asList("正在连接 Steam", "正在获取资源清单", "正在检查已有文件", "正在下载游戏资源", "正在解包界面资源"),
                new ArrayList<>(new java.util.LinkedHashSet<>(phases)));
        assertTrue(seen.get(1).toString(), seen.get(1).stream().anyMatch(m -> m.startsWith("重试中（网络波动，会自动恢复）：chunk decrypt failed")));
        assertTrue(seen.get(2).toString(), seen.get(2).stream().anyMatch(s -> s.endsWith("文件 5 / 5")));
        assertEquals(DialogStore.getDialogText(launcher, "download_done", "title"), launcher.statusView.getText().toString());
        assertTrue(AppStart.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(DialogStore.getDialogText(launcher, "download_done", "body")));
        assertGameRootHoldsTheDepot(launcher.gameRoot);
        assertEquals(5, text(new File(app.getFilesDir(), "assetdl/verified.txt")).split("\n").length);
    }

    // Job 2, its errors: too little space pauses with Retry; an unreachable Steam is retried by itself
    // three times with its status, then pauses with Retry, and Retry downloads once Steam answers; a
    // manifest that disagrees with the index (code 5) pauses without Retry after its three retries.
    @Test
    public void downloadScreenRetriesByItselfThenPausesForRetry() throws Exception {
        CsnoLauncher launcher = LauncherJobsTest.startLauncher();
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile(), 1000, 100, 100);
        new LauncherRunnable(launcher, null, null, 2).run();
        assertEquals("下载暂停", launcher.statusView.getText().toString());
        assertTrue(launcher.messageView.getText().toString().startsWith("手机存储空间不足"));
        assertEquals(View.VISIBLE, launcher.retryButton.getVisibility());

        AppStart.realDiskStats(app);
        int port = server.port();
        server.stop();
        List<List<String>> seen = Arrays.asList(new ArrayList<>(), new ArrayList<>());
        launcher.retryButton.performClick();
        TextView[] views = {launcher.statusView, launcher.messageView};
        watch(() -> launcher.retryButton.getVisibility() == View.VISIBLE, views, seen);
        assertTrue(seen.get(0).toString(), seen.get(0).containsAll(Arrays.asList(
                "网络中断，5 秒后自动重试（1/3）", "网络中断，5 秒后自动重试（2/3）", "网络中断，5 秒后自动重试（3/3）")));
        assertEquals("下载暂停", launcher.statusView.getText().toString());
        String unreachable = new DepotException(1, "").getUserMessage();
        assertEquals(unreachable, launcher.messageView.getText().toString());

        server = DepotServer.start(depot, port, "SteamCache", 0);
        launcher.retryButton.performClick();
        watch(() -> "100%".equals(launcher.percentView.getText().toString()), views, seen);
        assertGameRootHoldsTheDepot(launcher.gameRoot);

        String wrong = StandInFolder.depotIndex(folder).replace("\t4\tsteam_appid.txt", "\t5\tsteam_appid.txt");
        ResourceStore.loadIndexes(StandInFolder.stream(wrong), StandInFolder.stream(wrong));
        new LauncherStep(launcher, 3).run(); // the download started again on the same screen
        watch(() -> "下载暂停".equals(launcher.statusView.getText().toString()), views, seen);
        assertEquals(new DepotException(5, "").getUserMessage(), launcher.messageView.getText().toString());
        assertEquals(View.GONE, launcher.retryButton.getVisibility());
    }

    // Job 3: the page polls dl_status; dl_retry with Steam unreachable waits out its retry and starts
    // again, now through a CDN-type server with its token; the status follows the phases to DONE, and
    // dl_restart goes through CsnoRestart.
    @Test
    public void downloadPageFollowsTheDownloadRetriesAfterItsWaitAndRestarts() throws Exception {
        int port = server.port();
        server.stop();
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject idle = status(game);
        assertEquals("idle", idle.getString("state"));
        assertEquals("CONNECTING", idle.getString("phase"));

        assertEquals("ok", ReportBridge.handleBridgeCommand("dl_retry", game));
        List<JSONObject> seen = new ArrayList<>();
        JSONObject wait = poll(game, s -> "retry_wait".equals(s.optString("state")), seen);
        assertTrue(wait.toString(), wait.getLong("retryIn") >= 1 && wait.getLong("retryIn") <= 5);
        assertEquals(1, wait.getInt("autoRetries"));
        assertEquals(new DepotException(1, "").getUserMessage(), wait.getString("msg"));

        server = DepotServer.start(depot, port, "CDN", 0);
        server.delayMs = 300; // the page sees each phase
        JSONObject done = poll(game, s -> "done".equals(s.optString("state")), seen);
        List<String> phases = new ArrayList<>();
        for (JSONObject s : seen) if (!phases.contains(s.optString("phase"))) phases.add(s.optString("phase"));
        assertTrue(phases.toString(), phases.containsAll(Arrays.asList("CONNECTING", "MANIFEST", "DOWNLOADING", "DONE")));
        JSONObject downloading = seen.stream().filter(s -> "DOWNLOADING".equals(s.optString("phase"))).findFirst().get();
        assertEquals(5, downloading.getInt("filesTotal"));
        assertEquals("正在下载游戏资源", downloading.getString("phaseLabel"));
        assertEquals("DONE", done.getString("phase"));
        assertEquals(1.0, done.getDouble("frac"), 0.0);
        assertGameRootHoldsTheDepot(MainActivity.resolveGameRoot(app));

        assertEquals("ok", ReportBridge.handleBridgeCommand("dl_restart", game));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(CsnoRestart.class.getName(), restart.getComponent().getClassName());
        assertEquals(Process.myPid(), restart.getIntExtra("csno_pid", -1));
    }

    // Job 4: cancel on the download screen closes the Steam session and stops the chunk workers; quit
    // from the download page does the same in game.
    @Test
    public void cancelClosesTheSessionAndStopsTheWorkers() throws Exception {
        server.delayMs = 1500; // chunks are on their way when the cancel comes
        CsnoLauncher launcher = LauncherJobsTest.startLauncher();
        new LauncherRunnable(launcher, null, null, 2).run();
        waitForWorkers();
        DepotDownloader downloader = launcher.downloader;
        SteamSession session = downloader.session;
        assertTrue(session.client.isConnected());
        launcher.cancelAndExit(); // its process exit is posted 300 ms on: the clock stays here
        launcher.downloadThread.join(20000);
        assertFalse(launcher.downloadThread.isAlive());
        assertFalse(session.running);
        assertFalse(session.client.isConnected());
        assertFalse(workersAlive());
        assertTrue(launcher.isFinishing());

        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReportBridge.handleBridgeCommand("dl_retry", game);
        waitForWorkers();
        session = DownloadManager.downloader.session;
        ReportBridge.handleBridgeCommand("quit", game);
        DownloadManager.downloadThread.join(20000);
        assertEquals("idle", DownloadManager.state);
        assertFalse(session.client.isConnected());
        assertFalse(workersAlive());
    }

    static boolean workersAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().startsWith("depot-dl-"));
    }

    static void waitForWorkers() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!workersAlive()) {
            assertTrue("no workers", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
