/*
 * Records each run's logs under files/reports, decides at the next start from the system exit
 * record whether to keep and upload them, and answers the text commands sent by the game UI.
 * startSession must run first in a process. It judges the previous run through recordPreviousRun,
 * resets cur, writes run.json and sets up the logcat recorder, the engine log path and the crash
 * handler. flagCurrentRun, markPlannedExit and submitFeedback later mark or copy that run, and
 * uploadPending, holding uploadLock, sends each pending directory as one gzip body built by
 * buildReport. handleBridgeCommand routes verbs here and to other managers, keeping a touch-layout
 * draft, a feedback buffer and UI state in shared fields.
 */
package com.zennoro.csgo

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.util.Base64
import android.util.Log
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.libsdl.app.SDLActivity

/**
 * Crash and feedback reporting, plus the command bridge for the game UI.
 *
 * Every run records its log in files/reports/cur (a `logcat --pid` recorder,
 * the engine's own output and Java crashes). On the next start the previous
 * run is judged by the system's exit record: faulty runs, flagged runs and the
 * first runs of a version are moved to files/reports/pending and uploaded in
 * the background; everything else is deleted.
 */
object ReportBridge {
    private const val TAG = "CsnoReporter"
    /**
     * Preferences file that holds upload_enabled, the per-version runs_v counters, install_id and
     * the fb_times list used by submitFeedback.
     */
    private const val PREFS = "csno_report"
    /**
     * Passed to logcat -r in kilobytes: 6 * 1024 * 1024 / 1024 = 6144 KB per file. With -n 1 the
     * recorder keeps log.txt plus one rotated log.txt.1, so a run holds about 12 MiB of logcat at
     * most.
     */
    private const val MAX_LOG_BYTES = 6 * 1024 * 1024L
    /**
     * Ceiling for one gzip report body, 2800 KiB. buildReport keeps shortening the log tail until
     * the compressed body fits or the tail reaches 64 KiB.
     */
    private const val MAX_UPLOAD_BYTES = 2_867_200
    /**
     * 512 KiB cap for trace.bin. saveTrace checks it before each 16 KiB read, so the file can end
     * up to one buffer past it.
     */
    private const val MAX_TRACE_BYTES = 524288

    /** Set once startSession() has run in this process. */
    @Volatile
    var sessionStarted = false

    /** Set by the page's auth_state verb: false once it reports "1". */
    @JvmField
    @Volatile
    var accessRequired = true

