/*
 * Chooses between the system Vulkan driver and a bundled Turnip library for the current GPU, and
 * hands the result to native code through environment variables, dxvk_rule.conf and
 * gpudrv_state.txt. applyGpuPolicy is the main path: it combines the policy catalog asset, a saved
 * manual choice from resolveChoice, the state line left by the previous start, and signed server
 * rules fetched on a background thread. Failed Turnip starts are tracked in per-driver
 * SharedPreferences: the "pending" flag is set before a Turnip start, cleared by
 * confirmTurnipStart once the menu appears, and counted as a strike on the next start otherwise.
 * The static fields carry results from applyGpuPolicy to confirmTurnipStart and isTurnipHealthy,
 * so those two must run after it. buildSelection builds the launcher's driver menu with rejection
 * and past-failure reasons.
 */
package com.zennoro.csgo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tables.CatalogTable;
import selection.DriverSelectionState;
import sorting.ChoiceOrder;

public abstract class GpuDriverManager {

    /**
     * Set by applyGpuPolicy; isTurnipHealthy returns false while this is still null.
     */
    public static volatile Context appContext;
    /**
     * True when the last applyGpuPolicy run requested Turnip; isTurnipHealthy requires it.
     */
    public static volatile boolean turnipSelected;
    public static volatile boolean applyInProgress;
    /**
     * Name of the SharedPreferences file holding pending, strikes and turnip_bad for the chosen
     * driver. applyGpuPolicy replaces the default with the driver cache key, and
     * confirmTurnipStart writes to whatever name is current.
     */
    public static volatile String gpuPrefsName = "csno_gpu";
    /**
     * Stays -1 until applyGpuPolicy stores the Adreno model parsed from the renderer string.
     */
    public static volatile int detectedGpuModel = -1;
    /**
     * True for an Adreno 840 renderer or certain SoC keys; when set, applyGpuPolicy adds the sRGB
     * and gamma lines to the DXVK rule.
     */
    public static volatile boolean whiteMethod2Enabled;
    /**
     * Written only inside the synchronized startRulesFetch and read under the same class lock in
     * applyGpuPolicy. It is never reset, so the rules fetch runs at most once per process.
     */
    public static Thread rulesThread;
    /**
     * Latch that makes confirmTurnipStart act only on its first successful call.
     */
    public static volatile boolean menuReached;
    public static volatile boolean blackScreenSeen;

    /**
     * Uses the long version code on Android 9 and later, and the legacy int field below that. Any
     * failure returns -1. readSignedGpuRules passes the result to the cached-policy parser.
     */
    public static long getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * The system driver skips the hash check. Any other driver passes only if the SHA-256 of its
     * library in nativeLibraryDir matches driver.sha256. Callers treat an empty reason as
     * "supported", the same way applyGpuPolicy reads an empty rejection.
     */
    public static String describeDriver(CsnoLauncher launcher, GpuProfile report,
            GpuDriver driver) {
        boolean hashOk = driver == SettingsManager.systemDriver
                || SelfTestHelper.verifySha256(new File(launcher.getApplicationInfo().nativeLibraryDir,
                driver.libraryName), driver.sha256);
        return SettingsManager.getUnsupportedReason(
                driver, report.gpuId, report.apiLevel, report.pageSize, report.is64Bit, hashOk);
    }

