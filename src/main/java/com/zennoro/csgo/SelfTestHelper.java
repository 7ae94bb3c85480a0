package com.zennoro.csgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import tables.CatalogTable;

/**
 * Static helpers of two jobs: the driver policy (catalog table, auto route, rejection reasons,
 * hashes) and the one-tap self test (live state, start, status, upload of the run's files).
 */
public final class SelfTestHelper {

    // ---- self test ----

    /** idle, running, uploading, done or failed. */
    public static volatile String state = "idle";
    public static volatile String step = "";
    public static volatile int total, done;
    public static volatile String runId = "";
    /** True while the run drives the game on the player's behalf. */
    public static volatile boolean stopRequested;

    private SelfTestHelper() {}

    /** Starts a run on its own thread: "ok", otherwise the reason it did not start. */
    public static synchronized String startSelfTest(Context ctx) {
        // Only one run at a time; the resumed upload (ControlSyncTask 3) uses the same check.
        if ("running".equals(state) || "uploading".equals(state)) return "busy";
        if (ReportBridge.uiState != 3) return "not in main menu";
        Context app = ctx.getApplicationContext();
        state = "running";
        done = 0;
        total = 0;
        runId = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        step = "准备中";
        // Clearing drops the "sent" set and counters of the previous run; SelfTestRun deletes the
        // whole selftest directory too, so a new run starts empty.
        app.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE).edit().clear()
                .putString("run", runId).putLong("time", System.currentTimeMillis()).commit();
        new Thread(new ControlSyncTask(app, 4), "csno-selftest").start();
        return "ok";
    }

    /** The live state and the stored result of the last run; any JSON error gives "{}". */
    public static String statusJson(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE);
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
                    .put("state", state).put("step", step)
                    .put("done", done).put("total", total).put("run", runId)
                    .put("last", last).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Uploads every file of the run directory not uploaded yet; returns the count uploaded so far. */
    public static int uploadPending(Context app, File dir, String run) {
        SharedPreferences p = app.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE);
        // Copied because the set returned by SharedPreferences must not be modified in place.
        Set<String> sent = new HashSet<>(p.getStringSet("sent", new HashSet<>()));
        File[] files = dir.listFiles();
        if (files == null) return 0;
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));

        OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .build();
        SharedPreferences report = app.getSharedPreferences("csno_report", Context.MODE_PRIVATE);
        String installId = report.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            report.edit().putString("install_id", installId).apply();
        }
        for (File f : files) {
            String name = f.getName();
            // Only the file types the server takes.
            if (sent.contains(name) || !name.matches("[0-9a-z_-]{1,40}\\.(jpg|json|gz)")) continue;
            try {
                JSONObject meta = new JSONObject()
                        .put("install_id", installId)
                        .put("run", run).put("name", name)
                        .put("model", android.os.Build.MODEL)
                        .put("soc", android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                                ? android.os.Build.SOC_MODEL : android.os.Build.HARDWARE);
                String mime = name.endsWith(".jpg") ? "image/jpeg"
                        : name.endsWith(".json") ? "application/json" : "application/gzip";
                Request rq = new Request.Builder().url(ServerAddress.base() + "/api/v1/selftest")
                        .header("X-CSNO-Meta", android.util.Base64.encodeToString(
                                meta.toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP))
                        .post(RequestBody.create(readFileBytes(f), MediaType.get(mime)))
                        .build();
                boolean ok = false;
                // Up to three tries per file: a 429 or 5xx, or an I/O error, is retried after 2 s,
                // then 4 s; any other status gives up on this file at once.
                for (int tries = 0; tries < 3 && !ok; tries++) {
                    try (Response r = http.newCall(rq).execute()) {
                        Log.i("CsnoSelfTest", "upload " + name + " -> HTTP " + r.code());
                        if (r.code() == 200) {
                            sent.add(name);
                            // Committed after each accepted file, so a kill loses at most the
                            // file in flight.
                            p.edit().putStringSet("sent", new HashSet<>(sent))
                                    .putInt("files_uploaded", sent.size()).commit();
                            ok = true;
                        } else if (r.code() != 429 && r.code() < 500) break;
                    } catch (Exception e) {
                        Log.w("CsnoSelfTest", "upload " + name + ": " + e);
                    }
                    if (!ok) Thread.sleep(2000L * (tries + 1));
                }
            } catch (Exception e) {
                Log.w("CsnoSelfTest", "upload " + name + ": " + e);
            }
            step = "上传 " + sent.size() + "/" + files.length;
        }
        return sent.size();
    }

    /** At most the first limit bytes of the file as UTF-8; "" if it cannot be read. */
    public static String readFileHead(File f, int limit) {
        try {
            byte[] b = readFileBytes(f);
            return new String(b, 0, Math.min(b.length, limit), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] readFileBytes(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    public static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        // Depth first, since a directory can only be deleted once it is empty.
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }

    // ---- driver policy ----

    /**
     * Reads the catalog: UTF-8 rows of at least eight TAB fields (see {@link PlayableEntry});
     * empty lines and lines starting with '#' are skipped. A malformed row, an oversized or an
     * empty table rejects the whole table.
     */
    public static CatalogTable loadPolicyTable(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            if (out.size() + n > 1024 * 1024) throw new IOException("Oversized driver policy table");
            out.write(b, 0, n);
        }
        List<PlayableEntry> entries = new ArrayList<>();
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\t", -1);
            if (fields.length < 8) throw new IOException("Invalid driver policy row");
            PlayableEntry entry;
            try {
                entry = new PlayableEntry(fields);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid driver policy row", e);
            }
            entries.add(entry);
        }
        if (entries.isEmpty()) throw new IOException("Empty driver policy table");
        return new CatalogTable(entries);
    }

    /**
     * Auto route for this GPU and SoC. The route is a bundled Turnip build by GPU (vauzi613 for
     * 613, combined722 for 722, t19 where it supports a GPU up to 619, generic where it supports
     * the GPU) or the system driver. isForced marks the Snapdragon 680 profile (Adreno 610 on the SoC
     * the catalog names Snapdragon 680), whose system driver is not usable, so only Turnip may start
     * there (ZENNORO_GPU_680_PROFILE, the picker's 680 note); isLegacy means the policy allows the device: a
     * catalog entry matches the SoC through its name or a supported alias and is enabled.
     * condition names the matching entry, catalogRows counts the catalog rows.
     */
    public static VulkanDriverInfo evaluatePolicy(CatalogTable catalog, int gpu, String soc) {
        PlayableEntry match = null;
        if (catalog != null) for (PlayableEntry e : catalog.entries) if (e.matchesDevice(soc)) { match = e; break; }
        boolean blocked = match == null || !match.enabled;
        if (match != null) for (String d : match.blockedDevices)
            if (!d.isEmpty() && normalizeKey(d).equals(normalizeKey(soc))) blocked = true;
        String route = gpu < 0 ? "system"
                : gpu == 613 ? "vauzi613"
                : gpu == 722 ? "combined722"
                : gpu <= 619 && SettingsManager.findDriverById("t19").supportsGpu(gpu) ? "t19"
                : SettingsManager.genericDriver.supportsGpu(gpu) ? "generic" : "system";
        boolean forced = gpu == 610 && match != null && normalizeKey(match.name).equals("SNAPDRAGON 680");
        String condition = match == null ? (catalog == null ? "无策略表" : "策略表无此设备")
                : match.name + (blocked ? " 已停用" : match.verifiedPlayable ? " 已验证可玩" : "");
        return new VulkanDriverInfo(route, gpu, forced, !blocked, condition,
                String.valueOf(catalog == null ? 0 : catalog.entries.size()));
    }

    /** True only if the file exists and its SHA-256 equals the expected hex digest. */
    public static boolean verifySha256(File file, String expected) {
        if (expected == null || expected.isEmpty() || !file.isFile()) return false;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) sha.update(b, 0, n);
            }
            return toHex(sha.digest()).equalsIgnoreCase(expected);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Why the bundled Turnip of the route cannot be requested, or "" if it can. Checks run in a
     * fixed order and only the first failing one is reported.
     */
    public static String explainRejection(VulkanDriverInfo driver, int sdk, long pageSize, boolean arm64,
            boolean turnipBad, boolean hashOk, String serverDriver) {
        if (!driver.isLegacy) return "驱动策略不允许此设备";
        if (driver.libraryName.isEmpty()) return "没有适用的内置驱动";
        if (!arm64) return "需要 64 位 ARM 环境";
        if (sdk < driver.minSdk) return "需要 Android "
                + (driver.minSdk == 34 ? "14" : driver.minSdk == 30 ? "11" : "8") + " 或更高版本";
        GpuDriver bundled = SettingsManager.findDriverById(driver.driverName);
        if (pageSize != 4096 && !(bundled != null && bundled.supports16kPages && pageSize == 16384))
            return "不支持本机的内存页大小";
        if (!hashOk) return "驱动文件缺失或校验失败";
        if (turnipBad) return "此驱动此前启动失败";
        // A forced profile keeps Turnip even when the server rule names the system driver.
        if ("system".equals(serverDriver) && !driver.isForced) return "服务器规则指定系统驱动";
        return "";
    }

    /** Trimmed, single-spaced and upper-case; null gives "". */
    public static String normalizeKey(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String toHex(byte[] digest) {
        StringBuilder out = new StringBuilder(digest.length * 2);
        for (byte v : digest) out.append(Character.forDigit((v >>> 4) & 0xF, 16)).append(Character.forDigit(v & 0xF, 16));
        return out.toString();
    }
}