    /**
     * Starts this run's report session: judges the previous run, then starts
     * recording this one.
     */
    @JvmStatic
    @Synchronized
    fun startSession(act: Activity) {
        // Only the package com.ledi.csno records reports. The flag makes any later call in the
        // same process return at once, and @Synchronized keeps two concurrent callers from both
        // passing the check.
        if (sessionStarted || act.packageName != "com.ledi.csno") return
        sessionStarted = true
        val ctx = act.applicationContext
        val now = System.currentTimeMillis()
        try {
            // Stop logcat recorders left over from earlier runs.
            killOldLogcat(ctx)
            // Old recorders are stopped before this point because they would otherwise keep
            // appending to files that are about to be moved or deleted.
            val cur = reportDir("cur", ctx)
            // The previous run is judged before cur is wiped. recordPreviousRun moves cur to
            // pending when it keeps the run and then recreates an empty cur, so the delete below
            // discards only runs that are not reported.
            readJson(File(cur, "run.json"))?.let { recordPreviousRun(ctx, cur, it) }
            deleteRecursively(cur)
            cur.mkdirs()
            // A failed version lookup records version 0, which then shares the runs_v0 counter.
            val version = try {
                GpuDriverManager.getAppVersionCode(ctx).toInt()
            } catch (_: Exception) {
                0
            }
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Counts starts per installed version. The first start of version 42 stores runs_v42 =
            // 1 and the next start stores 2. recordPreviousRun treats run_of_version 1 to 3 as
            // first runs.
            val runOfVersion = prefs.getInt("runs_v$version", 0) + 1
            prefs.edit().putInt("runs_v$version", runOfVersion).apply()
            val run = JSONObject()
                .put("pid", Process.myPid())
                .put("start", now)
                .put("version", version)
                .put("run_of_version", runOfVersion)
            // run.json is what recordPreviousRun reads at the next start: pid is looked up in the
            // exit records, and start later names the pending directory.
            writeAtomic(File(cur, "run.json"), run.toString())
            // With uploads off, no log, engine output or crash file is recorded, and
            // recordPreviousRun also refuses to keep the run.
            if (isUploadEnabled(ctx)) {
                // This process's logcat, rotated into one backup file.
                ProcessBuilder("logcat", "--pid=${Process.myPid()}", "-v", "threadtime",
                    "-f", File(cur, "log.txt").absolutePath,
                    "-r", "${MAX_LOG_BYTES / 1024}", "-n", "1")
                    .redirectErrorStream(true)
                    .start()
                // The native engine writes its own output to engine.txt.
                Os.setenv("ZENNORO_ENGINE_LOG", File(cur, "engine.txt").absolutePath, true)
                // Java crashes are written to java_crash.txt.
                val javaCrash = File(cur, "java_crash.txt")
                // The earlier default handler is passed to CrashLogHandler rather than dropped.
                val previous = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(CrashLogHandler(javaCrash, previous))
            }
        } catch (e: Throwable) {
            // Any failure is only logged, so the game still starts without reporting, and the
            // background thread below is started anyway.
            Log.w(TAG, "startSession: $e")
        }
        // Started outside the try so it runs even after a setup failure; minimum priority keeps it
        // behind the game's threads.
        Thread(ControlSyncTask(ctx, 3), "csno-report").apply {
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    /**
     * Defaults to true when the player has never chosen. listNotices and removeNotice tell that
     * case apart by checking whether the key exists.
     */
    fun isUploadEnabled(ctx: Context): Boolean = reportPrefs(ctx).getBoolean("upload_enabled", true)

    /** Uploads every pending report; stops at the first network or server error. */
    @JvmStatic
    fun uploadPending(ctx: Context) {
        // uploadLock serializes calls of this method, so two threads do not send or delete the
        // same pending directory at the same time.
        synchronized(uploadLock) {
            val pending = reportDir("pending", ctx).listFiles(DirectoryFilter())
            // listFiles returns null when the directory cannot be read; both null and an empty
            // array end the call.
            if (pending.isNullOrEmpty()) return
            // With uploads switched off by the player, queued reports are discarded rather than
            // kept for later.
            if (!ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean("upload_enabled", true)
            ) {
                pending.forEach { deleteRecursively(it) }
                return
            }
            // Oldest first.
            Arrays.sort(pending) { a, b -> a.lastModified().compareTo(b.lastModified()) }
            // Timeouts are 15 s to connect, 60 s to write a body of up to MAX_UPLOAD_BYTES and 30
            // s to read the reply.
            val client = OkHttpClient.Builder().apply {
                connectTimeout(15L, TimeUnit.SECONDS)
                writeTimeout(60L, TimeUnit.SECONDS)
                readTimeout(30L, TimeUnit.SECONDS)
            }.build()
            // Device data is gathered once per call, including a throwaway GL context, and then
            // copied into each report's metadata.
            val device = collectDeviceInfo(ctx)
            for (dir in pending) {
                try {
                    val run = readJson(File(dir, "run.json"))
                    if (run == null) {        // unreadable stub → drop
                        deleteRecursively(dir); continue
                    }
                    // Parsing device.toString() makes a fresh copy, so the per-report fields added
                    // here do not carry over into the next report.
                    val meta = JSONObject(device.toString()).also { m ->
                        val prefs = reportPrefs(ctx)
                        // The install id is created on first use and stored, so every later report
                        // from this install carries the same id.
                        val id = prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
                            prefs.edit().putString("install_id", it).apply()
                        }
                        m.put("install_id", id)
                        m.put("reason", run.optString("reason"))
                        m.put("run_of_version", run.optInt("run_of_version"))
                        val started = run.optLong("start")
                        m.put("run_start", started)
                        // The header gets at most 300 characters plus an ellipsis. The fuller
                        // text, clipped to 1500 by submitFeedback, also travels in the body's
                        // run.json dump, which is limited to 4000 characters.
                        if (run.has("feedback")) {
                            val text = run.optString("feedback").let {
                                if (it.length > 300) it.substring(0, 300) + "\u2026" else it
                            }
                            m.put("feedback", text)
                        }
                        run.optJSONObject("exit")?.let { exit ->
                            m.put("exit_reason", exit.optString("reason"))
                            m.put("exit_status", exit.optInt("status"))
                            m.put("exit_description", exit.optString("description"))
                            m.put("exit_pss_kb", exit.optLong("pss_kb"))
                        }
                    }
                    // For large logs buildReport may gzip several times; it also reads trace.bin
                    // and java_crash.txt from dir.
                    val body = buildReport(dir, run)
                    // The metadata travels in a header, so it is Base64 encoded with NO_WRAP to
                    // stay a single header line.
                    val metaB64 = Base64.encodeToString(
                        meta.toString().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP
                    )
                    val request = Request.Builder().run {
                        url(ServerAddress.base() + "/api/v1/report")
                        header("X-CSNO-Meta", metaB64)
                        method("POST", body.toRequestBody("application/gzip".toMediaType(), 0, body.size))
                        build()
                    }
                    client.newCall(request).execute().use { response ->
                        val code = response.code
                        Log.i(TAG, "report ${dir.name} (${run.optString("reason")}, ${body.size} B) -> HTTP $code")
                        // 200 means delivered. Any other 4xx except 429 means the server refuses
                        // this report, so retrying cannot help and the report is deleted. 429 and
                        // every other code stop the loop and leave this directory and the later
                        // ones for the next start.
                        when {
                            code == 200 -> deleteRecursively(dir)
                            code in 400..499 && code != 429 -> deleteRecursively(dir)
                            else -> return    // network/server trouble: keep the rest for next time
                        }
                    }
                } catch (e: IOException) {
                    // A network failure leaves this report and all later ones in pending,
                    // untouched.
                    Log.i(TAG, "report upload failed ($e), will retry on the next start")
                    return
                } catch (e: Throwable) {
                    // Any other failure, such as malformed data, would repeat on every retry, so
                    // only this directory is dropped and the loop moves on.
                    Log.w(TAG, "report ${dir.name} dropped: $e")
                    deleteRecursively(dir)
                }
            }
        }
    }

    /**
     * Lock for uploadPending, held for the whole batch including the network calls.
     */
    val uploadLock = Any()

    // ── previous-run analysis ───────────────────────────────────────────────

    fun recordPreviousRun(ctx: Context, dir: File, run: JSONObject) {
        // startSession calls this with cur and its run.json before cur is cleared. It fetches the
        // exit record for the recorded pid and chooses a report reason. If there is one, it
        // renames dir to pending/<start>, rewrites run.json with the reason and exit, saves the
        // system trace and trims pending to three directories. A missing pid reads as 0, for which
        // getExitInfo returns null.
        val pid = run.optInt("pid")
        val exit = try {
            getExitInfo(ctx, pid)?.let { info ->
                JSONObject()
                    .put("reason", exitReasonName(info.reason))
                    .put("status", info.status)
                    .put("description", "${info.description}")
                    .put("importance", info.importance)
                    .put("pss_kb", info.pss)
                    .put("rss_kb", info.rss)
                    .put("time", info.timestamp)
                    .also { exitJson ->
                        when {
                            info.reason == ApplicationExitInfo.REASON_ANR ->
                                exitJson.put("trace_kind", "anr_traces_text")
                            info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                                exitJson.put("trace_kind", "tombstone_protobuf")
                        }
                    }
            }
        } catch (e: Throwable) {
            // Without an exit record, exitReason is empty and only the flag and first-run rules
            // below can select the run.
            Log.w(TAG, "exit info: $e"); null
        }
        val exitReason = exit?.optString("reason").orEmpty()
        // Published for other code through the lastExitReason field, also when no report is kept.
        lastExitReason = exitReason
        // Killed while less important than perceptible: a routine background kill.
        val killedInactive = exit != null && exit.optInt("importance", 230) > 230
        // Faults are reported; otherwise a flagged run, or one of the first
        // three runs of the installed version.
        val reason: String? = when {
            // The prefix crash matches crash_java and crash_native from exitReasonName. These, anr
            // and initialization_failure are chosen whatever the importance or flags.
            exitReason.startsWith("crash") || exitReason == "anr" ||
                exitReason == "initialization_failure" -> exitReason
            // low_memory and signaled count only while the app was at least perceptible and the
            // run was not marked by markPlannedExit. The quit verb marks the run that way before
            // it kills its own process.
            !killedInactive && !run.has("planned") &&
                (exitReason == "low_memory" || exitReason == "signaled") -> exitReason
            // A flag set by flagCurrentRun becomes the reason. The first flag stays, because
            // flagCurrentRun does not overwrite it.
            run.has("flag") -> run.optString("flag")
            // First runs qualify only if the version has not changed since. A run of version 41
            // judged after updating to 42 yields no report. A missing run_of_version reads as 0,
            // which passes this check.
            run.optInt("run_of_version") <= 3 -> {
                val current = try {
                    GpuDriverManager.getAppVersionCode(ctx).toInt()
                } catch (_: Exception) {
                    0
                }
                if (run.optInt("version") == current) "first_runs" else null
            }
            else -> null
        }
        val logFile = File(dir, "log.txt")
        // A run is dropped when it has no reason, when uploads are off, or when log.txt, log.txt.1
        // and engine.txt are all empty.
        if (reason == null || !isUploadEnabled(ctx) ||
            (logFile.length() == 0L && !File(dir, "log.txt.1").exists() &&
                File(dir, "engine.txt").length() == 0L)
        ) {
            Log.i(TAG, "previous run (pid $pid, exit $exitReason): no report")
            return
        }
        run.put("reason", reason)
        exit?.let { run.put("exit", it) }
        // Pending directories are named by the run's start time in milliseconds, for example
        // pending/123456. Feedback directories use an fb_ prefix instead.
        val pending = File(reportDir("pending", ctx), run.optLong("start").toString())
        // pending and cur sit under the same reports directory, so the rename moves the whole
        // directory in place. If the rename fails, the logs stay in cur and startSession deletes
        // them.
        if (!dir.renameTo(pending)) {
            Log.w(TAG, "could not keep the previous run's log")
            return
        }
        // run.json is rewritten in its new place, now carrying reason and exit for uploadPending
        // and buildReport.
        writeAtomic(File(pending, "run.json"), run.toString())
        // Save the system's crash record, bounded.
        if (exit?.has("trace_kind") == true) {
            // saveTrace queries the exit record again by pid to open its trace stream.
            saveTrace(ctx, pid, pending)
        }
        Log.i(TAG, "previous run (pid $pid) kept for upload: $reason")
        // Keep at most three pending reports, dropping the oldest.
        val all = reportDir("pending", ctx).listFiles(DirectoryFilter())
        // Sorted oldest first by lastModified, everything beyond three is removed: with five
        // directories the two oldest go. Feedback directories count toward the same limit.
        if (all != null && all.size > 3) {
            Arrays.sort(all) { a, b -> a.lastModified().compareTo(b.lastModified()) }
            all.take(all.size - 3).forEach { deleteRecursively(it) }
        }
        // Recreates the cur directory that the rename moved away.
        dir.mkdirs()
    }

    private fun saveTrace(ctx: Context, pid: Int, dir: File) {
        // Copies the exit record's trace stream into trace.bin. A missing record or stream returns
        // before any file is created. Errors are only logged, and any partial file is left for
        // buildReport.
        try {
            val out = File(dir, "trace.bin")
            (getExitInfo(ctx, pid)?.traceInputStream ?: return).use { input ->
                FileOutputStream(out).use { f ->
                    val buf = ByteArray(16384)
                    var total = 0
                    while (total < MAX_TRACE_BYTES) {
                        val n = input.read(buf)
                        // read returns -1 at the end of the stream; a zero count also stops the
                        // copy.
                        if (n <= 0) break
                        f.write(buf, 0, n)
                        total += n
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "trace: $e")
        }
    }

    /** The system's exit record for [pid], if there is one. */
    fun getExitInfo(ctx: Context, pid: Int): ApplicationExitInfo? {
        // getHistoricalProcessExitReasons exists from Android 11. With a pid and a maximum of 1 it
        // returns the newest record for that pid, if the system still keeps one. A pid of 0 would
        // mean every process, so it is excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && pid > 0) {
            val list = (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getHistoricalProcessExitReasons(null, pid, 1)
            if (list.isNotEmpty()) return list[0]
        }
        return null
    }

    /** Stops logcat recorders left over from previous runs (by their report dir in the cmdline). */
    fun killOldLogcat(ctx: Context) {
        // Every recorder started by startSession writes under this path, so its cmdline contains
        // it.
        val marker = File(ctx.filesDir, "reports").absolutePath
        File("/proc").listFiles()?.forEach { entry ->
            if (!entry.name.matches(Regex("\\d+"))) return@forEach
            // cmdline holds NUL-separated arguments. With spaces in their place it reads like
            // "logcat --pid=123 -v threadtime -f <filesDir>/reports/cur/log.txt -r 6144 -n 1",
            // which passes both tests below.
            val cmd = readFileBytes(File(entry, "cmdline"))
                .toString(StandardCharsets.UTF_8).replace('\u0000', ' ')
            if (cmd.startsWith("logcat ") && cmd.contains(marker)) {
                // startSession calls this before starting its own recorder, so the new recorder is
                // never among those killed.
                Process.killProcess(entry.name.toInt())
                Log.i(TAG, "stopped an old log recorder, pid ${entry.name}")
            }
        }
    }

    // ── run flags ───────────────────────────────────────────────────────────

    /** Marks the current run so that its log is uploaded on the next start. */
    @JvmStatic
    fun flagCurrentRun(act: MainActivity, kind: String) {
        // Same package gate as startSession.
        if (act.packageName != "com.ledi.csno") return
        try {
            val run = File(reportDir("cur", act), "run.json")
            // readJson returns null when run.json is missing or unreadable, and then nothing is
            // written.
            readJson(run)?.let {
                if (!it.has("flag")) it.put("flag", kind)
                writeAtomic(run, it.toString())
                Log.i(TAG, "this run is flagged for upload: $kind")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "flagCurrentRun: $t")
        }
    }

    // ── bridge verbs ────────────────────────────────────────────────────────

    @JvmStatic
    fun handleBridgeCommand(cmd: String, ctx: Context): String {
        // Splits at the first space. "language_set en%2DUS" gives verb language_set and the
        // decoded arg en-US. A command with no space, or one starting with a space, is all verb
        // with an empty arg.
        val i = cmd.indexOf(' ')
        val verb = if (i > 0) cmd.substring(0, i) else cmd
        val arg = if (i > 0) decodeArg(cmd.substring(i + 1).trim()) else ""
        // Exceptions from any verb, such as bad numbers or missing fields, become an "error
        // <exception>" reply instead of reaching the caller.
        return try {
            when (verb) {
                "ping" -> "ok ${try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (_: Exception) { "?" }}"
                "ui_language", "language_get" -> BridgeInfo.getLanguage(ctx)
                "language_set" -> BridgeInfo.setLanguage(arg, ctx).let { v ->
                    if (v.isEmpty()) "invalid" else { MainActivity.sTouchControls?.postInvalidate(); v }
                }
                "event_open_https" -> if (!DialogStore.isSafeUrl(arg)) {
                    "blocked link"
                } else {
                    try {
                        // CATEGORY_BROWSABLE limits the target to activities that accept links
                        // from a browser. NEW_TASK is needed because ctx need not be an activity.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(intent)
                        "ok"
                    } catch (_: ActivityNotFoundException) {
                        "unavailable"
                    }
                }
                "access_state" -> AccessCrypto.getStatus()
                "access_hide_keyboard" -> {
                    SDLActivity.dismissTextInput()
                    "ok"
                }
                "touch_probe" -> MainActivity.sTouchControls?.debugInfo() ?: "no touch view"
                "startup_metrics" -> SignatureGuard.getTimingSummary()
                "access_proof" -> {
                    // Needs exactly four space-separated fields, with the third parsed as a
                    // number; any other count replies with an empty string.
                    val g = arg.split(" ").dropLastWhile { it.isEmpty() }
                    if (g.size != 4) "" else AccessCrypto.buildLeaseParams(g[2].toLong(), ctx, g[0], g[1], g[3])
                }
                "access_next" -> {
                    val g = arg.split(" ").dropLastWhile { it.isEmpty() }
                    // With three fields the lease is stored; any other count is ignored, yet the
                    // reply is still ok.
                    if (g.size == 3) AccessCrypto.storeLease(g[0], g[1].toLong(), g[2])
                    "ok"
                }
                "access_ack_proof" -> {
                    val s = arg.split(" ").dropLastWhile { it.isEmpty() }
                    // Needs exactly five fields, with the third parsed as a number; any other
                    // count replies with an empty string.
                    if (s.size != 5) "" else AccessCrypto.buildInstallParams(ctx, s[0], s[1], s[2].toLong(), s[3], s[4])
                }
                "install_id" -> BridgeInfo.getInstallIdentity(ctx)
                "ime_keyboard_explicit", "access_keyboard" -> {
                    SDLActivity.showTextInputExplicit(0, 0, 1, 1)
                    "ok"
                }
                "workshop_list" -> MapImportManager.listMaps(ctx)
                "render_restart" -> { MainActivity.zennoroRestartRenderDevice(); "ok" }
                "map_import" -> MapImportManager.openPicker()
                "maps_status" -> MapImportManager.getStateJson(ctx)
                "map_delete_prepare" -> MapImportManager.prepareMap(arg, ctx)
                "map_delete_cancel" -> { MapImportManager.releaseToken(arg); "\u5df2\u53d6\u6d88\u5220\u9664" }
                "map_delete" -> MapImportManager.startDelete(arg, ctx)
                "map_resolve" -> MapImportManager.launchMap(arg, ctx)
                "ui_state" -> {
                    // uiState is shared with MapImportManager. A non-numeric argument makes toInt
                    // throw, and the reply becomes an error.
                    uiState = arg.toInt()
                    MapImportManager.setUiState(uiState)
                    // The navigation rectangles are kept only while the UI reports state 3 or 4;
                    // any other state clears them.
                    if (uiState != 3 && uiState != 4) navThrottle.clear()
                    if (uiState == 2 || uiState == 3) GpuDriverManager.confirmTurnipStart(ctx)
                    "ok"
                }
                "buy_state" -> { MainActivity.sTouchControls?.setBuyMenuOpen("1" == arg); "ok" }
                "settings_nav_rect" -> {
                    // uptimeMillis gives setViewport a clock that does not jump with wall-time
                    // changes; a false result replies invalid.
                    if (navThrottle.setViewport(SystemClock.uptimeMillis(), arg)) "ok" else "invalid"
                }
                "startup_ready" -> { MainActivity.startupFinished(); "ok" }
                "console_state" -> { consoleOpen = "1" == arg; if (!consoleOpen) MainActivity.cancelTextKeyboardGesture(); "ok" }
                "notices" -> listNotices(ctx).toString()
                "notice_ack" -> { removeNotice(arg, ctx); "ok" }
                "access_submit" -> {
                    val a = arg.split(" ", limit = 4)
                    // limit = 4 keeps spaces inside the last field; the second field must parse as
                    // a number.
                    if (a.size != 4) "invalid" else AccessCrypto.startActivation(a[1].toLong(), ctx, a[3], a[0], a[2])
                }
                "join_tg" -> openAllowedHttpsUrl(DialogStore.getDialogText(ctx, "channels", "telegram"), ctx)
                "join_qq" -> try {
                    val group = DialogStore.getDialogText(ctx, "channels", "qq_group")
                    // The configured group must be 5 to 12 digits before it is put into the URI;
                    // any other text replies invalid channel.
                    if (!group.matches(Regex("[0-9]{5,12}"))) "invalid channel" else {
                        val uri = "mqqapi://card/show_pslcard?src_type=internal" +
                            "&version=1&uin=$group&card_type=group&source=qrcode"
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        // Limiting the intent to one package makes a missing app raise
                        // ActivityNotFoundException, which shows the toast below.
                        i.`package` = "com.tencent.mobileqq"
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(i)
                        "ok"
                    }
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(ctx, DialogStore.getDialogText(ctx, "channels", "qq_missing"), Toast.LENGTH_LONG).show()
                    "QQ not installed"
                } catch (t: Throwable) {
                    Log.w("CsnoBridge", "join_qq failed", t)
                    "unable to open QQ"
                }
                "open_link" -> openAllowedHttpsUrl(arg, ctx)
                "boot_state" -> "native"
                "auth_state" -> {
                    // Only the exact text 1 clears accessRequired; any other argument sets it back
                    // to true.
                    accessRequired = "1" != arg
                    "ok"
                }
                "refresh_runtime" -> {
                    SignedRuntime.startRuntime(ctx)
                    "ok"
                }
                "boot_ready" -> {
                    // Logged once per process: cleanupDone turns true at the first boot_ready or
                    // dl_status, whichever comes first.
                    if (!AccessCrypto.cleanupDone) {
                        AccessCrypto.cleanupDone = true
                        Log.i("CsnoBoot", "download page is up")
                    }
                    "ok"
                }
                "runtime_status" -> SignedRuntime.getStatusJson()
                "dl_status" -> {
                    if (!AccessCrypto.cleanupDone) {
                        AccessCrypto.cleanupDone = true
                        Log.i("CsnoBoot", "download page is up")
                    }
                    DownloadManager.getStatusJson()
                }
                "dl_retry" -> { DownloadManager.retry(); "ok" }
                "dl_restart" -> {   // download page: enter the game
                    Log.i("CsnoBridge", "download page: into the game")
                    DownloadManager.restartGame()
                    "ok"
                }
                "selftest_start" -> if (!SignedRuntime.isSelfTestEnabled()) {
                    "{\"ok\":false,\"error\":\"\u670d\u52a1\u5668\u6682\u65f6\u505c\u7528\u4e00\u952e\u6d4b\u8bd5\"}"
                } else SelfTestHelper.startSelfTest(ctx)
                "selftest_status" -> SelfTestHelper.statusJson(ctx)
                "feedback_begin" -> {
                    // Starts a new feedback message and discards chunks from an earlier, unsent
                    // one.
                    feedbackBuffer.setLength(0)
                    "ok"
                }
                "feedback_part" -> { // feedback text chunk → buffer
                    // Chunks are appended while the buffer holds under 2000 characters (1500 +
                    // 500), so the last chunk can carry it past that. submitFeedback trims and
                    // clips the text to 1500 anyway.
                    if (feedbackBuffer.length < FEEDBACK_TEXT_MAX + 500) feedbackBuffer.append(arg)
                    "ok"
                }
                "feedback_send" -> if (!SignedRuntime.isFeedbackEnabled()) {
                    "error: \u670d\u52a1\u5668\u6682\u65f6\u505c\u7528\u53cd\u9988"
                } else {
                    // The buffer is cleared after every send attempt, whatever the result, so a
                    // retry needs the chunks sent again.
                    val r = submitFeedback(feedbackBuffer.toString(), ctx)
                    feedbackBuffer.setLength(0)
                    r
                }
                "quality_set" -> QualityPresets.applyPreset(arg, ctx)
                "quality_status" -> QualityPresets.buildPresetsJson(ctx)
                "quit" -> {                // clean exit, marked as planned
                    // The order matters: the download is cancelled and run.json is marked planned
                    // before the process kills itself. This way the next start does not report the
                    // resulting exit as a fault.
                    Log.i("CsnoBridge", "quit requested by the game UI")
                    DownloadManager.cancelDownload()
                    markPlannedExit("quit", ctx)
                    Process.killProcess(Process.myPid())
                    "ok"
                }
                "upload_get" -> if (isUploadEnabled(ctx)) "1" else "0"
                "upload_set" -> { setUploadEnabled(ctx, "1" == arg); "ok" }
                "safe_insets" -> { // cutout left, cutout right, window width, window height
                    "${MainActivity.sCutoutLeft},${MainActivity.sCutoutRight}," +
                        "${MainActivity.sWindowW},${MainActivity.sWindowH}"
                }
                "touch_get" -> MainActivity.sTouchControls?.layoutJson() ?: "{}"
                "touch_state" -> MainActivity.sTouchControls?.stateString() ?: ""
                "touch_set" -> { // validate, then hand to the live view or save
                    // Invalid JSON throws here and replies with an error before any state is
                    // touched.
                    val layout = JSONObject(arg)
                    // touch_get publishes the buttons as an array of {id,…}; the saved layout keys them by id
                    layout.optJSONArray("buttons")?.let { a -> layout.put("buttons", JSONObject().apply {
                        // For example, buttons [{"id":"fire","x":0.9}] becomes
                        // {"fire":{"id":"fire","x":0.9}}, the shape that touch_btn edits.
                        for (k in 0 until a.length()) a.optJSONObject(k)?.let { put(it.optString("id"), it) } }) }
                    touchLayout = null    // a draft from before the set must not overwrite it at the next commit
                    // The elvis branch runs only when there is no live touch view; then the layout
                    // goes straight to preferences.
                    MainActivity.sTouchControls?.setLayout(layout.toString())
                        ?: ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE)
                            .edit().putString("layout", layout.toString()).apply()
                    "ok"
                }
                "touch_btn" -> { // key x y r a hidden label
                    // limit = 7 keeps spaces in the label, and fewer than six fields throws and
                    // replies with an error. "jump 0.8 0.6 0.07 1 0 Jump up" stores buttons.jump
                    // with x 0.8, y 0.6, r 0.07, a 1, hidden false and label "Jump up".
                    val p = arg.split(" ", limit = 7)
                    val btn = JSONObject()
                        .put("x", p[1].toDouble()).put("y", p[2].toDouble())
                        .put("r", p[3].toDouble()).put("a", p[4].toDouble())
                        .put("hidden", "1" == p[5])
                        .put("label", if (p.size > 6) p[6] else "")
                    // Edits go only to the draft in touchLayout; touch_commit applies or saves
                    // them.
                    getTouchLayout(ctx).let { layout ->
                        if (!layout.has("buttons")) layout.put("buttons", JSONObject())
                        layout.getJSONObject("buttons").put(p[0], btn)
                    }
                    "ok"
                }
                "touch_stick" -> { // x y r
                    // Needs at least three numeric fields; fewer throws and replies with an error.
                    val p = arg.split(" ").dropLastWhile { it.isEmpty() }
                    getTouchLayout(ctx).put("stick", JSONObject()
                        .put("x", p[0].toDouble()).put("y", p[1].toDouble()).put("r", p[2].toDouble()))
                    "ok"
                }
                "touch_opts" -> { // opacity dynamic hide_all btn_look stick_walk stick_walk_radius hide_on_buy
                    val p = arg.split(" ").dropLastWhile { it.isEmpty() }
                    // opacity and dynamic are required. Each later field is applied only when
                    // present, so a shorter command leaves the draft's other values as they were.
                    getTouchLayout(ctx).put("opacity", p[0].toDouble()).put("dynamic", "1" == p[1])
                    if (p.size > 2) getTouchLayout(ctx).put("hide_all", "1" == p[2])
                    if (p.size > 3) getTouchLayout(ctx).put("btn_look", "1" == p[3])
                    if (p.size > 4) getTouchLayout(ctx).put("stick_walk", "1" == p[4])
                    if (p.size > 5) getTouchLayout(ctx).put("stick_walk_radius",
                        StickWalkConfig.clampScale(p[5].toFloat()))
                    if (p.size > 6) getTouchLayout(ctx).put("hide_on_buy", "1" == p[6])
                    "ok"
                }
                "touch_commit" -> {
                    // Serialized before the draft is cleared; the next edit reloads this layout
                    // from the view's saved state or from preferences.
                    val serialized = getTouchLayout(ctx).toString()
                    touchLayout = null
                    MainActivity.sTouchControls?.setLayout(serialized)
                        ?: ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE)
                            .edit().putString("layout", serialized).apply()
                    Log.i("CsnoBridge", "touch layout saved (${serialized.length} chars)")
                    "ok"
                }
                "look_get" -> TouchLookSettings.lookToJson(ctx)
                "look_set" -> {
                    // The argument is handed over unparsed; TouchLookSettings interprets it.
                    TouchLookSettings.applyLookCommand(arg, ctx)
                    "ok"
                }
                "touch_reset" -> {
                    // The draft is dropped together with the layout, so a later touch_commit
                    // cannot bring back old edits.
                    touchLayout = null
                    MainActivity.sTouchControls?.setLayout(null)
                        ?: ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE)
                            .edit().remove("layout").apply()
                    "ok"
                }
                "info" -> JSONObject().apply {
                    put("version", try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (_: Exception) { "?" })
                    put("gpu", getGpuRenderer(ctx))
                    // The driver state is reported as returned by GpuDriverManager.
                    put("driver", GpuDriverManager.readDriverState(ctx))
                }.toString()
                else -> "unknown verb $verb"
            }
        } catch (t: Throwable) {
            Log.w("CsnoBridge", "'$cmd': $t")
            "error $t"
        }
    }