    /**
     * Returns null for a missing, oversized or unparseable cache. Callers read null as "no usable
     * rules yet".
     */
    public static JSONObject readSignedGpuRules(MainActivity activity) {
        try (FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), "gpu_rules_signed.dat"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
            // A read result of 0 or -1 ends the loop.
            while ((n = in.read(buffer)) > 0) {
                // The size is checked before writing, so a file larger than 65536 bytes throws and
                // the catch turns it into null.
                if (out.size() + n > 65536) throw new SecurityException("Oversized GPU cache");
                out.write(buffer, 0, n);
            }
            return CsnoSignedControl.parseCachedPolicy(getAppVersionCode(activity), out.toByteArray());
        } catch (Throwable e) { return null; }
    }

    /* Picks the driver route (system or bundled Turnip) for this device, applies
       the signed server rules and exports the result to native code through
       environment variables.
     * */
    public static void applyGpuPolicy(MainActivity activity) {
        // The Adreno model parsed from this renderer string drives most later branches.
        String renderer = ReportBridge.getGpuRenderer(activity);
        int gpuModel = AccessCrypto.parseAdrenoModel(renderer);
        // Uses Build.SOC_MODEL on Android 12 and later, otherwise the ro.soc.model property. An
        // empty or "unknown" value falls back to the property as well.
        String socModel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL
                : MainActivity.sysProp("ro.soc.model");
        if (socModel == null || socModel.isEmpty() || socModel.equalsIgnoreCase("unknown"))
            socModel = MainActivity.sysProp("ro.soc.model");
        // If the catalog fails to load, the error is logged and a null table goes on to
        // evaluatePolicy and GpuProfile.
        appContext = activity.getApplicationContext(); CatalogTable catalogReport = null;
        try (InputStream in = activity.getAssets().open("csno_driver_policy/catalog.tsv")) {
            catalogReport = SelfTestHelper.loadPolicyTable(in);
        } catch (Exception e) { Log.e("GpuDriver", "驱动策略表拒绝", e); }
        // The profile here is built with page size 0 and 64-bit true; buildSelection passes the
        // probed values. The selection is either "auto" or the id of a driver that is still
        // compatible.
        VulkanDriverInfo autoReport = SelfTestHelper.evaluatePolicy(catalogReport, gpuModel, socModel); GpuProfile report = new GpuProfile(catalogReport, gpuModel, socModel, renderer, Build.VERSION.SDK_INT, 0, true); String selection = resolveChoice(activity, report);
        VulkanDriverInfo manual = SettingsManager.createManualDriver(autoReport, selection);
        // The manual route is used only when the selection is not "auto" and createManualDriver
        // actually returns a driver. Otherwise the catalog's automatic choice stands.
        boolean hasManual = !"auto".equals(selection) && manual != null;
        VulkanDriverInfo report2 = hasManual ? manual : autoReport;
        // selfTestPassed is just the chosen profile's isForced flag and later feeds
        // ZENNORO_GPU_680_PROFILE. Switching gpuPrefsName to the cache key keeps strikes and
        // failure marks separate for each candidate driver.
        boolean selfTestPassed = report2.isForced; gpuPrefsName = SettingsManager.getDriverCacheKey(autoReport, report2, hasManual); SharedPreferences prefs = activity.getSharedPreferences(gpuPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // Read before gpudrv_state.txt is rewritten below, so this is the state left by the
        // previous start.
        String driverState = readDriverState(activity);
        /* Each new retry epoch clears failure marks left by older builds and gives Turnip one more try. */
        int retryEpoch = report2.driverName.equals("t19") ? 307 : report2.driverName.equals("vauzi613") ? 1 : report2.gpuModel == 722 ? 252 : 230;
        boolean retryChoice = prefs.getInt("retry_epoch", 0) < retryEpoch;
        if (retryChoice) {
            SharedPreferences.Editor epoch = prefs.edit(); String previousWhy = prefs.getString("turnip_bad_why", "");
            // Only failure reasons of the black-screen, no-picture or turnip_failed kind are
            // cleared. A turnip_bad mark with any other reason stays.
            if (prefs.getBoolean("turnip_bad", false)
                    && (previousWhy.equals("black screen") || previousWhy.startsWith("no picture") || previousWhy.startsWith("turnip_failed"))) {
                epoch.putBoolean("turnip_bad", false).remove("turnip_bad_why");
                Log.w("GpuDriver", "Turnip was disabled by an older build (" + previousWhy + "): one more try");
            }
            // The synchronous commit makes the later prefs reads see pending false and zero
            // strikes, so this start's retry is not immediately counted as a strike.
            epoch.putBoolean("pending", false).putInt("strikes", 0).putInt("black_starts", 0)
                    .putInt("retry_epoch", retryEpoch).commit();
        }
        // A failure matches a state line such as "turnip_failed generic gpu=650 hash=abcdef12",
        // built from the driver name, model and up to eight hash characters. For t19 only a forced
        // profile with the turnip_failed_610_t19 prefix counts. For every other driver except
        // vauzi613, the generic "open" and "probe" failures count too.
        if (driverState != null
                && (driverState.startsWith("turnip_failed " + report2.driverName + " gpu=" + report2.gpuModel
                + " hash=" + report2.sha256.substring(0, Math.min(8, report2.sha256.length())))
                || (report2.driverName.equals("t19")
                ? report2.isForced && driverState.startsWith("turnip_failed_610_t19")
                : !report2.driverName.equals("vauzi613") && (driverState.startsWith("turnip_failed open")
                        || driverState.startsWith("turnip_failed probe")))))
            if (!retryChoice) { e.putBoolean("turnip_bad", true).putString("turnip_bad_why", driverState);
                Log.w("GpuDriver", "last start: Turnip refused (" + driverState + "), 此候选已拒绝，回退还须native验证"); }
        String exit = ReportBridge.lastExitReason;
        // An unknown exit counts as unclean, as do crash, ANR and initialization failure. Other
        // exit reasons leave the pending start uncounted.
        boolean unclean = exit.isEmpty() || exit.startsWith("crash") || exit.equals("anr")
                || exit.equals("initialization_failure");
        if (prefs.getBoolean("pending", false) && !unclean) {
            Log.i("GpuDriver", "last Turnip start ended before the menu (" + exit + "): not counted");
        }
        /* Two Turnip starts that never reached the menu disable Turnip. */
        if (prefs.getBoolean("pending", false) && unclean) {
            // Strikes accumulate across starts. The first unclean start gives 1, and the second
            // gives 2, which sets turnip_bad with "no picture 2x". Only confirmTurnipStart or a
            // new epoch resets them.
            int n = prefs.getInt("strikes", 0) + 1; e.putInt("strikes", n);
            Log.w("GpuDriver", "last Turnip start never showed a picture ("
                    + (exit.isEmpty() ? "exit unknown" : exit) + ", strike " + n + "/2)");
            if (n >= 2) e.putBoolean("turnip_bad", true).putString("turnip_bad_why",
                    "no picture " + n + "x");
        }
        // Pending is always cleared here; it is set again further down only if Turnip is requested
        // once more.
        e.putBoolean("pending", false).commit();
        // Counts as arm64 only for a 64-bit process whose primary ABI is arm64-v8a.
        boolean arm64 = android.os.Process.is64Bit() && Build.SUPPORTED_ABIS.length > 0
                && "arm64-v8a".equals(Build.SUPPORTED_ABIS[0]);
        boolean hasKgsl = new File("/dev/kgsl-3d0").exists();
        SharedPreferences glPrefs = activity.getSharedPreferences("csno_gpu", Context.MODE_PRIVATE);
        // The GL version is cached per build fingerprint, so it is queried once per system build.
        // A failed query stores "", which is not retried for that fingerprint.
        String glVersionKey = "glversion@" + Build.FINGERPRINT;
        String glVersion = glPrefs.getString(glVersionKey, null);
        if (glVersion == null) {
            try { glVersion = ReportBridge.queryGlInfo()[2]; } catch (Throwable t) { glVersion = ""; }
            glPrefs.edit().putString(glVersionKey, glVersion).apply();
        }
        // Turnip starts out requested whenever the chosen profile names a library; the server rule
        // or a manual choice can change this.
        detectedGpuModel = gpuModel; boolean useTurnip = !report2.libraryName.isEmpty();
        String serverDriver = ""; String tuDebug = "";
        boolean mobileSourceDefault = gpuModel == 710;
        // Models 710, 720 and 722 default TU_DEBUG to sysmem; a valid server TU_DEBUG value can
        // replace it.
        boolean tileGpu = mobileSourceDefault || gpuModel == 720
                || gpuModel == 722;
        if (tileGpu) tuDebug = "sysmem"; JSONObject rule = null;
        /* On the first start without cached rules, wait briefly for the download. */
        if (readSignedGpuRules(activity) == null) {
            // Waits at most 600 ms for the fetch thread. The thread is read under the class lock
            // because startRulesFetch assigns it while synchronized.
            startRulesFetch(activity); Thread w;
            synchronized (GpuDriverManager.class) { w = rulesThread; }
            long t0 = SystemClock.uptimeMillis(); if (w != null) try { w.join(600); } catch (InterruptedException ignored) {}
            Log.i("GpuDriver", "gpu rules: first start, waited " + (SystemClock.uptimeMillis() - t0) + " ms: "
                    + (new File(activity.getFilesDir(), "gpu_rules_signed.dat").isFile() ? "got them" : "none yet"));
        }
        try {
            // The first rule whose renderer, gl, soc and model fields all match wins. Matching
            // uses Build.HARDWARE below Android 12, unlike socModel above.
            JSONObject rules = readSignedGpuRules(activity);
            if (rules != null) {
                JSONArray arr = rules.optJSONArray("rules");
                String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL
                        : Build.HARDWARE;
                for (int i = 0; arr != null && i < arr.length(); ++i) {
                    JSONObject o = arr.getJSONObject(i);
                    if (ruleMatches(o, "renderer", renderer) && ruleMatches(o, "gl", glVersion) && ruleMatches(o, "soc", soc) && ruleMatches(o, "model", Build.MODEL)) {
                        rule = o; break;
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (rule != null) {
            serverDriver = rule.optString("driver", "");
            // Only "turnip" or "system" override the library-based choice. The raw value is also
            // passed to explainRejection on the automatic route.
            if (serverDriver.equals("turnip")) useTurnip = true;
            else if (serverDriver.equals("system")) useTurnip = false;
            JSONObject env = rule.optJSONObject("env");
            // A server TU_DEBUG value is taken only if it is up to 64 characters of lowercase
            // letters, digits, underscores or commas. Otherwise the previous value stays.
            if (env != null && env.has("TU_DEBUG")
                    && env.optString("TU_DEBUG", "").matches("[a-z0-9_,]{0,64}"))
                tuDebug = env.optString("TU_DEBUG", "");
            Log.i("GpuDriver", "server rule: " + rule);
        }
        String socName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE;
        if (socName == null || socName.isEmpty()) socName = MainActivity.sysProp("ro.soc.model");
        // Lowercases the name and strips non-alphanumerics, so "SM8850" becomes "sm8850" and
        // "Snapdragon 8 Gen 5" becomes "snapdragon8gen5".
        String socKey = socName == null ? "" : socName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        whiteMethod2Enabled = AccessCrypto.parseAdrenoModel(renderer) == 840
                || socKey.startsWith("sm8845") || socKey.startsWith("sm8850")
                || socKey.equals("snapdragon8gen5") || socKey.equals("snapdragon8elitegen5");
        Log.i("GpuDriver", "CSNO_WHITE_METHOD2 enabled=" + whiteMethod2Enabled + " gpu=" + gpuModel + " soc=" + socName);
        // If the memory query fails, totalMemBytes stays 0, which counts as not constrained.
        long pageSize = 0, totalMemBytes = 0;
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            totalMemBytes = mi.totalMem;
        } catch (Throwable ignored) { }
        String hardwareName = Build.HARDWARE;
        String rendererLower = renderer == null ? "" : renderer.toLowerCase(Locale.ROOT);
        // PowerVR is detected only by renderer substrings. The non-BC group adds Mali and
        // Immortalis.
        boolean powerVrDevice = rendererLower.contains("powervr")
                || rendererLower.contains("imagination") || rendererLower.contains("bxm-")
                || rendererLower.contains("img ");
        boolean nonBcMobileGpu = powerVrDevice
                || rendererLower.contains("mali") || rendererLower.contains("immortalis");
        // Constrained means a known total of at most 6 GiB, that is 6442450944 bytes.
        boolean constrainedGpuMemory = (totalMemBytes > 0 && totalMemBytes <= 6L * 1024 * 1024 * 1024);
        // Memory priority applies only to kirin990 hardware with a Mali-G76 renderer; it lowers
        // compiler threads and frame latency to 1.
        boolean prioritizeGpuMemory = (hardwareName != null && hardwareName.equalsIgnoreCase("kirin990")
                && rendererLower.contains("mali-g76"));
        // PowerVR gets 768, other constrained devices 1024, the rest 2048. For example, a 4 GiB
        // Mali phone gets 1024 and picmip 2.
        int d3dMaxMem = powerVrDevice ? 768 : constrainedGpuMemory ? 1024 : 2048;
        int compilerThreads = prioritizeGpuMemory ? 1 : 2;
        int textureQuality = (powerVrDevice || constrainedGpuMemory) ? 2 : 0;
        int frameLatency = prioritizeGpuMemory ? 1 : 2;
        // The budget lines are written only for non-BC GPUs or constrained memory; otherwise the
        // rule starts empty.
        String budgetRule = !(nonBcMobileGpu || constrainedGpuMemory) ? "" :
                "d3d9.maxFrameLatency = " + frameLatency + "\n" +
                "dxvk.numCompilerThreads = " + compilerThreads + "\n" +
                "d3d9.maxAvailableMemory = " + d3dMaxMem + "\n";
        if (prioritizeGpuMemory)
            budgetRule += "dxvk.zennoroChunkSizeMB = 32\ndxvk.zennoroFreeEmptyChunks = True\n";
        // The server's dxvk string is appended as is; writeDxvkRule later keeps only well-formed
        // lines from it.
        budgetRule += rule == null ? "" : rule.optString("dxvk", "");
        // The newline keeps the following lines from joining a server string that lacks a trailing
        // line break.
        budgetRule += "\n";
        if (whiteMethod2Enabled)
            budgetRule += "d3d9.zennoroSrgbMerge = False\n"
                    + "d3d9.zennoroSoftwareSrgbRead = True\n"
                    + "d3d9.zennoroSoftwareSrgbWrite = False\n"
                    + "d3d9.floatEmulation = False\n"
                    + "d3d9.zennoroDisableGammaRamp = False\n";
        budgetRule += "\n";
        // Models starting with TAS- on kirin990 with Mali-G76 also get memory and texture
        // statistics logging.
        if (Build.MODEL != null && Build.HARDWARE != null && renderer != null && Build.MODEL.toUpperCase(Locale.ROOT).startsWith("TAS-")
                && Build.HARDWARE.equalsIgnoreCase("kirin990") && renderer.toLowerCase(Locale.ROOT).contains("mali-g76"))
            budgetRule += "d3d9.zennoroLogMemory = True\nd3d9.zennoroTexStats = True\n";
        String finalRule = budgetRule;
        writeDxvkRule(activity, finalRule);
        // The video config is written only when absent. CREATE_NEW also fails if the file appears
        // meanwhile, so an existing user config is never replaced.
        if (textureQuality > 0) {
            File videoCfg = new File(MainActivity.resolveGameRoot(activity),
                    "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt");
            if (!videoCfg.exists()) try {
                videoCfg.getParentFile().mkdirs();
                String suggested = "\"VideoConfig\"\n{\n\"setting.mat_picmip\" \"" + textureQuality
                        + "\"\n\"setting.mat_antialias\" \"0\"\n\"setting.mat_aaquality\" \"0\"\n}\n";
                java.nio.file.Files.write(videoCfg.toPath(), suggested.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE_NEW,
                        java.nio.file.StandardOpenOption.WRITE,
                        java.nio.file.LinkOption.NOFOLLOW_LINKS);
            } catch (java.io.IOException ioException) { Log.w("GpuDriver", "Low-memory graphics default", ioException); }
        }
        Log.i("GpuDriver", "CSNO_GPU_BUDGET nonbc=" + nonBcMobileGpu
                + " powervr=" + powerVrDevice + " lowmem=" + constrainedGpuMemory
                + " reported_mb=" + d3dMaxMem + " memory_priority=" + prioritizeGpuMemory
                + " frame_latency=" + frameLatency + " compiler_threads=" + compilerThreads);
        // A no-op if a fetch already started. When cached rules existed, the wait above was
        // skipped, and this call starts the refresh for the next launch.
        startRulesFetch(activity);
        String libraryName = report2.libraryName;
        // Page size stays 0 when sysconf fails.
        try { pageSize = Os.sysconf(OsConstants._SC_PAGESIZE); }
        catch (Throwable t) { Log.e("GpuDriver", "驱动页大小探测失败", t); }
        // The system route has no library name, so its hash result is false.
        boolean selectedHashOk = !libraryName.isEmpty() && SelfTestHelper.verifySha256(
                new File(activity.getApplicationInfo().nativeLibraryDir, libraryName),
                report2.sha256);
        // On the automatic route, the turnip_bad mark and the server driver feed the rejection. A
        // manual choice replaces this with getUnsupportedReason below.
        String rejection = SelfTestHelper.explainRejection(report2, Build.VERSION.SDK_INT,
                pageSize, arm64,
                !hasManual && prefs.getBoolean("turnip_bad", false), selectedHashOk,
                hasManual ? "" : serverDriver);
        if (hasManual) {
            GpuDriver profile = SettingsManager.findDriverById(selection);
            rejection = SettingsManager.getUnsupportedReason(
                    profile, gpuModel, Build.VERSION.SDK_INT, pageSize, arm64,
                    selectedHashOk);
            // For a manual choice, useTurnip again follows library presence, discarding any server
            // override.
            useTurnip = !report2.libraryName.isEmpty();
        }
        // Native code is asked for the active driver only with no rejection and either Turnip or a
        // forced profile.
        boolean activeRequested = rejection.isEmpty() && (useTurnip || selfTestPassed);
        // Policy counts as valid only for a legacy profile that is either not forced or active,
        // and, on the manual route, has no rejection. A non-legacy profile always yields
        // "blockedpolicy".
        boolean policyRejected = !(report2.isLegacy
                && (!selfTestPassed || activeRequested) && (!hasManual || rejection.isEmpty()));
        // An active Turnip on 710, 720, 722 or 613 forces sysmem over the server value. The t19
        // check runs afterwards, so it clears TU_DEBUG even then.
        if (activeRequested && (gpuModel == 710 || gpuModel == 720 || gpuModel == 722
                || gpuModel == 613)) {
            tuDebug = "sysmem";
        }
        if (activeRequested && report2.driverName.equals("t19")) {
            tuDebug = "";
        }
        Log.i("GpuDriver", "CSNO_DRIVER_POLICY 请求=" + report2.driverName
                + " gpu=" + gpuModel + " soc=" + socModel
                + " records=" + report2.catalogRows + " page=" + pageSize
                + " hash_ok=" + selectedHashOk + " 条件=" + report2.condition
                + " 拒绝=" + rejection + " 状态=等待native物理探测");
        // Must run before last_profile is overwritten just below, because recordFailures compares
        // against the previous start's profile.
        recordFailures(activity, report);
        // Stores "system" as the last driver whenever Turnip was not requested.
        activity.getSharedPreferences("csno_driver_selection", Context.MODE_PRIVATE).edit()
                .putString("last_profile", report.fullKey)
                .putString("last_driver", activeRequested ? report2.driverName : "system")
                .commit();
        /* Native code reads the requested route and rejection from this file. */
        try { java.nio.file.Files.write(new File(activity.getFilesDir(), "gpudrv_state.txt").toPath(),
                    ("requested " + report2.driverName + " " + rejection + "\n").getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ioException) { Log.w("GpuDriver", "无法写驱动请求状态", ioException); }
        // The state file now starts with "requested". isTurnipHealthy and the failure checks need
        // turnip_ok or turnip_failed lines, which nothing in this class writes.
        turnipSelected = activeRequested; applyInProgress = false;
        // Pending is set only for a Turnip request outside boot mode. If confirmTurnipStart never
        // clears it, the next start may count a strike.
        if (activeRequested && !MainActivity.sBootMode) {
            prefs.edit().putBoolean("pending", true).commit();
        }
        // An ErrnoException from any call here skips every setenv after it.
        try {
            Os.setenv("ZENNORO_UI_FORMAT", "0", true);
            Os.unsetenv("ZENNORO_UI_SWIZZLE");
            Os.setenv("ZENNORO_GPU_MODEL", Integer.toString(gpuModel), true);
            Os.setenv("ZENNORO_GPU_680_PROFILE", selfTestPassed ? "1" : "0", true);
            Os.setenv("ZENNORO_GPU_POLICY_VALID", policyRejected ? "0" : "1", true);
            Os.setenv("ZENNORO_GPU_ROUTE", report2.driverName, true);
            Os.setenv("ZENNORO_GPU_SELECTION", hasManual ? selection : "auto", true);
            Os.setenv("ZENNORO_GPU_POLICY_SHA",
                    "49970b8238c65df1d3cd642fbbbcf518df2cb09a125ec19cd589d7b4721efef5", true);
            Os.setenv("ZENNORO_GPU_REJECTION", rejection, true);
            // blockedpolicy takes precedence over turnip, and turnip over system.
            Os.setenv("ZENNORO_GPU_DRIVER",
                    policyRejected ? "blockedpolicy" : activeRequested ? "turnip" : "system", true);
            String fdFeature = "";
            if (activeRequested && gpuModel == 740 && glVersion != null
                    && glVersion.contains("V@0676.76")) {
                fdFeature = "enable_tp_ubwc_flag_hint=1";
            }
            if (fdFeature.isEmpty()) {
                Os.unsetenv("FD_DEV_FEATURES");
            } else {
                Os.setenv("FD_DEV_FEATURES", fdFeature, true);
                Log.i("GpuDriver", "CSNO_GPU740_UBWC candidate: " + fdFeature);
            }
            if (activeRequested) {
                boolean explicitOverride = hasManual && !autoReport.driverName.equals(report2.driverName);
                // generic and combined722 share one cache directory unless a manual choice differs
                // from the automatic one. Others get e.g. "mesa_shader_cache_t19_610_abcdef12",
                // which needs a sha256 of at least eight characters.
                boolean sharedCache = report2.driverName.equals("generic")
                        || report2.driverName.equals("combined722");
                File cacheDir = new File(activity.getCacheDir(), explicitOverride || !sharedCache
                        ? "mesa_shader_cache_" + report2.driverName + "_" + gpuModel
                                + "_" + report2.sha256.substring(0, 8)
                        : "mesa_shader_cache");
                cacheDir.mkdirs();
                Os.setenv("MESA_SHADER_CACHE_DIR", cacheDir.getAbsolutePath(), true);
                Os.setenv("MESA_SHADER_CACHE_MAX_SIZE", "512M", true);
                // An empty TU_DEBUG is unset rather than set to an empty value.
                if (!tuDebug.isEmpty()) Os.setenv("TU_DEBUG", tuDebug, true);
                else Os.unsetenv("TU_DEBUG");
            }
        } catch (ErrnoException ex) { Log.e("GpuDriver", "setenv", ex); }
        Log.i("GpuDriver", "GPU \"" + renderer + "\" (Adreno " + AccessCrypto.parseAdrenoModel(renderer) + "): "
                + (policyRejected ? "策略拒绝启动"
                        : activeRequested ? "请求内置Turnip，待native验证" + (tuDebug.isEmpty() ? "" : " TU_DEBUG=" + tuDebug)
                        : "请求system，待native验证")
                + (arm64 ? "" : " (not arm64: " + Arrays.toString(Build.SUPPORTED_ABIS) + ", emulator)")
                + (hasKgsl ? "" : " [no /dev/kgsl-3d0]")
                + (prefs.getBoolean("turnip_bad", false)
                        ? " (Turnip disabled: " + prefs.getString("turnip_bad_why", "") + ")" : ""));
    }

    /* Writes the valid rule lines on top of the base dxvk.conf into dxvk_rule.conf
       and points DXVK_CONFIG_FILE at it; with no valid lines the old rule file is deleted.
     * */
    public static void writeDxvkRule(MainActivity activity, String rule) {
        // Lines are split on semicolons or newlines and kept only as "section.key = value", with a
        // value of 1 to 16 letters, digits, dots or hyphens. "d3d9.maxAvailableMemory = 1024"
        // passes; a value containing spaces does not.
        File gameRoot = MainActivity.resolveGameRoot(activity);
        File target = new File(gameRoot, "dxvk_rule.conf");
        try {
            StringBuilder cleaned = new StringBuilder();
            for (String line : rule.split("[;\n]")) {
                line = line.trim();
                if (line.matches("[a-z0-9]+\\.[A-Za-z0-9]+ = [A-Za-z0-9.\\-]{1,16}"))
                    cleaned.append(line).append('\n');
            }
            // With nothing valid, any old rule file is deleted and DXVK_CONFIG_FILE is left as it
            // was.
            if (cleaned.length() == 0) {
                if (target.exists() && !target.delete())
                    Log.w("GpuDriver", "dxvk rule: cannot delete " + target);
                return;
            }
            File base = new File(gameRoot, "dxvk.conf");
            // The game root's dxvk.conf is preferred, with the bundled asset as fallback. Either
            // is capped at 1 MiB.
            boolean trustedBase = base.isFile();
            String body;
            try (InputStream in = trustedBase ? new FileInputStream(base)
                    : activity.getAssets().open("csno_boot/dxvk.conf")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096]; int n;
                while ((n = in.read(chunk)) != -1) {
                    if (n == 0) continue; if (out.size() + n > 1024 * 1024) throw new IOException("DXVK base configuration limit");
                    out.write(chunk, 0, n);
                }
                body = out.toString("UTF-8");
            }
            // Only the asset fallback gets this extra line.
            if (!trustedBase) body += "\n# retain missing-base managed backing policy\n"
                    + "d3d9.zennoroEvictManagedOnce = False\n";
            // The target is rewritten whole as base text, a marker comment, then the filtered
            // lines.
            try (FileOutputStream stream = new FileOutputStream(target)) { stream.write((body + "\n# server rule (GpuDriver.dxvkRule)\n" + cleaned).getBytes(StandardCharsets.UTF_8)); }
            Os.setenv("DXVK_CONFIG_FILE", target.getAbsolutePath(), true);
            Log.i("GpuDriver", "dxvk rule: " + cleaned.toString().trim().replace('\n', ';'));
        } catch (Throwable ex) { Log.w("GpuDriver", "dxvk rule: " + ex); }
    }

    /* Once the engine reaches its menu under a healthy Turnip start, clears the pending start and strikes. */
    public static void confirmTurnipStart(Context context) {
        // Acts only while native state reports turnip_ok, and only once per process.
        if (!isTurnipHealthy() || menuReached) return;
        menuReached = true;
        SharedPreferences prefs = context.getSharedPreferences(gpuPrefsName, Context.MODE_PRIVATE);
        // Writes only when there is a pending flag or strike to clear.
        if (prefs.getBoolean("pending", false) || prefs.getInt("strikes", 0) != 0) {
            prefs.edit().putBoolean("pending", false).putInt("strikes", 0).commit();
            Log.i("GpuDriver", "Turnip start confirmed (engine reached its menu)");
        }
    }

    /**
     * A missing or empty rule field matches anything, even a null value. Otherwise the match is a
     * case-sensitive substring test: "Adreno (TM) 6" matches "Adreno (TM) 650".
     */
    public static boolean ruleMatches(JSONObject o, String key, String value) {
        String rule = o.optString(key, "");
        return rule.isEmpty() || (value != null && value.contains(rule));
    }

    /** Starts the background download of the signed GPU rules, at most once. */
    public static synchronized void startRulesFetch(Context context) {
        // Because rulesThread is never cleared, a failed fetch is not retried within the same
        // process.
        if (rulesThread != null) return;
        // The task gets the application context rather than the activity.
        Thread t = new Thread(new ControlSyncTask(context.getApplicationContext(), 1),
                "csno-gpu-rules");
        t.setDaemon(true); t.start(); rulesThread = t;
    }

    /**
     * Returns "" on any error or empty file, never null. Only the first read of up to 512 bytes is
     * used, then trimmed.
     */
    public static String readDriverState(Context context) {
        File f = new File(context.getFilesDir(), "gpudrv_state.txt");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[512];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the same detection as applyGpuPolicy, but with probed page size and arm64. Non-legacy
     * profiles get an empty option list.
     */
    public static DriverSelectionState buildSelection(CsnoLauncher launcher) {
        CatalogTable catalog = null;
        try (InputStream in = launcher.getAssets().open("csno_driver_policy/catalog.tsv")) {
            catalog = SelfTestHelper.loadPolicyTable(in);
        } catch (Exception e) {
            Log.e("CsnoDriverSelection", "驱动来源表校验失败", e);
        }
        String renderer = ReportBridge.getGpuRenderer(launcher);
        String socModel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL
                : MainActivity.sysProp("ro.soc.model");
        if (socModel == null || socModel.isEmpty() || socModel.equalsIgnoreCase("unknown"))
            socModel = MainActivity.sysProp("ro.soc.model");
        long pageSize = 0;
        try { pageSize = Os.sysconf(OsConstants._SC_PAGESIZE); }
        catch (Throwable ignored) { }
        boolean arm64 = android.os.Process.is64Bit() && Build.SUPPORTED_ABIS.length > 0
                && "arm64-v8a".equals(Build.SUPPORTED_ABIS[0]);
        int gpuModel = AccessCrypto.parseAdrenoModel(renderer);
        GpuProfile report = new GpuProfile(catalog, gpuModel, socModel, renderer, Build.VERSION.SDK_INT, pageSize, arm64);
        List<ManifestEntry> options = new ArrayList<>();

        if (report.legacyAdreno) {
            // Runs first so failure memos reflect the latest start before they are read below.
            recordFailures(launcher, report);
            for (GpuDriver driver : SettingsManager.getCompatibleDrivers(gpuModel)) {
                String reason = describeDriver(launcher, report, driver);
                SharedPreferences selectionPrefs = launcher.getSharedPreferences(
                        "csno_driver_selection", Context.MODE_PRIVATE);
                String failure = "";
                // A stored per-profile failure memo wins. Otherwise the driver's own prefs are
                // checked for turnip_bad, and the system driver under a forced profile gets a
                // fixed explanation.
                String memo = selectionPrefs.getString("failure_" + report.fullKey + "_" + driver.id, "");
                if (!memo.isEmpty()) failure = memo;
                else {
                    VulkanDriverInfo source = report.profile;
                    VulkanDriverInfo candidate = SettingsManager.createManualDriver(
                            source, driver.id);
                    // Uses the key applyGpuPolicy would use for a manual choice of this driver; a
                    // null candidate gives the prefs name "".
                    SharedPreferences driverPrefs = launcher.getSharedPreferences(
                            candidate == null ? "" : SettingsManager.getDriverCacheKey(
                                    source, candidate, true), Context.MODE_PRIVATE);
                    if (driver != SettingsManager.systemDriver
                            && driverPrefs.getBoolean("turnip_bad", false))
                        failure = driverPrefs.getString("turnip_bad_why", "此驱动此前启动失败");
                    else if (driver == SettingsManager.systemDriver && source.isForced)
                        failure = "680 玩家已报告黑色、拉伸和畸形，自动选择已排除";
                }
                options.add(new ManifestEntry(driver, reason, failure));
            }
            Collections.sort(options, new ChoiceOrder(1));
        }
        // The menu carries the currently saved choice, already checked by resolveChoice.
        return new DriverSelectionState(report, options, resolveChoice(launcher, report), 7);
    }

    public static void recordFailures(Activity launcher, GpuProfile report) {
        SharedPreferences prefs = launcher.getSharedPreferences("csno_driver_selection", Context.MODE_PRIVATE);
        // Only runs when the state file belongs to this profile's last start.
        if (!report.fullKey.equals(prefs.getString("last_profile", ""))) return;
        String state = readDriverState(launcher);
        SharedPreferences.Editor editor = prefs.edit();
        int gpuModel = report.gpuId;
        java.util.List<GpuDriver> compatibleDrivers = SettingsManager.getCompatibleDrivers(gpuModel);
        for (GpuDriver driver : compatibleDrivers) {
            // The system driver fails on a system_rejected line. Others need the exact
            // "turnip_failed <id> gpu=<model> hash=<8 chars>" prefix, so a line for another driver
            // or hash is ignored.
            boolean exactFailure = state != null && driver != null
                    && (driver == SettingsManager.systemDriver ? state.startsWith("system_rejected")
                            : state.startsWith("turnip_failed " + driver.id + " gpu=" + gpuModel
                                    + " hash=" + driver.sha256.substring(0, 8)));
            if (exactFailure) editor.putString("failure_" + report.fullKey + "_" + driver.id,
                    "实际加载失败");
        }
        editor.commit();
    }

    public static String resolveChoice(Activity launcher, GpuProfile report) {
        // Non-legacy profiles are always automatic. A saved id is returned only if that driver is
        // still compatible with the GPU; a stale id falls back to "auto".
        if (!report.legacyAdreno) return "auto";
        String saved = launcher.getSharedPreferences("csno_driver_selection", Context.MODE_PRIVATE)
                .getString("choice_" + report.deviceKey, "auto");
        if ("auto".equals(saved)) return saved;
        for (GpuDriver driver : SettingsManager.getCompatibleDrivers(report.gpuId))
            if (driver.id.equals(saved)) return saved;
        return "auto";
    }

    /**
     * Needs a Turnip request from applyGpuPolicy and a state file starting with turnip_ok. The
     * "requested" line written by applyGpuPolicy does not satisfy this.
     */
    public static boolean isTurnipHealthy() {
        return turnipSelected && appContext != null
                && readDriverState(appContext).startsWith("turnip_ok");
    }

}
