/*
 * Static helpers for the GPU driver catalogue and for exchanging settings between
 * SharedPreferences, private files and exported files. Driver helpers check compatibility, order
 * the candidates and build cache keys. File helpers confine paths to their directory, cap sizes at
 * 1 MiB and write through a temporary file that is atomically moved into place. Video settings
 * sync in both directions using a stored SHA-256 of the last agreed content. settingsWatcher and
 * exportThread are shared static state that startSettingsWatcher replaces or reuses.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.depot.ResourceStore;
import app.task.ActionRunnable;

public abstract class SettingsManager {
    /**
     * Only one watcher is kept; startSettingsWatcher stops the previous one before creating
     * another.
     */
    public static ConfigFileObserver settingsWatcher;
    /**
     * Created once, on the first startSettingsWatcher call, and reused afterwards.
     */
    public static HandlerThread exportThread;
    public static final String[] cfgFileNames = {"03-game-controls.cfg", "04-video.txt"};
    /**
     * startSettingsWatcher watches the parent directory of entry 0 under the export directory.
     */
    public static final String[] goldbergSavePaths = {
            "SAVE/Goldberg SteamEmu Saves/730/local/cfg/config.cfg",
            "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt"
    };
    /**
     * Compared with a character count in writeSettingsFile and with a UTF-8 byte count in
     * writeVideoSettings and readSettingsFile.
     */
    private static final int VIDEO_SETTINGS_LIMIT = 1024 * 1024;

    /**
     * Although it lists 610, 612 and 613, getUnsupportedReason rejects it for those ids, and
     * getRequiredAndroidApi raises it to 34 for 710 and 720.
     */
    public static final GpuDriver genericDriver = new GpuDriver("generic", "Mesa 26.2.3", "libvulkan_freedreno.so", "5822d9704143ef8660f59ba5b22be0725a2a788c8cdd859c5de42a51ebeee2bb", 26, false, 610, 612, 613, 615, 616, 618, 619, 620, 630, 640, 642, 644, 650, 660, 710, 720, 722, 725, 730, 732, 735, 740, 750);
    public static final GpuDriver combinedDriver = new GpuDriver("combined722", "CS:NO A722 组合版", "libvulkan_freedreno_722.so", "a35afd61409868c8bf1f4e4bb2e62b6838c4f528f2fda5ff6d697ab37623e86f", 34, true, 610, 612, 613, 615, 616, 618, 619, 620, 630, 640, 644, 650, 660, 710, 720, 722, 725, 730, 735, 740, 750);
    /**
     * Has an empty library name, an empty hash and no ids, so supportsGpu is always false; callers
     * compare against it by identity.
     */
    public static final GpuDriver systemDriver = new GpuDriver("system", "系统驱动", "", "", 26, true);
    // Bundled drivers; the system driver is handled separately.
    public static final GpuDriver[] allDrivers = {
            new GpuDriver("t19", "MrPurple T19", "libvulkan_freedreno_610_t19.so", "ddda25549665f031c7aee774425b6732bafad9d306c49dab8a9d512c2d42b725", 30, false, 610, 612, 615, 616, 618, 619, 620, 630, 640, 644, 650, 660, 725, 730, 735, 740, 750),
            new GpuDriver("vauzi613", "Vauzi 4.1 · Mesa 26.3", "libvulkan_freedreno_613_vauzi41.so", "471e1de95cd6ebaf519c080825784bd88c118d5a3bd32fcb80a86cf1ec94c9b4", 34, true, 610, 612, 613, 615, 616, 618, 619, 620, 630, 640, 644, 650, 660, 710, 720, 722, 725, 730, 735, 740, 750),
            new GpuDriver("banner_r4", "Banner R4 · Mesa 26.3", "libvulkan_freedreno_banner_r4.so", "37ff0dc6d7f52f6d157c29d610e431f483ced9956aee4c7c08d35563da180a54", 34, true, 710, 720, 722),
            combinedDriver,
            genericDriver
    };

    /**
     * Returns the first failing reason, in a fixed order, and an empty string when the driver is
     * usable. For example, t19 on socId 640 with API 29, 64-bit and 4096-byte pages fails the API
     * check (29 < 30) and gets the Android 11 message.
     */
    public static String getUnsupportedReason(GpuDriver driver, int socId, int apiLevel, long pageSize, boolean is64Bit, boolean manifestVerified) {
        if (driver == null) return "没有这个驱动";
        // The system driver passes before any other check runs.
        if (driver == systemDriver) return "";
        if (!driver.supportsGpu(socId)) return "不包含此 GPU 的适配";
        if (!is64Bit) return "需要 64 位 ARM 环境";
        // Maps required level 34 to "14", 30 to "11" and any other level to "8".
        if (apiLevel < driver.getRequiredAndroidApi(socId)) return "需要 Android " + (driver.getRequiredAndroidApi(socId) == 34 ? "14" : driver.getRequiredAndroidApi(socId) == 30 ? "11" : "8") + " 或更高版本";
        // 4096-byte pages always pass; 16384 passes only for drivers with supports16kPages.
        if (pageSize != 4096 && !(driver.supports16kPages && pageSize == 16384)) return "不支持本机的内存页大小";
        if (!manifestVerified) return "驱动文件缺失或校验失败";
        if (driver == genericDriver || driver == combinedDriver) {
            // Applied only after every earlier check has passed.
            if (socId == 610 || socId == 612 || socId == 613) return "旧版本在此 GPU 上的 Vulkan 低于游戏要求，已排除";
        }
        return "";
    }

    /**
     * Returns an unmodifiable list with the system driver always last, even when no bundled driver
     * supports socId.
     */
    public static List<GpuDriver> getCompatibleDrivers(int socId) {
        List<GpuDriver> list = new ArrayList<>();
        for (GpuDriver driver : allDrivers) {
            if (driver.supportsGpu(socId)) list.add(driver);
        }
        // Collections.sort is stable, so ties keep the order of allDrivers. For socId 722 the
        // result is vauzi613, banner_r4, combined722, generic, then system.
        Collections.sort(list, new DriverPriorityComparator(socId));
        list.add(systemDriver);
        return Collections.unmodifiableList(list);
    }

    // Keeps only whitelisted binds and cvar assignments; every other line is dropped.
    public static String sanitizeConfig(String text) {
        StringBuilder output = new StringBuilder();
        // Splits on LF or CRLF and trims each line; the output always uses LF.
        for (String rawLine : text.split("\\r?\\n")) {
            String line = rawLine.trim();
            String lower = line.toLowerCase(Locale.ROOT);
            // Checked before any command matching; a ';' would let one line carry several
            // commands.
            if (line.length() > 4096 || line.indexOf(';') >= 0 || lower.contains("steam") || lower.contains("password")) continue;
            // Quotes are stripped from the first token, so "bind" in quotes is treated as bind.
            // For the generic cvar branch, a quoted value may contain spaces, but only digits,
            // signs, dots and e/E.
            String command = line.split("\\s+", 2)[0].replace("\"", "");
            if ("bind".equals(command)) {
                // Both arguments must be quoted and nothing may follow them. For example, bind
                // "MOUSE1" "+attack" is kept, while bind "w" "+forward;say x" was already dropped
                // for its ';'.
                Matcher matcher = Pattern.compile("^bind\\s+\"([A-Za-z0-9_`+\\-]{1,32})\"\\s+\"([A-Za-z0-9_+\\-]{1,64})\"$", Pattern.CASE_INSENSITIVE).matcher(line);
                if (!matcher.matches() || !matcher.group(2).toLowerCase(Locale.ROOT).matches("\\+(?:attack2?|forward|back|moveleft|moveright|jump|duck|speed|use|reload|lookatweapon|showscores|voicerecord)|slot[1-9]|invnext|invprev|csno_nextweapon|teammenu|toggleconsole|buymenu|drop|lastinv|radio[1-3]|messagemode2?")) continue;
                output.append(line).append('\n');
            } else if (command.matches("zennoro_fps_cap|cl_csno_ads_hold") && line.matches("\"?[A-Za-z0-9_]+\"?\\s+(?:\"[0-9]{1,3}\"|[0-9]{1,3})")) {
                // This branch comes before the csno_ rejection, so cl_csno_ads_hold survives with
                // a value of 1 to 3 digits.
                output.append(line).append('\n');
            } else if (lower.contains("csno_")) {
                // Every other line mentioning csno_ is dropped, including lines that the cl_
                // prefix rule further down would accept.
                continue;
            } else if ("unbindall".equals(line)) {
                // Kept only when the trimmed line is exactly unbindall.
                output.append(line).append('\n');
                continue;
            } else if ("unbind".equals(command)) {
                // Needs exactly one quoted key name.
                if (line.matches("unbind\\s+\"[A-Za-z0-9_`+\\-]{1,32}\"")) output.append(line).append('\n');
            } else if (command.matches("(?:cl_|hud_|viewmodel_|mat_|r_|snd_|m_)[A-Za-z0-9_]+|sensitivity|zoom_sensitivity_ratio_mouse|volume|fps_max|con_enable")
                    && line.matches("\"?[A-Za-z0-9_]+\"?\\s+(?:\"[-+0-9.eE ]{1,128}\"|[-+0-9.eE]{1,128})")) output.append(line).append('\n');
        }
        // Lines that match no branch are dropped, including blank lines and comments.
        return output.toString();
    }

    public static File getSettingsDir(Context context) throws IOException {
        File external = context.getExternalFilesDir(null);
        if (external == null) throw new IOException("External settings storage unavailable");
        File dir = new File(external, "settings");
        // Rejects a symlinked directory and any result whose canonical parent is not the canonical
        // external files directory.
        if (Files.isSymbolicLink(dir.toPath()) || !dir.getCanonicalFile().getParentFile().equals(external.getCanonicalFile())) throw new IOException("Unsafe settings directory");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create settings directory");
        return dir;
    }

    public static File resolveSettingsFile(File dir, String name) throws IOException {
        File target = new File(dir, name);
        // Names with separators fail: "a/b" has parent dir/a and "../x" resolves outside dir, so
        // neither canonical parent equals dir.
        if (Files.isSymbolicLink(target.toPath()) || !target.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) throw new IOException("Unsafe settings file");
        return target;
    }

    public static String readSettingsFile(File file) throws IOException {
        // The size is checked before opening, and the read loop checks it again in case the file
        // grew.
        if (!file.isFile() || file.length() > VIDEO_SETTINGS_LIMIT) throw new IOException("Settings file missing or too large");
        try (InputStream input = Files.newInputStream(file.toPath())) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) != -1) {
                if (size == 0) continue;
                if (output.size() + size > VIDEO_SETTINGS_LIMIT) throw new IOException("Settings read limit");
                output.write(buffer, 0, size);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The content goes to a temporary file in the same directory and is then atomically moved over
     * the target. The finally block removes the temporary file only if the move did not happen.
     */
    public static void writeSettingsFile(File file, String content) throws IOException {
        if (content.length() > VIDEO_SETTINGS_LIMIT) throw new IOException("Settings write limit");
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Settings parent unavailable");
        if (Files.isSymbolicLink(file.toPath())) throw new IOException("Settings link rejected");
        // Creating the temporary file in the target's own directory keeps the ATOMIC_MOVE on one
        // filesystem.
        File temp = File.createTempFile(".csno-settings-", ".tmp", parent);
        try {
            Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Unlike writeSettingsFile, it measures the limit in UTF-8 bytes, flushes to disk before the
     * move and then records the content hash. If recording the hash throws, the target has already
     * been replaced.
     */
    public static void writeVideoSettings(Context context, File target, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        if (data.length > VIDEO_SETTINGS_LIMIT) throw new IOException("Video export limit");
        File temp = File.createTempFile(".csno-video-", ".tmp", target.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(data);
                output.getFD().sync();
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            markVideoSynced(content, context);
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    public static String sha256Hex(String content) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : digest) {
                // Two lowercase hex digits per byte, 64 characters in all; for example, byte 0xAB
                // becomes "ab".
                out.append(Character.forDigit((b >>> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Video sync hash unavailable", error);
        }
    }

    public static void startSettingsWatcher(Context context, File exportDir) throws IOException {
        if (settingsWatcher != null) settingsWatcher.stopWatching();
        // The parent is created before the watcher starts, because it is the directory being
        // observed.
        File parent = ResourceStore.resolveSafe(exportDir, goldbergSavePaths[0]).getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Private settings directory unavailable");
        if (exportThread == null) {
            exportThread = new HandlerThread("csno-settings-export");
            exportThread.start();
        }
        Handler exportHandler = new Handler(exportThread.getLooper());
        // The watcher delivers this callback through exportHandler, so it runs on exportThread.
        ActionRunnable onChanged = new ActionRunnable(context, 8, exportDir);
        settingsWatcher = new ConfigFileObserver(parent.getAbsolutePath(), exportHandler, onChanged);
        settingsWatcher.startWatching();
    }

    /**
     * The stored hash is the last content both copies agreed on. When the export still has that
     * hash, the private copy wins and is pushed out if it differs. Otherwise an existing export
     * was edited and is copied in. A missing export with a stored hash means it was deleted, so
     * private state is reset. A missing export with no hash and an existing private file starts
     * the first export.
     */
    public static void syncVideoSettings(MainActivity activity, File privateVideo, File exportVideo) throws IOException {
        SharedPreferences prefs = activity.getSharedPreferences("csno_editable_settings", Context.MODE_PRIVATE);
        String syncedHash = prefs.getString("video_synced_sha256", "");
        if (exportVideo.isFile()) {
            String exported = readSettingsFile(exportVideo);
            // An empty hash never matches, so the first sync with an existing export always
            // imports it.
            if (!syncedHash.isEmpty() && syncedHash.equals(sha256Hex(exported)) && privateVideo.isFile()) {
                String privateVideoText = readSettingsFile(privateVideo);
                if (!privateVideoText.equals(exported)) writeVideoSettings(activity, exportVideo, privateVideoText);
                return;
            }
            writeSettingsFile(privateVideo, exported);
            markVideoSynced(exported, activity);
        } else if (exportVideo.exists()) {
            // The export path exists but is not a regular file.
            throw new IOException("Expected video settings file");
        } else if (!syncedHash.isEmpty()) {
            // The quality preferences are cleared and the hash is removed, so the next run takes
            // the first-export path.
            Files.deleteIfExists(privateVideo.toPath());
            if (!activity.getSharedPreferences("csno_quality", Context.MODE_PRIVATE).edit().clear().commit()) {
                throw new IOException("Quality reset state not saved");
            }
            if (!prefs.edit().remove("video_synced_sha256").commit()) throw new IOException("Video reset state not saved");
        } else if (privateVideo.isFile()) writeVideoSettings(activity, exportVideo, readSettingsFile(privateVideo));
    }

    /**
     * A failed commit is reported as an IOException.
     */
    public static void markVideoSynced(String exported, Context context) throws IOException {
        if (!context.getSharedPreferences("csno_editable_settings", Context.MODE_PRIVATE)
                .edit().putString("video_synced_sha256", sha256Hex(exported)).commit()) throw new IOException("Video sync state not saved");
    }

    /**
     * Synchronized on the class so that concurrent saves do not interleave. The preference is
     * committed first, and any failure while exporting is only logged, so the preference still
     * holds the value. A null json is stored and exported as "{}".
     */
    public static synchronized void saveTouchPreferences(Context context, String prefKey, String json) {
        SharedPreferences prefs = context.getSharedPreferences("csno_touch", Context.MODE_PRIVATE);
        prefs.edit().putString(prefKey, json == null ? "{}" : json).commit();
        try {
            File settingsDir = getSettingsDir(context);
            // The key "layout" goes to the touch-layout file; every other key goes to the
            // aim-and-gyro file.
            String fileName = "layout".equals(prefKey)
                    ? "01-touch-layout.json" : "02-aim-and-gyro.json";
            File target = resolveSettingsFile(settingsDir, fileName);
            // Re-serialised with 2-space indentation; malformed json throws here and is logged,
            // after the raw string has already been stored.
            writeSettingsFile(target, json == null ? "{}" : new JSONObject(json).toString(2));
        } catch (Exception e) {
            Log.w("CsnoSettings", "Could not export touch preferences", e);
        }
    }

    /**
     * Loads an exported JSON file into preferences. Exceptions propagate and leave the preference
     * unchanged.
     */
    public static void loadTouchPreferences(MainActivity activity, File settingsDir, String fileName, String prefKey, boolean publicJson)
            throws IOException, JSONException {
        SharedPreferences prefs = activity.getSharedPreferences("csno_touch", Context.MODE_PRIVATE);
        File target = resolveSettingsFile(settingsDir, fileName);
        // When publicJson is set and the file is absent, the file is first seeded from the stored
        // preference, or from "{}".
        if (publicJson && !target.exists()) {
            writeSettingsFile(target, prefs.getString(prefKey, "{}"));
        }
        if (!target.isFile()) {
            // A missing or non-regular file clears the stored preference.
            prefs.edit().remove(prefKey).commit();
            return;
        }
        String exported = readSettingsFile(target);
        // Limits the content to 65536 characters, far below the 1 MiB read cap.
        if (exported.length() > 65536) throw new IOException("JSON settings limit");
        // Parsed only to reject malformed JSON before it is stored.
        new JSONObject(exported);
        prefs.edit().putString(prefKey, exported).commit();
    }

    /**
     * "system" is matched first because systemDriver is not in allDrivers; an unknown or null id
     * returns null.
     */
    public static GpuDriver findDriverById(String driverId) {
        if ("system".equals(driverId)) {
            return systemDriver;
        }
        for (GpuDriver driver : allDrivers) {
            if (driver.id.equals(driverId)) {
                return driver;
            }
        }
        return null;
    }

    public static VulkanDriverInfo createManualDriver(VulkanDriverInfo auto, String driverId) {
        GpuDriver selected = findDriverById(driverId);
        // Returns null for an unknown id, a driver that does not support auto.gpuModel (the system
        // driver is exempt) or an auto result whose isLegacy is false.
        if (selected == null || (selected != systemDriver && !selected.supportsGpu(auto.gpuModel)) || !auto.isLegacy) return null;
        return new VulkanDriverInfo(selected.id, auto.gpuModel, false, true,
                "用户选择：" + selected.displayName, auto.catalogRows);
    }

    public static String getDriverCacheKey(VulkanDriverInfo driver, VulkanDriverInfo baseDefault, boolean isManualOverride) {
        // A manual override whose driver differs from the default is keyed by the default's model,
        // name and hash prefix.
        if (isManualOverride && !driver.driverName.equals(baseDefault.driverName)) {
            // An empty hash is written as "system"; any other hash contributes its first 8
            // characters.
            String sha = baseDefault.sha256.isEmpty() ? "system" : baseDefault.sha256.substring(0, 8);
            return "csno_gpu_manual_" + baseDefault.gpuModel + "_" + baseDefault.driverName + "_" + sha;
        }
        if (driver.driverName.equals("t19")) {
            // t19 gets a fixed key only for gpuModel 610 when isForced is set; otherwise the model
            // is embedded, so 640 gives csno_gpu_t19_640_ddda2554.
            return driver.gpuModel == 610 && driver.isForced
                    ? "csno_gpu_610_t19_ddda2554"
                    : "csno_gpu_t19_" + driver.gpuModel + "_ddda2554";
        }
        if (driver.driverName.equals("vauzi613")) return "csno_gpu_613_vauzi41_471e1de9";
        // Every other driver shares this key.
        return "csno_gpu";
    }

}
