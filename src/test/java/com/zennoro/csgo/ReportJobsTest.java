package com.zennoro.csgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowProcess;

/** Reports, feedback and the upload choice, against the control-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    @Rule public ControlServerRule server = new ControlServerRule();

    private Application app;
    private int version;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        version = (int) GpuDriverManager.getAppVersionCode(app);
        SignedRuntime.feedbackEnabled = true;
    }

    private String bridge(String cmd) {
        return ReportBridge.handleBridgeCommand(cmd, app);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private File reports(String name) {
        return new File(new File(app.getFilesDir(), "reports"), name);
    }

    private void exitRecord(int pid, int reason, int importance) {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setPid(pid).setReason(reason)
                        .setImportance(importance).setDescription("test exit").build());
    }

    @Test
    public void previousRunIsJudgedKeptAndUploadedOnTheNextStart() throws Exception {
        File cur = reports("cur");
        write(new File(cur, "run.json"), new JSONObject().put("pid", 4242).put("start", 1000L)
                .put("version", version).put("run_of_version", 7).toString());
        write(new File(cur, "log.txt"), "I ZennoroStrike: the previous run's log\n");
        // The previous process died of a Java crash: its handler wrote the crash, the system kept the exit.
        Thread[] delegated = new Thread[1];
        new CrashLogHandler(new File(cur, "java_crash.txt"), (t, e) -> delegated[0] = t)
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertSame(Thread.currentThread(), delegated[0]);
        exitRecord(4242, ApplicationExitInfo.REASON_CRASH, 100);
        // A finished self test whose files did not all get up: they are sent at this start too.
        File selftest = new File(app.getFilesDir(), "selftest/20260101-120000");
        write(new File(selftest, "summary.json"), "{\"run\":\"20260101-120000\"}");
        write(new File(selftest, "log.gz"), "gz");
        write(new File(selftest, "notes.txt"), "not a file the server takes");
        app.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE).edit().putString("run", "20260101-120000")
                .putBoolean("finished", true).putInt("files_total", 3).putInt("files_uploaded", 0).commit();

        // A log recorder of an earlier run, still running, is stopped.
        Process recorder = new ProcessBuilder("bash", "-c", "exec -a logcat sh -c 'sleep 60; :' -f " + new File(cur, "log.txt")).start();
        while (!new String(Files.readAllBytes(new File("/proc/" + recorder.pid() + "/cmdline").toPath())).startsWith("logcat")) Thread.sleep(10);

        ReportBridge.INSTANCE.setSessionStarted(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.runUntilIdle(20000);
        assertTrue(ShadowProcess.wasKilled((int) recorder.pid()));
        recorder.destroy();

        List<File> got = server.reports();
        assertEquals(1, got.size());
        JSONObject meta = ControlServerRule.meta(got.get(0));
        assertEquals("crash_java", meta.getString("reason"));
        assertEquals("crash_java", meta.getString("exit_reason"));
        assertEquals(1000L, meta.getLong("run_start"));
        assertEquals(36, meta.getString("install_id").length());
        String body = ControlServerRule.text(new File(got.get(0), "report.txt"));
        assertTrue(body.startsWith("=== CS:NO report ===\n"));
        assertTrue(body.contains("=== java crash ===\nthread \"" + Thread.currentThread().getName() + "\":"));
        assertTrue(body.contains("java.lang.IllegalStateException: boom"));
        assertTrue(body.contains("the previous run's log"));
        // Uploaded, so no longer pending; this run records in cur.
        assertEquals(0, reports("pending").list().length);
        JSONObject run = new JSONObject(ControlServerRule.text(new File(cur, "run.json")));
        assertEquals(android.os.Process.myPid(), run.getInt("pid"));
        String[] sent = new File(server.dir, "selftest/20260101-120000").list();
        java.util.Arrays.sort(sent);
        assertEquals("[log.gz, log.gz.meta.json, summary.json, summary.json.meta.json]", java.util.Arrays.toString(sent));
        assertEquals(2, app.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE).getInt("files_uploaded", 0));
    }

    @Test
    public void previousRunJudging() throws Exception {
        // Each case: a previous run of this version (7th run unless given), its log, its exit record.
        // A background low-memory kill is routine: deleted.
        assertNull(judge(11, 1, ApplicationExitInfo.REASON_LOW_MEMORY, 400, new JSONObject(), "log"));
        // The same kill in the foreground is reported.
        assertEquals("low_memory", judge(12, 2, ApplicationExitInfo.REASON_LOW_MEMORY, 100, new JSONObject(), "log"));
        // ... unless the run had planned its exit.
        assertNull(judge(13, 3, ApplicationExitInfo.REASON_LOW_MEMORY, 100,
                new JSONObject().put("planned", "restart"), "log"));
        // A flagged run without an exit record is reported under its flag.
        assertEquals("black_screen", judge(14, 4, -1, 0, new JSONObject().put("flag", "black_screen"), "log"));
        // The first runs of this version are reported, those of an older version are not.
        assertEquals("first_runs", judge(15, 5, -1, 0, new JSONObject().put("run_of_version", 2), "log"));
        assertNull(judge(16, 6, -1, 0, new JSONObject().put("run_of_version", 2).put("version", version - 1), "log"));
        // A crash with nothing logged is not reported.
        assertNull(judge(17, 7, ApplicationExitInfo.REASON_CRASH, 100, new JSONObject(), ""));
        // At most three reports wait: the oldest goes.
        assertEquals(3, reports("pending").list().length);
        assertEquals("crash_native", judge(18, 8, ApplicationExitInfo.REASON_CRASH_NATIVE, 100, new JSONObject(), "log"));
        String[] left = reports("pending").list();
        assertEquals(3, left.length);
        assertFalse(new File(reports("pending"), "2").exists());
    }

    /** Judges one previous run; returns the reason it was kept for upload, or null if it was deleted. */
    private String judge(int pid, long start, int exitReason, int importance, JSONObject run, String log)
            throws Exception {
        File dir = reports("prev" + pid);
        if (!run.has("run_of_version")) run.put("run_of_version", 7);
        if (!run.has("version")) run.put("version", version);
        run.put("pid", pid).put("start", start);
        write(new File(dir, "run.json"), run.toString());
        write(new File(dir, "log.txt"), log);
        if (exitReason >= 0) exitRecord(pid, exitReason, importance);
        ReportBridge.INSTANCE.recordPreviousRun(app, dir, run);
        File kept = new File(reports("pending"), String.valueOf(start));
        if (!kept.isDirectory()) return null;
        kept.setLastModified(start * 100000L);
        return new JSONObject(ControlServerRule.text(new File(kept, "run.json"))).getString("reason");
    }

    @Test
    public void uploadKeepsReportsOnANetworkErrorAndDropsThemOnA4xx() throws Exception {
        for (long start : new long[]{100, 200}) {
            File dir = new File(reports("pending"), String.valueOf(start));
            write(new File(dir, "run.json"), new JSONObject().put("start", start).put("reason", "crash_java").toString());
            write(new File(dir, "log.txt"), "log " + start);
            dir.setLastModified(start * 1000);
        }
        write(new File(reports("pending"), "300/run.json"), "not json");
        new File(reports("pending"), "300").setLastModified(50_000);
        // No server: the unreadable report is dropped, the rest wait for the next start.
        server.use("http://127.0.0.1:" + closedPort());
        ReportBridge.uploadPending(app);
        assertEquals(2, reports("pending").list().length);
        // A server that turns them down (413): both are dropped.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> { ex.sendResponseHeaders(413, -1); ex.close(); });
        refusing.start();
        try {
            server.use("http://127.0.0.1:" + refusing.getAddress().getPort());
            ReportBridge.uploadPending(app);
        } finally {
            refusing.stop(0);
        }
        assertEquals(0, reports("pending").list().length);
    }

    private static int closedPort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void feedbackIsUploadedAndTheUploadChoiceIsKept() throws Exception {
        assertEquals("ok", bridge("feedback_begin"));
        assertEquals("ok", bridge("feedback_part Black%20screen%20"));
        assertEquals("ok", bridge("feedback_part after+login"));
        assertEquals("ok", bridge("feedback_send"));
        AppStart.runUntilIdle(20000);
        List<File> got = server.reports();
        assertEquals(1, got.size());
        JSONObject meta = ControlServerRule.meta(got.get(0));
        assertEquals("feedback", meta.getString("reason"));
        assertEquals("Black screen after+login", meta.getString("feedback"));

        // The upload notice is shown until the player answers it; its answer enables uploads.
        JSONArray notices = new JSONArray(bridge("notices"));
        assertEquals("upload", notices.getJSONObject(0).getString("id"));
        assertEquals(DialogStore.getDialogText(app, "upload", "title"), notices.getJSONObject(0).getString("title"));
        assertEquals("ok", bridge("notice_ack upload"));
        assertEquals("1", bridge("upload_get"));
        assertEquals("[]", bridge("notices"));
        // Upload off: the next feedback is not sent, its pending report is dropped.
        assertEquals("ok", bridge("upload_set 0"));
        assertEquals("0", bridge("upload_get"));
        assertEquals("ok", bridge("feedback_part still black"));
        assertEquals("ok", bridge("feedback_send"));
        AppStart.runUntilIdle(20000);
        assertEquals(1, server.reports().size());
        assertEquals(0, reports("pending").list().length);
    }

    @Test
    public void noticeStorage() throws Exception {
        ReportBridge.addNotice(app, "selftest", false);
        JSONObject stored = new JSONObject(app.getSharedPreferences("csno_bridge", Context.MODE_PRIVATE)
                .getString("notices", "{}")).getJSONObject("selftest");
        assertEquals(DialogStore.getDialogText(app, "selftest", "body"), stored.getString("text"));
        assertFalse(stored.getBoolean("upload"));
        // The player declined uploads earlier: the upload notice stays listed, with its decline dialog.
        assertEquals("ok", bridge("upload_set 0"));
        JSONArray notices = new JSONArray(bridge("notices"));
        assertEquals(2, notices.length());
        JSONObject upload = notices.getJSONObject(0).getString("id").equals("upload")
                ? notices.getJSONObject(0) : notices.getJSONObject(1);
        assertEquals(DialogStore.getDialogText(app, "upload_decline", "title"),
                upload.getJSONObject("decline").getString("title"));
        // Acknowledging it after that choice does not turn uploads on, so it comes back.
        assertEquals("ok", bridge("notice_ack upload"));
        assertEquals("0", bridge("upload_get"));
        assertEquals("ok", bridge("notice_ack no_such_notice"));
        assertEquals("ok", bridge("notice_ack selftest"));
        notices = new JSONArray(bridge("notices"));
        assertEquals(1, notices.length());
        assertEquals("upload", notices.getJSONObject(0).getString("id"));
    }

    @Test
    public void feedbackLimits() throws Exception {
        bridge("feedback_begin");
        // Switched off by the signed runtime rules.
        SignedRuntime.feedbackEnabled = false;
        assertEquals("error: \u670d\u52a1\u5668\u6682\u65f6\u505c\u7528\u53cd\u9988", bridge("feedback_send"));
        SignedRuntime.feedbackEnabled = true;
        assertEquals("empty", bridge("feedback_send"));
        assertEquals("ok", bridge("feedback_part %20%20"));
        assertEquals("empty", bridge("feedback_send"));
        // The buffer takes chunks while it holds less than 2000 characters.
        bridge("feedback_begin");
        bridge("feedback_part " + repeat('a', 1999));
        bridge("feedback_part bbb");
        bridge("feedback_part ccc");
        assertEquals(2002, ReportBridge.INSTANCE.getFeedbackBuffer().length());
        // The text sent is cut to 1500 characters.
        assertEquals("ok", bridge("feedback_send"));
        AppStart.runUntilIdle(20000);
        String body = ControlServerRule.text(new File(server.reports().get(0), "report.txt"));
        assertTrue(body.contains("\"feedback\":\"" + repeat('a', 1500) + "\""));
        // Five an hour: an entry older than an hour does not count, the sixth is refused.
        long now = System.currentTimeMillis();
        app.getSharedPreferences("csno_report", Context.MODE_PRIVATE).edit()
                .putString("fb_times", (now - 7_200_000L) + "," + now + "," + now + "," + now).commit();
        assertEquals("ok", ReportBridge.submitFeedback("again", app));
        Thread.sleep(5); // each feedback is kept under its millisecond
        assertEquals("ok", ReportBridge.submitFeedback("and again", app));
        assertEquals("too_many", ReportBridge.submitFeedback("once more", app));
        AppStart.runUntilIdle(20000);
        assertEquals(3, server.reports().size());
    }

    private static String repeat(char c, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(c);
        return s.toString();
    }
}