    /** URL-decodes a bridge argument, keeping literal '+' signs; the raw text on failure. */
    fun decodeArg(s: String): String = try {
        // '+' is turned into %2B first, so "a+b%20c" decodes to "a+b c" instead of "a b c". A
        // malformed escape such as "%zz" throws, and the raw text is returned.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) {
        s
    }

    private fun openAllowedHttpsUrl(rawUrl: String, ctx: Context): String {
        return try {
            val fixedTelegram = DialogStore.getDialogText(ctx, "channels", "telegram")
            val url = if (rawUrl == "https://t.me/examplechannel") fixedTelegram else rawUrl
            if (url != fixedTelegram || !url.matches(Regex("https://t\\.me/[A-Za-z0-9_]{5,64}"))) {
                "blocked link"
            } else {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                "ok"
            }
        } catch (t: Throwable) {
            Log.w("CsnoBridge", "open_link: $t")
            "unavailable"
        }
    }

    fun setUploadEnabled(ctx: Context, enabled: Boolean) {
        // apply saves in the background. isUploadEnabled sees the new value at once, and the
        // recorder changes only at the next start.
        reportPrefs(ctx).edit().putBoolean("upload_enabled", enabled).apply()
        Log.i(TAG, "log upload ${if (enabled) "enabled" else "disabled"} by the player")
    }

