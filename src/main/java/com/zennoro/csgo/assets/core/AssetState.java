package com.zennoro.csgo.assets.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/** What the cache directory contains and whether that matches the pinned CS:GO manifest. */
public final class AssetState {

    public static final String MARKER = ".zennoro_assets.properties";
    /** One "size\trelative-path" line per installed file; lets verification use
     *  stat() instead of reading gigabytes. */
    public static final String FILE_LIST = ".zennoro_assets.files";

    /** Key files of the install. */
    public static final String[] KEY_FILES = {
            "csgo/gameinfo.txt",
            "csgo/pak01_dir.vpk",
            "csgo/panorama/code.pbin",
            "csgo/maps/de_dust2.bsp",
            "csgo/resource/csgo_english.txt",
            "platform/shaders/fxc/vertexlit_and_unlit_generic_ps30.vcs",
    };

    private AssetState() {
    }

    /** True when {@link #why} finds nothing wrong with the cache. */
    public static boolean isComplete(File cacheCsgoDir) {
        return why(cacheCsgoDir) == null;
    }

    /** Why the cache is not (yet) usable, or null when it is. Kept next to
     *  {@link #isComplete} so the verdict and the log line it produces cannot drift
     *  apart. */
    public static String why(File cacheCsgoDir) {
        File marker = new File(cacheCsgoDir, MARKER);
        if (!marker.isFile()) {
            return "no marker";
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(marker)) {
            p.load(in);
        } catch (IOException e) {
            return "marker unreadable";
        }
        // The marker must name exactly the pinned manifest; a missing "manifest" key compares as
        // null and lands here too, reported as "other manifest null".
        if (!String.valueOf(8472803367147551147L).equals(p.getProperty("manifest"))) {
            return "other manifest " + p.getProperty("manifest");
        }
        // A marker written by an older post-install step counts as incomplete.
        int postinstall = 0;
        try {
            postinstall = Integer.parseInt(p.getProperty("postinstall", "0"));
        } catch (NumberFormatException ignored) {
            // garbage in the marker counts as version 0
        }
        // Version 1 is what writeComplete stores, so any marker from an earlier post-install step
        // forces a rerun.
        if (postinstall < 1) {
            return "post-install v" + postinstall + " < v1";
        }

        // Every size.* entry in the marker must match the file on disk.
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            String key = e.getKey().toString();
            if (!key.startsWith("size.")) {
                continue;
            }
            // The path is the key minus its five-character "size." prefix, resolved against the
            // cache dir.
            File f = new File(cacheCsgoDir, key.substring(5));
            long want;
            try {
                want = Long.parseLong(e.getValue().toString());
            } catch (NumberFormatException ex) {
                return "bad marker line " + key;
            }
            // A key file that is present but differs in length by even one byte fails the whole
            // cache.
            if (!f.isFile() || f.length() != want) {
                return "missing/changed " + key.substring(5);
            }
        }
        File fileList = new File(cacheCsgoDir, FILE_LIST);
        if (!fileList.isFile()) {
            return "no file list";
        }
        int counted = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(fileList), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                // A line with no tab or with an empty size field is skipped, not counted; a
                // non-numeric size aborts with "file list unreadable".
                if (tab <= 0) {
                    continue;
                }
                long expected = Long.parseLong(line.substring(0, tab));
                String rel = line.substring(tab + 1);
                counted++;
                File f = new File(cacheCsgoDir, rel);
                if (!f.isFile()) {
                    return "missing " + rel;
                }
                // Small and volatile files only have to exist; the rest must also keep
                // the size the manifest promised.
                if (expected >= 64 * 1024 && !DepotSpec.isVolatile(rel) && f.length() != expected) {
                    return "size changed " + rel + " (" + f.length() + " != " + expected + ")";
                }
            }
        } catch (IOException | NumberFormatException e) {
            return "file list unreadable";
        }
        // A list with no valid lines would otherwise pass every check, so an empty listing counts
        // as incomplete.
        if (counted == 0) {
            return "empty file list";
        }
        return null;
    }

    /** Records a successful completion (paths relative to the cache dir). The listing
     *  is rewritten whole so removed files drop out. */
    public static void writeComplete(File cacheCsgoDir, int filesInstalled, long bytesWritten,
                                     Map<String, Long> keyFileSizes,
                                     Map<String, Long> allFileSizes) throws IOException {
        // The listing goes to a .tmp file first so a crash mid-write never leaves a truncated list
        // under the real name.
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(new File(cacheCsgoDir, FILE_LIST + ".tmp")),
                StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Long> e : allFileSizes.entrySet()) {
                w.write(e.getValue() + "\t" + e.getKey() + '\n');
            }
        }
        File list = new File(cacheCsgoDir, FILE_LIST);
        // The old list is deleted first because renameTo may refuse to overwrite an existing file
        // on some platforms.
        list.delete();
        if (!new File(cacheCsgoDir, FILE_LIST + ".tmp").renameTo(list)) {
            throw new IOException("cannot write " + list);
        }

        // The marker is written only after the file list is in place, so a valid marker always has
        // a list beside it.
        Properties p = new Properties();
        p.setProperty("app", String.valueOf(730));
        p.setProperty("depot", String.valueOf(731));
        p.setProperty("manifest", String.valueOf(8472803367147551147L));
        p.setProperty("label", "CS:GO 1.37.1.9 (build 4272746, 2019-10-09)");
        p.setProperty("files", String.valueOf(filesInstalled));
        p.setProperty("bytes", String.valueOf(bytesWritten));
        p.setProperty("postinstall", String.valueOf(1));
        p.setProperty("completed", String.valueOf(System.currentTimeMillis()));
        for (Map.Entry<String, Long> e : keyFileSizes.entrySet()) {
            // Keys are "size." plus the relative path, the form why() strips back off.
            p.setProperty("size." + e.getKey(), String.valueOf(e.getValue()));
        }
        File tmp = new File(cacheCsgoDir, MARKER + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, "zennoro asset downloader: depot 731 manifest 8472803367147551147 complete");
        }
        File marker = new File(cacheCsgoDir, MARKER);
        marker.delete();
        // If this rename fails, no marker remains (it was deleted above), so the cache reads as
        // incomplete instead of stale.
        if (!tmp.renameTo(marker)) {
            throw new IOException("cannot write " + marker);
        }
    }

    /** Removes the marker (not the data). */
    public static void invalidate(File cacheCsgoDir) {
        // Deleting the marker alone is enough for why() to report "no marker"; the downloaded data
        // stays for reuse.
        new File(cacheCsgoDir, MARKER).delete();
    }
}
