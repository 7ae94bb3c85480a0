/*
 * Reads, adjusts and rewrites the engine's video.txt, a quoted key-value block under the game
 * root, from a fixed table of graphics presets. apply looks up a preset, starts from the file or a
 * bundled template, computes the target keys with values(), splices them into the text with
 * merged(), replaces the file through a temporary copy, records the choice and restarts.
 * fixBeforeStart changes only the keys that must hold at launch and leaves everything else alone.
 * statusJson recovers the active preset by recomputing every preset and comparing it with the
 * file. The three paths share the "csno_quality" preferences: queue_bad, preset and res.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Graphics presets: writes Source 1 video config file.
 */
final class CsnoQuality {

    private static final String TAG = "CsnoQuality";
    /**
     * SharedPreferences file holding the queue_bad flag, the id of the last applied preset and its
     * resolution string.
     */
    private static final String PREFS = "csno_quality";
    /**
     * Resolved against MainActivity.resolveGameRoot for the live file, and under the "csno_boot/"
     * asset folder for the template.
     */
    static final String VIDEO_TXT = "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt";

    // id, label, defaultres, mat_antialias, mat_software_aa_strength, csm_quality_level,
    // gpu_level, cpu_level, gpu_mem_level, mat_forceaniso
    private static final Object[][] PRESETS = {
            {"high",   "High",     1920, 2, 0, 1, 1, 1, 1, 2},
            {"mid",    "Medium",   1600, 0, 1, 0, 0, 0, 1, 1},
            {"low",    "Low",      1280, 0, 0, 0, 0, 0, 0, 1},
            {"lowest", "Very Low",  960, 0, 0, 0, 0, 0, 0, 0},
    };

    /**
     * Matches a line that holds only a quoted key and a quoted, possibly empty value. For example,
     * tab "setting.mat_vsync" tab tab "1" gives key setting.mat_vsync and value 1. Brace lines,
     * headers and anything else fail the match and are copied through unchanged by merged.
     */
    private static final Pattern KV = Pattern.compile(
            "^\\s*\"([^\"]+)\"\\s+\"([^\"]*)\"\\s*$");

    private CsnoQuality() {}

    /**
     * Linear search on the id column; an unknown id gives null, which apply reports as "unknown
     * preset".
     */
    private static Object[] find(String id) {
        for (Object[] p : PRESETS) if (p[0].equals(id)) return p;
        return null;
    }

    /**
     * Always returns long side over short side, so the result is at least 1 in either orientation.
     * It tries the engine surface size first, then the display metrics. If both are unavailable or
     * throw, it falls back to a fixed 2400/1090, about 2.20.
     */
    private static float aspect(Context ctx) {
        try {
            android.view.SurfaceView sv = MainActivity.engineSurface();
            if (sv != null && sv.getWidth() > 0 && sv.getHeight() > 0) {
                int w = sv.getWidth(), h = sv.getHeight();
                return (float) Math.max(w, h) / Math.min(w, h);
            }
            android.util.DisplayMetrics m =
                    ctx.getResources().getDisplayMetrics();
            if (m.widthPixels > 0 && m.heightPixels > 0) {
                return (float) Math.max(m.widthPixels, m.heightPixels)
                        / Math.min(m.widthPixels, m.heightPixels);
            }
        } catch (Throwable ignored) {}
        return 2400f / 1090f;
    }

    /**
     * Rounds width divided by aspect to an even number, then clamps it between 360 and the width.
     * With aspect 2.2: 1920 gives 1920/2.2/2 = 436.4, rounded to 436, times 2 = 872; 960 gives
     * 436.
     */
    private static int heightFor(Context ctx, int width) {
        int height =
                Math.round(width / aspect(ctx) / 2f) * 2;
        return Math.max(360, Math.min(height, width));
    }