    /** Hands a console command to the engine through zennoro_cmd.txt in the game root. */
    @JvmStatic
    fun sendEngineCommand(cmd: String, ctx: Context) {
        try {
            // Written to a temporary file and then renamed, so whoever reads zennoro_cmd.txt gets
            // the whole command line, not a partly written one. A failed rename leaves the
            // temporary file in place.
            val root = MainActivity.resolveGameRoot(ctx)
            val tmp = File(root, ".zennoro_cmd_back.tmp")
            FileOutputStream(tmp).use { it.write("$cmd\n".toByteArray(StandardCharsets.UTF_8)) }
            if (!tmp.renameTo(File(root, "zennoro_cmd.txt"))) {
                Log.w("CsnoBridge", "engineCommand: rename failed")
            }
        } catch (e: Exception) {
            Log.w("CsnoBridge", "engineCommand '$cmd': $e")
        }
    }

    // ── internals ───────────────────────────────────────────────────────────

    /**
     * Queues a feedback report together with copies of the current run's logs,
     * at most five per hour, and starts its upload.
     */
    @JvmStatic
    fun submitFeedback(message: String?, ctx: Context): String {
        // Null or whitespace-only text replies empty without touching the rate limit.
        val text = message?.trim() ?: ""
        if (text.isEmpty()) return "empty"
        val clipped = if (text.length > FEEDBACK_TEXT_MAX) text.substring(0, FEEDBACK_TEXT_MAX) else text
        val prefs = reportPrefs(ctx)
        val now = System.currentTimeMillis()
        // fb_times is a comma-separated list of millisecond times. An empty string or a trailing
        // comma yields blank parts, which fail toLong and are skipped. Times an hour old or older
        // are dropped.
        val times = prefs.getString("fb_times", "")!!
            .split(",").mapNotNull {
                try {
                    it.trim().toLong()
                } catch (_: NumberFormatException) {
                    null
                }
            }.filter { now - it < 3600000L }
        if (times.size >= 5) return "too_many"
        // The time is recorded before the report is built, so a later failure still counts toward
        // the five per hour. "1000,2000" with both recent becomes "1000,2000,<now>".
        prefs.edit().putString("fb_times", times.joinToString("") { "$it," } + now).apply()
        return try {
            val dir = File(reportDir("pending", ctx), "fb_$now")
            // mkdirs returns false when the directory already exists, so isDirectory lets an
            // existing one pass.
            if (!dir.mkdirs() && !dir.isDirectory) return "error mkdir"
            val cur = reportDir("cur", ctx)
            // Copies this run's logs as they stand, rotated file first, while the recorder keeps
            // writing to cur. Missing or empty files are skipped.
            listOf("log.txt.1", "log.txt", "engine.txt").forEach { name ->
                val src = File(cur, name)
                if (src.length() > 0) FileOutputStream(File(dir, name)).use { it.write(readFileBytes(src)) }
            }
            val run = JSONObject()
                .put("pid", Process.myPid())
                .put("start", now)
                .put("version", try {
                    GpuDriverManager.getAppVersionCode(ctx).toInt()
                } catch (_: Exception) {
                    0
                })
                .put("reason", "feedback")
                .put("feedback", clipped)
            writeAtomic(File(dir, "run.json"), run.toString())
            // A separate thread runs ControlSyncTask with argument 2, so the bridge reply does not
            // wait for it.
            Thread(ControlSyncTask(ctx, 2), "csno-feedback").start()
            Log.i(TAG, "feedback queued (${clipped.length} chars)")
            "ok"
        } catch (t: Throwable) {
            Log.w(TAG, "feedback: $t")
            "error $t"
        }
    }

