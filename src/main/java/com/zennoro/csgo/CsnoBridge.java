/*
 * Routes string requests from the game's web UI to native actions and answers each one with a
 * string. Any exception becomes an "error ..." reply instead of escaping. Touch-layout edits build
 * up in one shared draft JSON object: touch_btn, touch_stick and touch_opts modify it,
 * touch_commit writes it out, and touch_set and touch_reset discard it. Feedback text likewise
 * builds up across feedback_begin, feedback_part and feedback_send. Notices are stored as a JSON
 * map in the csno_bridge preferences; addNotice and resetVideoIfLastRunBlack fill it, and
 * acknowledgements drain it. engineCommand passes console commands to the engine through a file in
 * the game root.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Native end of the game UI's bridge: each request is a verb, optionally
 * followed by a space and a URL-encoded argument, and gets a plain string
 * answer.
 */
final class CsnoBridge {
    private static final String TAG = "CsnoBridge";

    /** Whether the game UI reports the console as open. */
    static volatile boolean sConsoleOpen;
    /** UI state last reported by the game page, -1 until the first report. */
    static volatile int sUiState = -1;

    private CsnoBridge() {}

    /** Dispatch one request and return its answer ("error ..." on failure). */
    static String handle(Context ctx, String message) {
        // Any Throwable from parsing, JSON handling or the called helpers lands in the catch
        // below, so a malformed request gets an "error ..." answer instead of propagating to the
        // caller.
        try {
            // Only the first space splits the request, and sp must be above zero, so a message
            // that begins with a space is taken whole as the verb with empty data. For "touch_opts
            // 0.6%201" the verb is touch_opts and the data decodes to "0.6 1".
            int sp = message.indexOf(' ');
            String verb = sp > 0 ? message.substring(0, sp) : message;
            String data = sp > 0 ? decode(message.substring(sp + 1).trim()) : "";
            switch (verb) {
                case "ping": return "ok " + versionName(ctx);
                case "ui_state":
                    // A non-numeric argument throws NumberFormatException and leaves sUiState
                    // unchanged; states 2 and 3 also notify GpuDriver.
                    sUiState = Integer.parseInt(data);
                    if (sUiState == 2 || sUiState == 3) GpuDriver.engineUp(ctx);
                    return "ok";
                case "console_state": sConsoleOpen = "1".equals(data); return "ok";
                case "notices": return notices(ctx).toString();
                case "notice_ack": ackNotice(ctx, data); return "ok";
                case "upload_get": return CsnoReporter.uploadEnabledForUi(ctx) ? "1" : "0";
                case "upload_set": CsnoReporter.setUploadEnabled(ctx, "1".equals(data)); return "ok";
                case "safe_insets": return MainActivity.sCutoutLeft + "," + MainActivity.sCutoutRight + ","
                        + MainActivity.sWindowW + "," + MainActivity.sWindowH;
                case "touch_state": {
                    TouchControls tc = MainActivity.sTouchControls;
                    // Without live touch controls the answer is an empty string, whereas touch_get
                    // below falls back to an empty JSON object.
                    return tc != null ? tc.hudState() : "";
                }
                case "touch_get": {
                    TouchControls tc = MainActivity.sTouchControls;
                    return tc != null ? tc.layoutJson() : "{}";
                }
                case "touch_set":
                    // Parsing here only validates: invalid JSON throws before the draft is cleared
                    // or anything is stored. Valid JSON goes to the live controls, or otherwise
                    // straight into the csno_touch preferences under "layout".
                    new org.json.JSONObject(data);
                    CsnoBridge.sDraft = null; // a draft from before the set must not overwrite it at the next commit
                    if (MainActivity.sTouchControls != null) MainActivity.sTouchControls.setLayout(data);
                    else ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE)
                            .edit().putString("layout", data).apply();
                    return "ok";
                case "touch_btn": {
                    // id x y r a hidden label
                    String[] a = data.split(" ", 7);
                    org.json.JSONObject b = new org.json.JSONObject()
                            .put("x", Double.parseDouble(a[1]))
                            .put("y", Double.parseDouble(a[2]))
                            .put("r", Double.parseDouble(a[3]))
                            .put("a", Double.parseDouble(a[4]))
                            .put("hidden", "1".equals(a[5]))
                            .put("label", a.length > 6 ? a[6] : "");
                    // Edits change only the in-memory draft; nothing is stored until touch_commit.
                    org.json.JSONObject layout = draft(ctx);
                    if (!layout.has("buttons")) layout.put("buttons", new org.json.JSONObject());
                    // Buttons are keyed by id, so sending the same id again replaces the earlier
                    // entry.
                    layout.getJSONObject("buttons").put(a[0], b);
                    return "ok";
                }
                case "touch_stick": {
                    // x y r
                    String[] a = data.split(" ");
                    draft(ctx).put("stick", new org.json.JSONObject()
                            .put("x", Double.parseDouble(a[0]))
                            .put("y", Double.parseDouble(a[1]))
                            .put("r", Double.parseDouble(a[2])));
                    return "ok";
                }
                case "touch_opts":
                    // At least two fields are required, opacity and then the dynamic flag. A third
                    // field, when present, sets hide_all; when it is absent, any earlier hide_all
                    // in the draft stays.
                    draft(ctx).put("opacity", Double.parseDouble(data.split(" ")[0]))
                            .put("dynamic", "1".equals(data.split(" ")[1]));
                    if (data.split(" ").length > 2)
                        draft(ctx).put("hide_all", "1".equals(data.split(" ")[2]));
                    return "ok";
                case "touch_commit": {
                    // The draft is serialized before it is cleared, so the next touch edit reloads
                    // a fresh draft from the csno_touch preferences.
                    String json = draft(ctx).toString();
                    CsnoBridge.sDraft = null;
                    if (MainActivity.sTouchControls != null) MainActivity.sTouchControls.setLayout(json);
                    else ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE)
                            .edit().putString("layout", json).apply();
                    Log.i(TAG, "touch layout saved (" + json.length() + " chars)");
                    return "ok";
                }
                case "touch_reset":
                    CsnoBridge.sDraft = null;
                    // With no live controls, removing the stored key makes the next draft start
                    // from an empty JSON object; with live controls, the reset is passed on as a
                    // null layout.
                    if (MainActivity.sTouchControls != null) MainActivity.sTouchControls.setLayout(null);
                    else ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE)
                            .edit().remove("layout").apply();
                    return "ok";
                case "info": {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("version", versionName(ctx));
                    o.put("gpu", CsnoReporter.glRenderer(ctx));
                    o.put("driver", com.zennoro.csgo.GpuDriver.readState(ctx));
                    return o.toString();
                }
                case "boot_ready": CsnoBoot.ready(ctx); return "ok";
                case "dl_status":
                    // A status poll also marks the boot page as ready.
                    CsnoBoot.ready(ctx);
                    return CsnoDownload.statusJson();
                case "dl_retry": CsnoDownload.retry(); return "ok";
                case "dl_restart":
                    // The user chose to go into the game from the download page.
                    Log.i(TAG, "download page: into the game");
                    CsnoDownload.restart(ctx);
                    return "ok";
                case "selftest_start": return CsnoSelfTest.start(ctx);
                case "selftest_status": return CsnoSelfTest.statusJson(ctx);
                // Feedback arrives in pieces: begin empties the shared buffer, each part appends
                // to it, and send queues the collected text and then empties the buffer again.
                case "feedback_begin": sFeedback.setLength(0); return "ok";
                // The cap is checked before appending, so a whole part is added while the buffer
                // is under 2000 chars. At 1990, a 50-char part takes it to 2040, and every later
                // part is dropped.
                case "feedback_part": if (sFeedback.length() < 2000) sFeedback.append(data); return "ok";
                case "feedback_send": {
                    String r = CsnoReporter.queueFeedback(ctx, sFeedback.toString());
                    sFeedback.setLength(0);
                    return r;
                }
                case "quality_set": return CsnoQuality.apply(ctx, data);
                case "quality_status": return CsnoQuality.statusJson(ctx);
                case "quit":
                    // Mark the exit as planned so it is not reported as a crash.
                    Log.i(TAG, "quit requested by the game UI");
                    CsnoDownload.cancel();
                    CsnoReporter.markPlannedExit(ctx, "quit");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return "ok";
                default: return "unknown verb " + verb;
            }
        } catch (Throwable t) {
            // The reply embeds the Throwable's toString, so it includes the exception class name
            // and message.
            android.util.Log.w(TAG, "'" + message + "': " + t);
            return "error " + t;
        }
    }

    /**
     * Hand one engine console command over through the command file: it is
     * written to a temporary file first and then renamed into place.
     */
    static void engineCommand(android.content.Context ctx, String command) {
        try {
            java.io.File root = MainActivity.resolveGameRoot(ctx);
            // Writing to a temporary name and renaming keeps a reader of zennoro_cmd.txt from seeing
            // a half-written command.
            java.io.File tmp = new java.io.File(root, ".zennoro_cmd_back.tmp");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                // Each call writes exactly one newline-terminated command, and the temporary file
                // is recreated rather than appended to.
                out.write((command + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(new java.io.File(root, "zennoro_cmd.txt")))
                android.util.Log.w(TAG, "engineCommand: rename failed");
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no sign that the command was not
            // delivered.
            android.util.Log.w(TAG, "engineCommand '" + command + "': " + e);
        }
    }

    /**
     * Working copy of the touch layout shared by the touch_* verbs; null means it is reloaded from
     * the stored layout on next use.
     */
    private static org.json.JSONObject sDraft;

    /**
     * Lazily loads the draft from the csno_touch "layout" preference, or starts an empty object
     * when none is stored. A stored value that is not valid JSON throws, and the request then
     * answers with an error.
     */
    private static org.json.JSONObject draft(Context ctx) throws Exception {
        if (sDraft == null) {
            String s = ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE).getString("layout", null);
            sDraft = s != null ? new org.json.JSONObject(s) : new org.json.JSONObject();
        }
        return sDraft;
    }

    /**
     * Holds feedback text between feedback_begin and feedback_send requests.
     */
    private static final StringBuilder sFeedback = new StringBuilder();

    /**
     * Notices are keyed by id inside one JSON object, so adding an existing id replaces that
     * notice. commit writes the preference synchronously, and failures are only logged.
     */
    static void addNotice(Context ctx, String id, String title, String text, boolean upload) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            org.json.JSONObject all = new org.json.JSONObject(p.getString("notices", "{}"));
            all.put(id, new org.json.JSONObject().put("id", id).put("title", title)
                    .put("text", text).put("upload", upload));
            p.edit().putString("notices", all.toString()).commit();
        } catch (Exception e) {
            android.util.Log.w(TAG, "addNotice: " + e);
        }
    }

    private static org.json.JSONArray notices(Context ctx) throws Exception {
        // While uploads are possible for this package and the user has either not answered or has
        // uploads turned off, the upload notice is re-added on every query. Acknowledging it alone
        // therefore does not make it disappear.
        if (CsnoReporter.enabledPackage(ctx)
                && (!CsnoReporter.noticeAnswered(ctx) || !CsnoReporter.uploadEnabledForUi(ctx))) {
            addNotice(ctx, "upload", "Upload Diagnostic Logs",
                    "To help fix black screens, graphical corruption, and crashes, the game sends the "
                    + "following to the CS:NO server after a problem occurs (and during the first few launches of a new version):\n"
                    + "• Phone model, processor, GPU and driver version, Android version, and memory size\n"
                    + "• This game's own runtime logs (not data from other apps)\n"
                    + "Your IMEI, phone number, account, location, contacts, and personal files are not uploaded.\n"
                    + "You must agree before entering the game.", true);
        }
        org.json.JSONObject all = new org.json.JSONObject(
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("notices", "{}"));
        org.json.JSONArray out = new org.json.JSONArray();
        // Each stored notice object becomes one array element.
        for (java.util.Iterator<String> it = all.keys(); it.hasNext(); )
            out.put(all.getJSONObject(it.next()));
        return out;
    }

    /**
     * Removes the notice by id; an unknown id leaves the map unchanged.
     */
    private static void ackNotice(Context ctx, String id) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        org.json.JSONObject all = new org.json.JSONObject(p.getString("notices", "{}"));
        all.remove(id);
        p.edit().putString("notices", all.toString()).commit();
        if ("upload".equals(id) && !CsnoReporter.noticeAnswered(ctx))
            CsnoReporter.setUploadEnabled(ctx, true);   // first acknowledgement turns uploading on
    }

    /**
     * After a run that stayed black, delete every video.txt under SAVE so the
     * video settings start from their defaults, clear the flag and tell the
     * user what happened.
     */
    static void resetVideoIfLastRunBlack(android.content.Context ctx, java.io.File root) {
        // Runs only when the previous run was flagged black. The flag is cleared after the
        // deletion, so the reset and its notice happen once per black run.
        if (!BlackScreenGuard.lastRunBlack(ctx)) return;
        int removed = deleteNamed(new java.io.File(root, "SAVE"), "video.txt");
        BlackScreenGuard.setLastRunBlack(ctx, false);
        android.util.Log.i(TAG, "last run stayed black: removed " + removed
                + " video.txt, default video settings this start");
        // This notice is added with upload false, unlike the upload consent notice.
        addNotice(ctx, "video_reset", "Default Video Settings Restored",
                "The screen stayed black during the last run, so the video settings "
                + "(resolution, quality, and multicore rendering) have been restored to their defaults. "
                + "Your controls and crosshair were not changed.\n"
                + "If the screen is still black, report your phone model in the QQ group.", false);
    }

    /**
     * Recurses through subdirectories and counts only files that were actually deleted; a missing
     * or unreadable directory gives 0.
     */
    private static int deleteNamed(java.io.File dir, String name) {
        java.io.File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int n = 0;
        for (java.io.File f : kids) {
            if (f.isDirectory()) n += deleteNamed(f, name);
            else if (f.getName().equals(name) && f.delete()) n++;
        }
        return n;
    }

    /**
     * Preference file that holds the notice map under the key "notices".
     */
    static final String PREFS = "csno_bridge";

    private static String decode(String s) {
        // Plus signs are escaped first because URLDecoder turns "+" into a space: "a+b" stays
        // "a+b", while "a%20b" becomes "a b". Malformed input returns the raw string.
        try { return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); }
        catch (Exception e) { return s; }
    }

    private static String versionName(Context ctx) {
        // Falls back to "?" when the package info can't be read, so ping and info still answer.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    private static byte[] utf8(String s) { return s.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
}