    /**
     * Keeps roughly the preset's pixel count but adopts the aspect already stored in the file when
     * it differs from native by more than 0.05. Example with native 2.2 and width 1600: the base
     * is 1600x728. A stored 1920x1080 (1.778) gives w = sqrt(1600*728*1.778)/2 = 719.5, rounded to
     * 720, times 2 = 1440, and h = 1440/1.778/2 = 405, times 2 = 810. That yields 1440x810.
     */
    private static int[] presetSize(Context ctx, int width, Map<String, String> current) {
        float nativeAspect = aspect(ctx);
        int height = heightFor(ctx, width);
        float gameAspect = nativeAspect;
        try {
            // A missing or non-numeric key makes parseInt throw; the catch below keeps the native
            // aspect.
            int dw = Integer.parseInt(current.get("setting.defaultres"));
            int dh = Integer.parseInt(current.get("setting.defaultresheight"));
            if (dw > 0 && dh > 0) {
                float value = (float) dw / dh;
                if (Math.abs(value - nativeAspect) > 0.05f) gameAspect = value;
            }
        } catch (Throwable ignored) {}
        // Exact float equality holds only when gameAspect was never reassigned, so this is the
        // native-aspect case.
        if (gameAspect == nativeAspect) return new int[]{width, height};
        int w = (int) Math.round(Math.sqrt(((double) width) * height * gameAspect) / 2.0) * 2;
        int h = Math.round(w / gameAspect / 2f) * 2;
        return new int[]{w, h};
    }