    fun buildReport(dir: File, run: JSONObject): ByteArray {
        // log.txt.1 holds the older lines after rotation, so it goes first to keep the log in time
        // order.
        var log = concatBytes(readFileBytes(File(dir, "log.txt.1")), readFileBytes(File(dir, "log.txt")))
        // engine.txt is appended only when the logcat copy lacks the engine's lines.
        val engine = File(dir, "engine.txt")
        // ISO_8859_1 maps every byte to one character, so the search works on any bytes without
        // decoding errors.
        if (engine.length() > 0L && !String(log, StandardCharsets.ISO_8859_1).contains("ZennoroEngine: ")) {
            log = concatBytes(concatBytes(log,
                "\n=== engine output (libmain's copy: this phone kept the app's lines out of logcat) ===\n"
                    .toByteArray(StandardCharsets.UTF_8)), readFileBytes(engine))
        }
        val meta = StringBuilder("=== CS:NO report ===\n")
        // At most the first 4000 characters of run.json go into the header text.
        meta.append(run.toString(), 0, minOf(4000, run.toString().length)).append('\n')
        val trace = File(dir, "trace.bin")
        if (trace.length() > 0L) {
            val bytes = readFileBytes(trace)
            val kind = run.optJSONObject("exit")?.optString("trace_kind").orEmpty()
            meta.append("=== crash record (").append(kind).append(", ").append(bytes.size).append(" B) ===\n")
            // ANR traces are text and are included as they are.
            if (kind == "anr_traces_text") {   // goes to the server as readable text
                meta.append(String(bytes, StandardCharsets.UTF_8))
            } else {
                // Other trace kinds are binary. Base64.DEFAULT breaks the encoded lines every 76
                // characters.
                meta.append(Base64.encodeToString(bytes, Base64.DEFAULT))
            }
            meta.append('\n')
        }
        val javaCrash = File(dir, "java_crash.txt")
        if (javaCrash.length() > 0L) {
            meta.append("=== java crash ===\n")
                .append(String(readFileBytes(javaCrash), StandardCharsets.UTF_8)).append('\n')
        }
        meta.append("=== logcat (this process) ===\n")
        val metaBytes = meta.toString().toByteArray(StandardCharsets.UTF_8)
        // First attempt: header and the whole log in one gzip body.
        var body = gzip(concatBytes(metaBytes, log))
        // Too large: keep the head of the log and a shrinking tail.
        val headBudget = 786432
        // Example: a 6 MiB log gives tail 6291456 - 786432 = 5505024. Each pass keeps two thirds,
        // 3670016, then 2446677 and so on, until the gzip body fits 2800 KiB or the tail is 64 KiB
        // or less. A log shorter than 768 KiB gives a negative tail and is sent whole.
        var tail = (log.size - headBudget).toLong()
        while (body.size > MAX_UPLOAD_BYTES && tail > 64 * 1024) {
            tail = tail * 2 / 3
            // The note names how many bytes between the 768 KiB head and the kept tail were cut,
            // so readers of the report can see the gap.
            val skipped = "\n... [${log.size - headBudget - tail} bytes of log left out] ...\n"
                .toByteArray(StandardCharsets.UTF_8)
            body = gzip(concatBytes(metaBytes, concatBytes(
                concatBytes(log.copyOfRange(0, headBudget), skipped),
                log.copyOfRange((log.size - tail).toInt(), log.size))))
        }
        return body
    }

