/*
 * Copies a bundled asset tree into the app's files directory, re-copying only when the stored
 * version stamp differs from the current version code, and points a font link in the page's fonts
 * folder at a readable system font. Shared preferences keep a failure counter tied to one version:
 * starting() adds one per process and ready() clears it. usable() reads that counter but only
 * logs, always returning true. The directory path and ready flag are process-wide volatile
 * statics, so starting() is expected before ready().
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Stages the boot package (the download page) from the APK assets into the
// app's files dir and counts starts that never reported the page as ready.
final class CsnoBoot {
    private static final String TAG = "CsnoBoot";
    private static final String PREFS = "csno_boot";
    private static final String ASSET_DIR = "csno_boot";

    /**
     * Cleared by starting() and set by ready(); volatile so a flag set on one thread is seen on
     * others.
     */
    private static volatile boolean sReady;

    private CsnoBoot() {
    }

    /**
     * Null until the first starting(); once set, later starting() calls return early, so the
     * counter grows at most once per process.
     */
    private static volatile String sDir;

    static String dir() {
        return sDir;
    }

    // The boot package is always used; repeated failures on this version are
    // only logged.
    static boolean usable(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long build = versionCode(ctx);
        // The counter only counts when fail_build matches this version: with fail_build 41 and
        // version 42, f is 0 whatever fails holds.
        int f = p.getLong("fail_build", -1) == build ? p.getInt("fails", 0) : 0;
        if (f >= 2) {
            Log.w(TAG, "boot package failed " + f + " times on this version: still the boot package (no Java screen)");
        }
        return true;
    }

    // Copies the boot package into files/csno_boot once per app version (stamped
    // in .csno_boot_build) and links a system font for the page.
    static File prepare(Context ctx) {
        File dst = new File(ctx.getFilesDir(), ASSET_DIR);
        File stamp = new File(dst, ".csno_boot_build");
        String want = String.valueOf(versionCode(ctx));
        try {
            // readSmall returns null for a missing stamp, so a fresh install copies; the stamp is
            // written last, so a copy cut short is redone on the next start.
            if (!want.equals(readSmall(stamp))) {
                long t = System.currentTimeMillis();
                // Clears files left by an older version before the new copy.
                deleteTree(dst);
                int n = copyTree(ctx.getAssets(), ASSET_DIR, dst);
                if (n == 0) throw new IOException("no boot package in the APK");
                File res = new File(dst, "csgo/Resource");
                // The relative target makes csgo/Resource resolve to its sibling csgo/resource.
                if (!res.exists()) Os.symlink("resource", res.getAbsolutePath());
                linkSystemFont(new File(dst, "csgo/panorama/fonts"));
                try (OutputStream o = new FileOutputStream(stamp)) {
                    o.write(want.getBytes("UTF-8"));
                }
                Log.i(TAG, "boot package: " + n + " files in " + (System.currentTimeMillis() - t) + " ms -> " + dst);
            } else {
                // The font link is checked on every start.
                linkSystemFont(new File(dst, "csgo/panorama/fonts"));
            }
            return dst;
        } catch (Throwable e) {
            Log.e(TAG, "boot package unavailable", e);
            return null;
        }
    }

    // System fonts tried in order for the page's system_ui.ttc link.
    private static final String[] SYSTEM_FONTS = {
            "/system/fonts/NotoSansCJK-Regular.ttc",
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/NotoSansHans-Regular.otf",
            "/system/fonts/SysSans-Hans-Regular.ttf",
            "/system/fonts/DroidSansFallback.ttf",
            "/system/fonts/Roboto-Regular.ttf",
    };

    private static void linkSystemFont(File fonts) {
        if (!fonts.isDirectory() && !fonts.mkdirs()) return;
        File link = new File(fonts, "system_ui.ttc");
        for (String src : SYSTEM_FONTS) {
            if (!new File(src).canRead()) continue;
            String cur = null;
            // readlink throws when the link is absent or not a symlink, leaving cur null so a new
            // link is made.
            try { cur = Os.readlink(link.getAbsolutePath()); } catch (Exception ignored) {}
            try {
                // An existing correct link is left alone, which keeps the check on each start
                // cheap.
                if (src.equals(cur)) return;
                // The old entry must go first because symlink fails on an existing path; any
                // failure moves on to the next font.
                link.delete();
                Os.symlink(src, link.getAbsolutePath());
                Log.i(TAG, "page font -> " + src);
                return;
            } catch (Exception e) {
                Log.w(TAG, "font link " + src + ": " + e);
            }
        }
    }

    // Recursive asset copy: an asset path without children is copied as a file.
    // Returns the number of files copied.
    private static int copyTree(AssetManager am, String path, File dst) throws IOException {
        // list gives no children for a plain file, which is how files are told apart from
        // directories here.
        String[] kids = am.list(path);
        if (kids == null || kids.length == 0) {
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("mkdir " + parent);
            }
            try (InputStream in = am.open(path); OutputStream out = new FileOutputStream(dst)) {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
            return 1;
        }
        int n = 0;
        for (String k : kids) n += copyTree(am, path + "/" + k, new File(dst, k));
        return n;
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static String readSmall(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[64];
            int n = in.read(b);
            // At most 64 bytes are read and trimmed; an empty file gives null, like a read error.
            return n > 0 ? new String(b, 0, n, "UTF-8").trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    // Counts a start against the current version until ready() resets the
    // counter.
    static void starting(Context ctx, File dir) {
        if (sDir != null) return;
        sDir = dir.getAbsolutePath();
        sReady = false;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long build = versionCode(ctx);
        int f = p.getLong("fail_build", -1) == build ? p.getInt("fails", 0) : 0;
        // commit writes synchronously, so this start is counted even if the process dies before
        // ready().
        p.edit().putLong("fail_build", build).putInt("fails", f + 1).commit();
    }

    static void ready(Context ctx) {
        if (sReady) return;
        sReady = true;
        // Only fails is reset; fail_build keeps the current version.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("fails", 0).apply();
        Log.i(TAG, "download page is up");
    }

    static boolean isReady() {
        return sReady;
    }

    // Records two failures for the current version.
    static void markBroken(Context ctx) {
        // A count of 2 reaches the threshold that usable() logs on.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("fail_build", versionCode(ctx)).putInt("fails", 2).commit();
    }

    private static long versionCode(Context ctx) {
        try {
            return GpuDriver.appVersionCode(ctx);
        } catch (Exception e) {
            // With -1, a missing fail_build (default -1) counts as a match, and the stamp becomes
            // "-1".
            return -1;
        }
    }
}