    /**
     * Null text yields an empty map; when a key repeats, the later line wins.
     */
    private static Map<String, String> parse(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null) return out;
        for (String line : text.split("\r?\n")) {
            Matcher m = KV.matcher(line);
            if (m.matches()) out.put(m.group(1), m.group(2));
        }
        return out;
    }

    /**
     * Returns null on any failure, including a missing file, and callers treat null as "no file".
     */
    private static String read(File f) {
        try (InputStream in = new java.io.FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Fallback when the asset cannot be opened: a minimal block that already carries the vsync and
     * fullscreen values fixBeforeStart enforces.
     */
    private static String bootTemplate(Context ctx) {
        try (InputStream in = ctx.getAssets().open("csno_boot/" + VIDEO_TXT)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "\"VideoConfig\"\n{\n\t\"setting.mat_vsync\"\t\t\"1\"\n"
                    + "\t\"setting.fullscreen\"\t\t\"0\"\n}\n";
        }
    }

    /**
     * Once blackScreen sets this flag, both fixBeforeStart and values write mat_queue_mode 0
     * instead of -1.
     */
    private static boolean queueBad(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("queue_bad", false);
    }

    /** Remember after a black screen that mat_queue_mode must be written as 0. */
    static void blackScreen(Context ctx) {
        // commit() writes synchronously, so the flag is on disk before this returns.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("queue_bad", true).commit();
    }

    /** Correct forced video.txt keys before the engine starts. */
    static void fixBeforeStart(Context ctx, boolean leiaLaunch) {
        try {
            File f = new File(MainActivity.resolveGameRoot(ctx), VIDEO_TXT);
            String text = read(f);
            // An absent or blank file is left untouched; unlike apply, no template is written
            // here.
            if (text == null || text.trim().isEmpty()) return;
            Map<String, String> current = new LinkedHashMap<>();
            for (String line : text.split("\r?\n")) {
                Matcher m = KV.matcher(line);
                if (m.matches()) current.put(m.group(1), m.group(2));
            }
            // Only keys whose value differs are collected, so a file that already conforms is not
            // rewritten (see the early return below).
            Map<String, String> fixes = new LinkedHashMap<>();
            String wantQueue = queueBad(ctx) ? "0" : "-1";
            if (!wantQueue.equals(current.get("setting.mat_queue_mode"))) {
                fixes.put("setting.mat_queue_mode", wantQueue);
            }
            if (!"0".equals(current.get("setting.fullscreen"))) {
                fixes.put("setting.fullscreen", "0");
            }
            if (!"1".equals(current.get("setting.mat_vsync"))) {
                fixes.put("setting.mat_vsync", "1");
            }
            if (!"0".equals(current.get("setting.mat_motion_blur_enabled"))) {
                fixes.put("setting.mat_motion_blur_enabled", "0");
            }
            // A setting. key takes precedence over its setauto. twin. In a leia launch, hardware
            // AA above 1 is swapped for software AA strength 1. Otherwise it is switched off
            // without software AA, unless the stored preset is high.
            if (leiaLaunch) {
                String lv = current.containsKey("setting.mat_antialias")
                        ? current.get("setting.mat_antialias")
                        : current.get("setauto.mat_antialias");
                if (lv != null && !"0".equals(lv) && !"1".equals(lv)) {
                    fixes.put("setting.mat_antialias", "0");
                    fixes.put("setting.mat_aaquality", "0");
                    fixes.put("setting.mat_software_aa_strength", "1");
                }
            } else if (!"high".equals(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("preset", ""))) {
                String lv = current.containsKey("setting.mat_antialias")
                        ? current.get("setting.mat_antialias")
                        : current.get("setauto.mat_antialias");
                if (lv != null && !"0".equals(lv) && !"1".equals(lv)) {
                    fixes.put("setting.mat_antialias", "0");
                    fixes.put("setting.mat_aaquality", "0");
                }
            }
            // GPU-specific corrections; empty unless Turnip runs on model 740.
            fixes.putAll(turnip740(current));
            if (fixes.isEmpty()) return;
            String out = merged(text, fixes);
            // Writes a hidden temp file in the same directory, syncs it, then renames it over
            // video.txt, so the file is swapped whole rather than truncated in place.
            File tmp = new File(f.getParentFile(), ".video.txt.tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(out.getBytes(StandardCharsets.UTF_8));
                fos.getFD().sync();
            }
            if (tmp.renameTo(f)) {
                Log.i(TAG, "video.txt before start: " + fixes);
            }
        } catch (Throwable t) {
            // Errors are logged and swallowed, so the launch continues with the file as it was.
            Log.w(TAG, "fixBeforeStart: " + t);
        }
    }

    /**
     * Builds the complete key set for preset p and uses current only to choose the aspect. When
     * Turnip drives this run, hardware AA becomes software AA strength 1. On a Turnip 740, High
     * therefore ends with antialias 0, soft AA 1, csm/gpu/cpu levels 0 and forceaniso 1.
     */
    private static Map<String, String> values(Context ctx, Object[] p, Map<String, String> current) {
        Map<String, String> out = new LinkedHashMap<>();
        int width = (Integer) p[2];
        int antialias = (Integer) p[3];
        int softAaStrength = (Integer) p[4];
        if (antialias > 0 && GpuDriver.turnipThisRun()) {
            softAaStrength = 1;
            antialias = 0;
        }
        int[] size = presetSize(ctx, width, current);
        out.put("setting.defaultres", String.valueOf(size[0]));
        out.put("setting.defaultresheight", String.valueOf(size[1]));
        out.put("setting.mat_antialias", String.valueOf(antialias));
        out.put("setting.mat_aaquality", "0");
        out.put("setting.mat_software_aa_strength", String.valueOf(softAaStrength));
        out.put("setting.mat_queue_mode", queueBad(ctx) ? "0" : "-1");
        out.put("setting.csm_quality_level", String.valueOf(p[5]));
        out.put("setting.gpu_level", String.valueOf(p[6]));
        out.put("setting.cpu_level", String.valueOf(p[7]));
        out.put("setting.gpu_mem_level", String.valueOf(p[8]));
        out.put("setting.mat_forceaniso", String.valueOf(p[9]));
        out.put("setting.mat_motion_blur_enabled", "0");
        out.put("setting.mat_vsync", "1");
        out.put("setting.mat_triplebuffered", "0");
        out.put("setting.fullscreen", "0");
        // out holds only setting. keys here, so turnip740 reads the values just computed.
        out.putAll(turnip740(out));
        return out;
    }

    /**
     * Corrections for Turnip on GPU model 740: csm/gpu/cpu_level 1 becomes 0
     * and mat_forceaniso above 1 becomes 1. Empty on other drivers and models.
     */
    static Map<String, String> turnip740(Map<String, String> current) {
        Map<String, String> fixes = new LinkedHashMap<>();
        // Any other driver or model gets an empty map, which leaves callers' values unchanged.
        if (!GpuDriver.turnipThisRun() || GpuDriver.model() != 740) return fixes;
        for (String key : new String[]{"csm_quality_level", "gpu_level", "cpu_level"}) {
            // Looks up setting.X, falling back to setauto.X; a key present in neither gives null
            // and no correction.
            String v = current.get((current.containsKey("setting." + key)
                    ? "setting." : "setauto.") + key);
            if ("1".equals(v)) fixes.put("setting." + key, "0");
        }
        String aniso = current.containsKey("setting.mat_forceaniso")
                ? current.get("setting.mat_forceaniso")
                : current.get("setauto.mat_forceaniso");
        if (aniso != null && !"0".equals(aniso) && !"1".equals(aniso)) {
            fixes.put("setting.mat_forceaniso", "1");
        }
        return fixes;
    }

    /** Merge values into the original text and remove setauto duplicates for the same keys. */
    static String merged(String text, Map<String, String> vals) {
        List<String> out = new ArrayList<>();
        Map<String, String> pending = new LinkedHashMap<>(vals);
        // Ends as the index of the last line that is just "}"; the remaining values are inserted
        // there.
        int rbrace = -1;
        // The -1 limit keeps trailing empty strings, so a final newline survives the join.
        for (String line : text.split("\r?\n", -1)) {
            Matcher m = KV.matcher(line);
            // Drops setauto.X whenever setting.X is among vals, so the engine does not see both;
            // substring(8) strips the 8-character "setauto." prefix.
            if (m.matches() && m.group(1).startsWith("setauto.")
                    && vals.containsKey("setting." + m.group(1).substring(8))) {
                continue;
            }
            // Only the first line of a pending key is rewritten in place; it is then removed from
            // pending, so later duplicates pass through unchanged.
            if (m.matches() && pending.containsKey(m.group(1))) {
                String key = m.group(1);
                out.add("\t\"" + key + "\"\t\t\""
                        + pending.remove(key) + "\"");
                continue;
            }
            // Records the size before adding, which is the brace's own index, so insertion lands
            // just above it.
            if (line.trim().equals("}")) rbrace = out.size();
            out.add(line);
        }
        // Without a closing brace, the whole text is discarded and replaced by a fresh VideoConfig
        // block holding every value; index 2 is its "}".
        if (rbrace < 0) {
            out.clear();
            out.add("\"VideoConfig\"");
            out.add("{");
            out.add("}");
            pending = new LinkedHashMap<>(vals);
            rbrace = 2;
        }
        List<String> add = new ArrayList<>();
        for (Map.Entry<String, String> kv : pending.entrySet()) {
            add.add("\t\"" + kv.getKey() + "\"\t\t\"" + kv.getValue() + "\"");
        }
        // Keys not found in the text are added in vals order just before the closing brace.
        out.addAll(rbrace, add);
        StringBuilder sb = new StringBuilder();
        // Lines are rejoined with \n, so CRLF input comes out with LF endings.
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(out.get(i));
        }
        return sb.toString();
    }

    /** Write the preset and restart the engine. */
    static String apply(Context ctx, String id) {
        // The id is trimmed and null becomes "", which matches no preset.
        Object[] p = find(id == null ? "" : id.trim());
        if (p == null) return "unknown preset";
        try {
            File f = new File(MainActivity.resolveGameRoot(ctx), VIDEO_TXT);
            String text = read(f);
            // A missing or blank file is rebuilt from the bundled template.
            if (text == null || text.trim().isEmpty()) text = bootTemplate(ctx);
            // The parsed file supplies the stored resolution, so the preset keeps the aspect
            // already in use.
            Map<String, String> vals = values(ctx, p, parse(text));
            String out = merged(text, vals);
            File dir = f.getParentFile();
            // A missing parent directory is created; failure is reported as a string rather than
            // thrown.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return "cannot create " + dir;
            }
            File tmp = new File(dir, ".video.txt.tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(out.getBytes(StandardCharsets.UTF_8));
                fos.getFD().sync();
            }
            // Preferences are updated only after a successful rename; res is stored as, for
            // example, "1440x810".
            if (!tmp.renameTo(f)) return "cannot write video.txt";
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("preset", (String) p[0])
                    .putString("res", vals.get("setting.defaultres") + "x"
                            + vals.get("setting.defaultresheight"))
                    .commit();
            Log.i(TAG, "preset " + p[0] + " (" + p[1] + "): " + vals + " -> restart");
            // Runs after the file and preferences are committed, so the restarted engine reads the
            // new values.
            CsnoDownload.restart(ctx);
            return "ok";
        } catch (Throwable t) {
            Log.w(TAG, "apply " + id + ": " + t);
            return "error " + t;
        }
    }

    /** Detect the current preset from the file's comparable keys. */
    private static String current(Context ctx, Map<String, String> vals) {
        // Tries presets in table order and returns the first whose computed keys all equal the
        // file's setting. values; "" if none matches. Height, triple buffering, queue mode,
        // fullscreen and motion blur are skipped because they are forced, or follow from the
        // width. Setauto-only keys never match, and results depend on the driver and queue_bad, as
        // in values.
        for (Object[] p : PRESETS) {
            Map<String, String> want = values(ctx, p, vals);
            boolean ok = true;
            for (Map.Entry<String, String> e : want.entrySet()) {
                String k = e.getKey();
                if (k.equals("setting.defaultresheight")
                        || k.equals("setting.mat_triplebuffered")
                        || k.equals("setting.mat_queue_mode")
                        || k.equals("setting.fullscreen")
                        || k.equals("setting.mat_motion_blur_enabled")) continue;
                if (!e.getValue().equals(vals.get(k))) { ok = false; break; }
            }
            if (ok) return (String) p[0];
        }
        return "";
    }

    /** Medium when the GL renderer name matches one of the listed GPUs, low otherwise. */
    private static String recommended(Context ctx) {
        // Substring match on the renderer string; a null renderer gives low.
        String r = CsnoReporter.glRenderer(ctx);
        if (r != null && (r.contains("830") || r.contains("840")
                || r.contains("750") || r.contains("Immortalis")
                || r.contains("G1-Ultra"))) {
            return "mid";
        }
        return "low";
    }

    /** Status for the overlay: current, recommended, and device refresh rates. */
    static String statusJson(Context ctx) {
        try {
            File f = new File(MainActivity.resolveGameRoot(ctx), VIDEO_TXT);
            String text = read(f);
            Map<String, String> vals = new LinkedHashMap<>();
            // Same line parsing as parse(); a missing file leaves the map empty, giving current ""
            // and res "".
            if (text != null) for (String line : text.split("\r?\n")) {
                Matcher m = KV.matcher(line);
                if (m.matches()) vals.put(m.group(1), m.group(2));
            }
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("current", current(ctx, vals));
            o.put("recommended", recommended(ctx));
            String dw = vals.get("setting.defaultres");
            String dh = vals.get("setting.defaultresheight");
            o.put("res", dw != null && dh != null ? dw + "x" + dh : "");
            org.json.JSONArray pres = new org.json.JSONArray();
            for (Object[] p : PRESETS) {
                org.json.JSONObject po = new org.json.JSONObject();
                int width = (Integer) p[2];
                po.put("id", p[0]);
                po.put("name", p[1]);
                // Computed the same way apply computes it, so each listed resolution is what
                // selecting that preset writes for the current file.
                int[] size = presetSize(ctx, width, vals);
                po.put("res", size[0] + "x" + size[1]);
                pres.put(po);
            }
            o.put("presets", pres);
            // Refresh rates are optional; if the display query fails, hz and maxhz are simply
            // absent. maxhz is the highest rate among supported modes.
            try {
                android.view.WindowManager wm = (android.view.WindowManager)
                        ctx.getSystemService(Context.WINDOW_SERVICE);
                @SuppressWarnings("deprecation")
                android.view.Display d = wm.getDefaultDisplay();
                float maxHz = 0f;
                for (android.view.Display.Mode m : d.getSupportedModes()) {
                    maxHz = Math.max(maxHz, m.getRefreshRate());
                }
                o.put("hz", Math.round(d.getRefreshRate()));
                o.put("maxhz", Math.round(maxHz));
            } catch (Throwable ignored) {}
            return o.toString();
        } catch (Throwable t) {
            // Any failure in building the status yields an empty JSON object.
            return "{}";
        }
    }
}