    fun gzip(data: ByteArray): ByteArray {
        // The initial capacity assumes about a 6:1 compression ratio plus 1 KiB; the buffer grows
        // if that is too small.
        val out = ByteArrayOutputStream(data.size / 6 + 1024)
        // Closing the stream inside use writes the gzip trailer before the bytes are taken below.
        GZIPOutputStream(out).use { it.write(data) }
        return out.toByteArray()
    }

    /**
     * copyOf gives a copy of a with room for b, and arraycopy fills that room.
     */
    fun concatBytes(a: ByteArray, b: ByteArray): ByteArray =
        Arrays.copyOf(a, a.size + b.size).also { System.arraycopy(b, 0, it, a.size, b.size) }

    /** Deletes every video.txt below [dir]; returns how many were removed. */
    fun deleteVideoFiles(dir: File): Int {
        // listFiles returns null for a plain file or an unreadable directory, and that counts as
        // nothing removed.
        val files = dir.listFiles() ?: return 0
        var count = 0
        for (f in files) {
            if (f.isDirectory) {
                count += deleteVideoFiles(f)
            } else if (f.name == "video.txt" && f.delete()) {
                count++
            }
        }
        return count
    }

    fun listNotices(ctx: Context): JSONArray {
        // The upload notice comes back while the player has not agreed to uploads.
        if (ctx.packageName == "com.ledi.csno" &&
            (!ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("upload_enabled") ||
                !isUploadEnabled(ctx))
        ) addNotice(ctx, "upload", true)
        // Notices are stored as one JSON object keyed by id in csno_bridge preferences.
        val map = JSONObject(ctx.getSharedPreferences("csno_bridge", Context.MODE_PRIVATE)
            .getString("notices", "{}"))
        val arr = JSONArray()
        for (id in map.keys()) {
            val n = map.getJSONObject(id)
            // Title and body are overlaid from DialogStore when listed, so the text can change
            // after the notice was added.
            val cached = DialogStore.getDialog(n.getString("id"), ctx)
            if (cached.has("title")) n.put("title", cached.getString("title"))
            if (cached.has("body")) n.put("text", cached.getString("body"))
            // optString yields an empty string for a missing button, so both fields are always
            // present in the output.
            n.put("button", cached.optString("button"))
                .put("button2", cached.optString("button2"))
            if (n.optBoolean("upload")) {
                // The upload notice also carries the upload_decline dialog for the page to show.
                n.put("decline", DialogStore.getDialog("upload_decline", ctx))
            }
            arr.put(n)
        }
        return arr
    }

