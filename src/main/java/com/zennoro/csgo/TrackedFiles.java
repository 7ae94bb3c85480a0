package com.zennoro.csgo;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Fingerprints of the engine settings files the app itself has written, kept in the
 * {@code csno_tracked_files} preferences; callers hold the class lock.
 */
public final class TrackedFiles {

    /** Tracked files, in the order of {@link SettingsManager#goldbergSavePaths}. */
    public static final String[] keys = {"config.cfg", "video.txt"};

    private TrackedFiles() {}

    /** All stored fingerprints, by key. */
    public static Map<String, String> load(Context ctx) {
        Map<String, String> loaded = new HashMap<>();
        for (Map.Entry<String, ?> e : ctx.getSharedPreferences("csno_tracked_files", Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            if (e.getValue() instanceof String) loaded.put(e.getKey(), (String) e.getValue());
        }
        return loaded;
    }

    /** The key with its stored fingerprint ("" if none). */
    public static Map.Entry<String, String> entryFor(Map<String, String> loaded, String key) {
        String stored = loaded.get(key);
        return new AbstractMap.SimpleEntry<>(key, stored == null ? "" : stored);
    }

    /** SHA-256 of the file content as lower-case hex; "" if the file does not exist. */
    public static String fingerprint(File file) throws IOException {
        if (!file.isFile()) return "";
        try {
            return SelfTestHelper.sha256Hex(Files.readAllBytes(file.toPath()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Stores the new fingerprint for the entry's key. */
    public static void update(Context ctx, Map.Entry<String, String> entry, String fingerprint) throws IOException {
        entry.setValue(fingerprint);
        if (!ctx.getSharedPreferences("csno_tracked_files", Context.MODE_PRIVATE).edit()
                .putString(entry.getKey(), fingerprint).commit()) throw new IOException("Tracked file state not saved");
    }
}