    /**
     * Stores or replaces the notice under id, so adding the same id twice keeps one entry with the
     * newer text. Failures are only logged.
     */
    @JvmStatic
    fun addNotice(ctx: Context, id: String, upload: Boolean) {
        try {
            val p = ctx.getSharedPreferences("csno_bridge", Context.MODE_PRIVATE)
            val map = JSONObject(p.getString("notices", "{}"))
            val cached = DialogStore.getDialog(id, ctx)
            map.put(id, JSONObject()
                .put("id", id)
                .put("title", cached.optString("title"))
                .put("text", cached.optString("body"))
                .put("upload", upload))
            // commit writes synchronously, so a listNotices right after sees the entry on disk as
            // well.
            p.edit().putString("notices", map.toString()).commit()
        } catch (e: Exception) {
            Log.w("CsnoBridge", "addNotice: $e")
        }
    }

    fun removeNotice(id: String, ctx: Context) {
        val p = ctx.getSharedPreferences("csno_bridge", Context.MODE_PRIVATE)
        val map = JSONObject(p.getString("notices", "{}"))
        // Removing an id that is not there leaves the map unchanged.
        map.remove(id)
        p.edit().putString("notices", map.toString()).commit()
        // Acknowledging the upload notice without an earlier choice enables uploads.
        if (id == "upload" && !reportPrefs(ctx).contains("upload_enabled")) setUploadEnabled(ctx, true)
    }

    /**
     * Writes planned into cur/run.json. At the next start recordPreviousRun then stops counting
     * low_memory and signaled exits as faults.
     */
    @JvmStatic
    fun markPlannedExit(reason: String, ctx: Context) {
        if (ctx.packageName != "com.ledi.csno") return
        try {
            val run = File(reportDir("cur", ctx), "run.json")
            // Without a readable run.json nothing is marked.
            readJson(run)?.let { it.put("planned", reason); writeAtomic(run, it.toString()) }
        } catch (t: Throwable) {
            Log.w(TAG, "markPlannedExit: $t")
        }
    }

    /**
     * Turns system exit codes into the names that recordPreviousRun compares. Unknown codes become
     * unknown_<code>, for example unknown_99.
     */
    fun exitReasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH -> "crash_java"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        else -> "unknown_$reason"
    }

    /**
     * Upper bound for feedback text kept by submitFeedback; the bridge buffer may hold up to 500
     * more before clipping.
     */
    private const val FEEDBACK_TEXT_MAX = 1500

    /**
     * Builds the metadata sent with every report. All steps share one try, so a failure midway
     * returns the fields gathered up to then.
     */
    @JvmStatic
    fun collectDeviceInfo(ctx: Context): JSONObject {
        val j = JSONObject()
        try {
            j.put("app_version", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
            j.put("app_build", try { GpuDriverManager.getAppVersionCode(ctx).toInt() } catch (_: Exception) { 0 })
            j.put("manufacturer", Build.MANUFACTURER)
            j.put("brand", Build.BRAND)
            j.put("model", Build.MODEL)
            j.put("device", Build.DEVICE)
            j.put("hardware", Build.HARDWARE)
            j.put("board", Build.BOARD)
            // Board platform from the system property.
            val board = try {
                // Reads at most about 256 bytes of getprop output and waits up to 2 seconds for it
                // to exit; any failure leaves the platform empty.
                val proc = ProcessBuilder("getprop", "ro.board.platform").start()
                val out = readUpTo(proc.inputStream, 256)
                proc.waitFor(2, TimeUnit.SECONDS)
                String(out, StandardCharsets.UTF_8).trim()
            } catch (_: Throwable) { "" }
            j.put("board_platform", board)
            val sdk = Build.VERSION.SDK_INT
            // SOC_MANUFACTURER and SOC_MODEL exist from Android 12; older systems get an empty
            // model.
            val socModel: String? = if (sdk >= Build.VERSION_CODES.S) {
                j.put("soc_manufacturer", Build.SOC_MANUFACTURER)
                Build.SOC_MODEL
            } else ""
            // The soc falls back in steps. If the model is empty or "unknown", the board platform
            // is used; if that is also empty, Build.HARDWARE is used.
            j.put("soc", if (socModel.isNullOrEmpty() || socModel == "unknown")
                board.ifEmpty { Build.HARDWARE } else socModel)
            j.put("android", Build.VERSION.RELEASE)
            j.put("sdk", sdk)
            j.put("rom", Build.DISPLAY)
            j.put("abi", Build.SUPPORTED_ABIS.getOrElse(0) { "" })
            val mi = ActivityManager.MemoryInfo().also {
                (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
            // Bytes to MiB: 8589934592 >> 20 = 8192.
            j.put("ram_mb", mi.totalMem shr 20)
            val dm = ctx.resources.displayMetrics
            j.put("screen", "${dm.widthPixels}x${dm.heightPixels}@${dm.densityDpi}")
            j.put("cpu_cores", Runtime.getRuntime().availableProcessors())
            // queryGlInfo creates and destroys a GL context on every call.
            val gl = queryGlInfo()
            j.put("gl_vendor", gl[0])
            j.put("gl_renderer", gl[1])
            j.put("gl_version", gl[2])
            j.put("gpu_driver", GpuDriverManager.readDriverState(ctx))
            // Time since boot in whole seconds, deep sleep included.
            j.put("uptime_s", android.os.SystemClock.elapsedRealtime() / 1000)
            j.put("locale", Locale.getDefault().toLanguageTag())
        } catch (t: Throwable) {
            Log.w(TAG, "device info: $t")
        }
        return j
    }

    /**
     * GL_RENDERER of this phone, read through a throwaway EGL pbuffer context
     * and cached per build fingerprint.
     */
    @JvmStatic
    fun getGpuRenderer(ctx: Context): String {
        // The cache key holds the build fingerprint, so a system update queries again. An empty
        // result is cached too.
        val p = ctx.getSharedPreferences("csno_gpu", Context.MODE_PRIVATE)
        val key = "renderer@${Build.FINGERPRINT}"
        val cached = p.getString(key, null)
        if (cached != null) return cached
        val r = try {
            queryGlInfo()[1]
        } catch (_: Throwable) {
            ""
        }
        p.edit().putString(key, r).apply()
        return r
    }

    @JvmStatic
    fun queryGlInfo(): Array<String> {
        // Vendor, renderer and version, in that order; each stays empty when any step fails.
        val out = arrayOf("", "", "")
        val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val ver = IntArray(2)
        // eglInitialize writes the major and minor EGL versions into ver[0] and ver[1].
        if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return out
        var ctx = EGL14.EGL_NO_CONTEXT
        var surf = EGL14.EGL_NO_SURFACE
        try {
            // Asks for an ES 2 capable pbuffer config with 8-bit red, green and blue.
            val cfg = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE)
            val configs = arrayOfNulls<EGLConfig>(1)
            val n = IntArray(1)
            // With no matching config the empty strings are returned; the finally block still
            // runs.
            if (!EGL14.eglChooseConfig(dpy, cfg, 0, configs, 0, 1, n, 0) || n[0] == 0) return out
            ctx = EGL14.eglCreateContext(dpy, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            surf = EGL14.eglCreatePbufferSurface(dpy, configs[0],
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            // The strings are read only when a context and surface exist and are current on this
            // thread.
            if (ctx != EGL14.EGL_NO_CONTEXT && surf != EGL14.EGL_NO_SURFACE &&
                EGL14.eglMakeCurrent(dpy, surf, surf, ctx)
            ) {
                out[0] = "${GLES20.glGetString(GLES20.GL_VENDOR)}"
                out[1] = "${GLES20.glGetString(GLES20.GL_RENDERER)}"
                out[2] = "${GLES20.glGetString(GLES20.GL_VERSION)}"
            }
        } finally {
            // Unbinding and destroying happen even on the early returns, so no context stays
            // current on the calling thread.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surf)
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx)
        }
        return out
    }

    /** Reads until the end of the stream or until at least [n] bytes are collected. */
    fun readUpTo(input: InputStream, n: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        // Stops at the end of the stream. Since whole buffers are written, the result can exceed n
        // by up to 1023 bytes.
        while (bos.size() < n) {
            val r = input.read(buf)
            if (r <= 0) break
            bos.write(buf, 0, r)
        }
        return bos.toByteArray()
    }

    fun reportPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Every call creates the directory if needed, so callers can write into it at once.
     */
    fun reportDir(name: String, ctx: Context): File =
        File(File(ctx.filesDir, "reports"), name).also { it.mkdirs() }

    fun readJson(f: File): JSONObject? = try {
        // Reads at most about 64 KiB. A missing file, read error or invalid JSON gives null.
        JSONObject(FileInputStream(f).use { String(readUpTo(it, 65536), StandardCharsets.UTF_8) })
    } catch (_: Throwable) {
        null
    }

    fun writeAtomic(f: File, text: String) {
        // The temporary file sits in the same directory, so the rename replaces the target without
        // copying.
        val tmp = File(f.path + ".tmp")
        FileOutputStream(tmp).use { it.write(text.toByteArray(StandardCharsets.UTF_8)) }
        // A failed rename leaves f unchanged and the .tmp file behind, and throws to the caller.
        if (!tmp.renameTo(f)) throw IOException("rename $tmp")
    }

    fun readFileBytes(f: File): ByteArray = try {
        // Read to the end, not by length: /proc files such as cmdline report a length of 0.
        if (!f.isFile) ByteArray(0) else FileInputStream(f).use { readUpTo(it, 64 * 1024 * 1024) }
    } catch (_: IOException) {
        ByteArray(0)
    }

    fun deleteRecursively(f: File) {
        // Children are deleted first, because File.delete fails on a non-empty directory. A plain
        // file has no children and is deleted directly.
        f.listFiles()?.forEach { deleteRecursively(it) }
        f.delete()
    }

    /** Exit reason of the previous run, empty if unknown. */
    @JvmField
    @Volatile
    var lastExitReason = ""

    /**
     * Last state sent by ui_state, -1 until the page sends one; handleBridgeCommand compares it
     * with 2, 3 and 4.
     */
    @JvmField
    @Volatile
    var uiState = -1

    /**
     * Set by console_state; closing the console also cancels the text keyboard gesture.
     */
    @JvmField
    @Volatile
    var consoleOpen = false

    /**
     * Draft of touch layout edits. It is filled from preferences on first use by getTouchLayout
     * and cleared by touch_set, touch_commit and touch_reset.
     */
    var touchLayout: JSONObject? = null

    /**
     * Loads the draft from the saved layout on first use; later calls return the same object, so
     * edits accumulate. Saved text that is not valid JSON throws, and the bridge replies with an
     * error.
     */
    fun getTouchLayout(ctx: Context): JSONObject {
        var layout = touchLayout
        if (layout == null) {
            val raw = ctx.getSharedPreferences("csno_touch", Context.MODE_PRIVATE)
                .getString("layout", null)
            layout = if (raw != null) JSONObject(raw) else JSONObject()
            touchLayout = layout
        }
        return layout
    }

    /** Filters the settings navigation rectangles reported by the game UI. */
    @JvmField
    val navThrottle = ViewportHolder()

    /**
     * Collects feedback chunks between feedback_begin and feedback_send; each verb handled by the
     * bridge reads or changes this one shared buffer.
     */
    val feedbackBuffer = StringBuilder()
}
