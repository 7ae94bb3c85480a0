/*
 * Rewrites the game's video.txt to one of four picture presets, and reports which preset the
 * current file matches. applyPreset parses the file's quoted key/value lines and asks
 * buildPresetSettings for the preset's setting.* values. It splices them into the original text
 * with mergeVideoConfig, writes through a temp file, records a TrackedFiles fingerprint and
 * restarts the game. Resolution comes from computeResolution, which scales the preset width by the
 * screen aspect, and autoTuneOverrides is applied last. detectPreset reuses the same builder, so
 * it compares against the values applying would write.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.depot.ResourceStore;

/**
 *「高/中/低/极低」四个画质预设:把所选预设的画面设置写入 video.txt。
 */
public abstract class QualityPresets {

    /** 画质预设表:id, 中文名, 宽度, 抗锯齿, 软件抗锯齿, csm, gpu, cpu, gpumem, 各项异性 */
    public static final Object[][] presets = {
        {"high", "高", 1920, 2, 0, 1, 1, 1, 1, 2},
        {"mid", "中", 1600, 0, 1, 0, 0, 0, 1, 1},
        {"low", "低", 1280, 0, 0, 0, 0, 0, 0, 1},
        {"lowest", "极低", 960, 0, 0, 0, 0, 0, 0, 0},
    };

    /**
     * Matches a line of exactly two quoted tokens, a non-empty key and a possibly empty value. The
     * "VideoConfig" header and brace lines do not match and pass through as plain text.
     */
    public static final Pattern videoLinePattern =
            Pattern.compile("^\\s*\"([^\"]+)\"\\s+\"([^\"]*)\"\\s*$");

    /** 写盘 video.txt 并重启注入,返回结果文本 */
    public static String applyPreset(String id, Context ctx) {
        String key = id == null ? "" : id.trim();
        Object[] preset = null;
        for (Object[] p : presets) {
            if (p[0].equals(key)) { preset = p; break; }
        }
        if (preset == null) return "unknown preset";
        try {
            File cfg = new File(MainActivity.resolveGameRoot(ctx),
                    "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt");
            String text = readText(cfg);
            // This also covers a missing or unreadable file, since readText then returns null; the
            // default text is merged and written as if it were the file.
            if (text == null || text.trim().isEmpty()) text = loadDefaultConfig(ctx);
            java.util.LinkedHashMap<String, String> entries = new java.util.LinkedHashMap<>();
            // Later duplicates overwrite earlier keys. These parsed values only feed
            // computeResolution; the text itself is merged separately.
            for (String line : text.split("\r?\n")) {
                Matcher m = videoLinePattern.matcher(line);
                if (m.matches()) entries.put(m.group(1), m.group(2));
            }
            java.util.LinkedHashMap<String, String> overrides = buildPresetSettings(ctx, preset, entries);
            String merged = mergeVideoConfig(text, overrides);
            File parent = cfg.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return "cannot create " + parent;
            }
            // The text is fsynced to a temp file in the same directory and then renamed over
            // video.txt, so a failed write leaves the old file in place.
            File tmp = new File(parent, ".video.txt.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(merged.getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(cfg)) return "cannot write video.txt";
            File root = MainActivity.resolveGameRoot(ctx);
            // 记下改写后的 video.txt
            synchronized (TrackedFiles.class) {
                // The fingerprint is taken after the rename, so it describes the new contents.
                String fingerprint = TrackedFiles.fingerprint(ResourceStore.resolveSafe(root,
                        "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt"));
                TrackedFiles.update(ctx, TrackedFiles.entryFor(TrackedFiles.load(ctx), TrackedFiles.keys[1]),
                        fingerprint);
            }
            // commit() writes synchronously and reports failure; a failure returns before the
            // restart even though video.txt is already replaced. res is stored as "WxH", e.g.
            // "1920x872".
            if (!ctx.getSharedPreferences("csno_quality", Context.MODE_PRIVATE).edit()
                    .putString("preset", (String) preset[0])
                    .putString("res", overrides.get("setting.defaultres") + "x"
                            + overrides.get("setting.defaultresheight"))
                    .commit()) {
                return "cannot save quality preference";
            }
            android.util.Log.i("CsnoQuality", "preset " + preset[0] + " (" + preset[1] + "): " + overrides + " -> restart");
            DownloadManager.restartGame();
            return "ok";
        } catch (Throwable e) {
            android.util.Log.w("CsnoQuality", "apply " + id + ": " + e);
            return "error " + e;
        }
    }

    /** 内置默认 video.txt(assets),读不到时用最小配置 */
    public static String loadDefaultConfig(Context ctx) {
        try (java.io.InputStream in = ctx.getAssets()
                .open("csno_boot/SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt")) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int r;
            while ((r = in.read(b)) > 0) o.write(b, 0, r);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // This minimal fallback has the header and the closing brace that mergeVideoConfig
            // needs in order to insert keys.
            return "\"VideoConfig\"\n{\n\t\"setting.mat_vsync\"\t\t\"1\"\n\t\"setting.fullscreen\"\t\t\"0\"\n}\n";
        }
    }

    /**
     * Reads the whole file as UTF-8; a missing file or any read error gives null, which callers
     * treat as no config.
     */
    public static String readText(File f) {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int r;
            while ((r = in.read(b)) > 0) o.write(b, 0, r);
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    /** 画面设置 UI 用:当前 video.txt、推荐档、各预设分辨率与刷新率 → JSON。 */
    public static String buildPresetsJson(Context ctx) {
        try {
            File cfg = new File(MainActivity.resolveGameRoot(ctx),
                    "SAVE/Goldberg SteamEmu Saves/730/local/cfg/video.txt");
            String text = readText(cfg);
            java.util.LinkedHashMap<String, String> entries = new java.util.LinkedHashMap<>();
            // With no file, entries stays empty, so "res" is "" and detectPreset finds no preset,
            // because every compared key is absent.
            if (text != null) {
                for (String line : text.split("\r?\n")) {
                    Matcher m = videoLinePattern.matcher(line);
                    if (m.matches()) entries.put(m.group(1), m.group(2));
                }
            }
            org.json.JSONObject root = new org.json.JSONObject();
            root.put("current", detectPreset(ctx, entries));
            String gpu = ReportBridge.getGpuRenderer(ctx);
            // Renderer strings containing any of these substrings get "mid" as the recommendation;
            // anything else, including a null renderer, gets "low".
            boolean mid = gpu != null && (gpu.contains("830") || gpu.contains("840")
                    || gpu.contains("750") || gpu.contains("Immortalis") || gpu.contains("G1-Ultra"));
            root.put("recommended", mid ? "mid" : "low");
            String rw = entries.get("setting.defaultres"), rh = entries.get("setting.defaultresheight");
            root.put("res", (rw == null || rh == null) ? "" : rw + "x" + rh);
            org.json.JSONArray arr = new org.json.JSONArray();
            for (Object[] p : presets) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("id", (String) p[0]);
                o.put("name", (String) p[1]);
                int[] res = computeResolution(ctx, (Integer) p[2], entries);
                o.put("res", res[0] + "x" + res[1]);
                arr.put(o);
            }
            root.put("presets", arr);
            // The refresh-rate lookup is best-effort: if it throws, hz and maxhz are absent but
            // the rest of the JSON is still returned.
            try {
                android.view.Display d = ((android.view.WindowManager)
                        ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                float max = 0;
                for (android.view.Display.Mode m : d.getSupportedModes()) {
                    max = Math.max(max, m.getRefreshRate()); // 取支持的最高刷新率
                }
                root.put("hz", Math.round(d.getRefreshRate()));
                root.put("maxhz", Math.round(max));
            } catch (Throwable ignored) {}
            return root.toString();
        } catch (Throwable e) {
            return "{}";
        }
    }

    /** 识别当前 video.txt 与哪一档预设一致。
     * @return "high" / "mid" / "low" / "lowest" / ""(都不匹配)。
     * 跳过分辨率高度和强制下发的键;分辨率用预设自适应算法现算。 */
    public static String detectPreset(Context ctx, java.util.LinkedHashMap<String, String> entries) {
        // Presets are tried in table order and the first full match wins. The height and the
        // skipped keys below are ignored, but the width must match. A key missing from entries
        // compares unequal, so the result is "".
        for (Object[] p : presets) {
            java.util.LinkedHashMap<String, String> need = buildPresetSettings(ctx, p, entries);
            boolean match = true;
            for (java.util.Map.Entry<String, String> e : need.entrySet()) {
                String k = e.getKey();
                if (k.equals("setting.defaultresheight")) continue;
                if (k.equals("setting.mat_triplebuffered")) continue; // 强制下发不参与识别
                if (k.equals("setting.mat_queue_mode")) continue;  // 由开关决定,不参与识别
                if (k.equals("setting.fullscreen")) continue;          // 强制窗口模式,不参与识别
                if (k.equals("setting.mat_motion_blur_enabled")) continue; // 强制关,不参与识别
                if (!e.getValue().equals(entries.get(k))) { match = false; break; }
            }
            if (match) return (String) p[0];
        }
        return "";
    }

    /** 画面设置:在原 video.txt 文本上局部更新选定预设的 setting.* 键(保留 cfg 其他行不动)。 */
    public static String mergeVideoConfig(String source, java.util.LinkedHashMap<String, String> overrides) {
        // 有对应 setting.* 覆盖值的 setauto.* 行丢掉,改写显式 setting.*
        java.util.List<String> lines = new java.util.ArrayList<>();
        // pending starts with every override and loses each key once it has been rewritten in
        // place; whatever remains is inserted before the closing brace.
        java.util.Map<String, String> pending = new java.util.LinkedHashMap<>(overrides);
        int insertIndex = -1;
        // The -1 limit keeps trailing empty strings, so a trailing newline survives as an empty
        // last line.
        for (String line : source.split("\r?\n", -1)) {
            Matcher m = videoLinePattern.matcher(line);
            // A setauto.X line is dropped whenever setting.X is among the overrides, e.g.
            // setauto.gpu_level goes when setting.gpu_level is written.
            if (m.matches() && m.group(1).startsWith("setauto.")
                    && overrides.containsKey("setting." + m.group(1).substring(8))) {
                continue; // 丢掉旧 setauto 行
            }
            // Only the first occurrence of a key is rewritten, tab-formatted; later duplicates no
            // longer find it in pending and are copied unchanged.
            if (m.matches() && pending.containsKey(m.group(1))) {
                String key = m.group(1);
                lines.add("\t\"" + key + "\"\t\t\"" + pending.remove(key) + "\"");
            } else {
                // The last line that is only "}" wins, and new keys are inserted just before it.
                if (line.trim().equals("}")) insertIndex = lines.size();
                lines.add(line);
            }
        }
        // With no "}" line, the source is discarded and replaced by an empty VideoConfig block
        // holding all overrides. pending is reset because the loop may already have consumed some
        // keys.
        if (insertIndex < 0) {
            lines.clear();
            lines.add("\"VideoConfig\"");
            lines.add("{");
            lines.add("}");
            pending = new java.util.LinkedHashMap<>(overrides);
            insertIndex = 2;
        }
        java.util.List<String> inserted = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> e : pending.entrySet()) {
            inserted.add("\t\"" + e.getKey() + "\"\t\t\"" + e.getValue() + "\"");
        }
        lines.addAll(insertIndex, inserted);
        StringBuilder sb = new StringBuilder();
        // Lines are joined with \n, so CRLF input comes back with LF endings.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(lines.get(i));
        }
        return sb.toString();
    }

    /** 按预设宽度算出分辨率{宽, 高},UI 显示与写配置共用。 */
    public static int[] computeResolution(Context ctx, int width, java.util.LinkedHashMap<String, String> entries) {
        // 高度按屏幕宽高比由宽度算出(偶数,限制在 360 到宽度之间);
        // 现有 video.txt 的比例与屏幕相差超过 0.05 时,改用该比例。
        float aspect = aspectRatio(ctx);
        // Height is width divided by aspect, rounded to an even number and clamped to 360..width.
        // For example, width 1920 with the 2.201835 fallback aspect gives 1920/2.201835 ≈ 872, so
        // 872.
        int nativeHeight = Math.round(width / aspectRatio(ctx) / 2f) * 2;
        nativeHeight = Math.max(360, Math.min(nativeHeight, width));
        float currentRatio = aspect;
        try {
            // A missing or non-numeric width or height throws here, leaving currentRatio at the
            // screen aspect.
            int currentWidth = Integer.parseInt(entries.get("setting.defaultres"));
            int currentHeight = Integer.parseInt(entries.get("setting.defaultresheight"));
            if (currentWidth > 0 && currentHeight > 0) {
                currentRatio = currentWidth / (float) currentHeight;
                // Ratios within 0.05 of the screen snap to the exact aspect value, which is what
                // the == test below relies on.
                if (!(Math.abs(currentRatio - aspect) > 0.05f)) currentRatio = aspect;
            }
        } catch (Throwable ignored) {}
        int targetWidth, targetHeight;
        if (currentRatio == aspect) {
            targetWidth = width;
            targetHeight = nativeHeight;
        } else {
            // 现有比例与屏幕不同:按面积守恒换算,均取偶数
            targetWidth = (int) Math.round(Math.sqrt(width * (double) nativeHeight * currentRatio) / 2d) * 2;
            targetHeight = Math.round(targetWidth / currentRatio / 2f) * 2;
        }
        return new int[]{targetWidth, targetHeight};
    }

    /** 屏幕(引擎)宽高比(长边/短边),取不到用默认值。 */
    public static float aspectRatio(Context ctx) {
        try {
            // The engine surface size is preferred, then display metrics, then the fixed value.
            // Dividing the long side by the short side makes portrait and landscape give the same
            // ratio.
            View surface = MainActivity.engineSurface();
            if (surface != null && surface.getWidth() > 0 && surface.getHeight() > 0) {
                int lw = Math.max(surface.getWidth(), surface.getHeight());
                int sw = Math.min(surface.getWidth(), surface.getHeight());
                return lw / (float) sw;
            }
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
                int lw = Math.max(metrics.widthPixels, metrics.heightPixels);
                int sw = Math.min(metrics.widthPixels, metrics.heightPixels);
                return lw / (float) sw;
            }
        } catch (Throwable ignored) {
        }
        return 2.201835f;
    }

    /** 构造某预设应下发的 setting.* 键(含原分辨率 key，供对比识别)。 */
    public static java.util.LinkedHashMap<String, String> buildPresetSettings(
            Context ctx, Object[] preset, java.util.LinkedHashMap<String, String> entries) {
        java.util.LinkedHashMap<String, String> r = new java.util.LinkedHashMap<>();
        int width = (Integer) preset[2];
        int aa = (Integer) preset[3], swaa = (Integer) preset[4];
        // When isTurnipHealthy() is true, hardware AA is swapped for software AA strength 1, e.g.
        // "high" goes from 2/0 to 0/1; presets with AA 0 are unchanged.
        if (aa > 0 && GpuDriverManager.isTurnipHealthy()) { aa = 0; swaa = 1; }

        int[] res = computeResolution(ctx, width, entries);
        r.put("setting.defaultres", String.valueOf(res[0]));
        r.put("setting.defaultresheight", String.valueOf(res[1]));

        r.put("setting.mat_antialias", String.valueOf(aa));
        r.put("setting.mat_aaquality", "0");
        r.put("setting.mat_software_aa_strength", String.valueOf(swaa));

        // 多核渲染:queue_bad 为真写 0(关),否则 -1(自动)。
        r.put("setting.mat_queue_mode", ctx.getSharedPreferences("csno_quality",
                Context.MODE_PRIVATE).getBoolean("queue_bad", false) ? "0" : "-1");

        // 阴影质量、引擎负载档、显存档与各向异性取自预设表。
        r.put("setting.csm_quality_level", String.valueOf(preset[5]));
        r.put("setting.gpu_level", String.valueOf(preset[6]));
        r.put("setting.cpu_level", String.valueOf(preset[7]));
        r.put("setting.gpu_mem_level", String.valueOf(preset[8]));
        r.put("setting.mat_forceaniso", String.valueOf(preset[9]));
        r.put("setting.mat_motion_blur_enabled", "0");

        // 强制下发:垂直同步开、三缓冲关;三缓冲不参与 detectPreset 识别。
        r.put("setting.mat_vsync", "1");                 // 垂直同步：开
        r.put("setting.mat_triplebuffered", "0");        // 三缓冲：关
        // 窗口模式:fullscreen=0。
        r.put("setting.fullscreen", "0");
        // Applied last, so its values win. putAll on existing keys keeps their original position
        // in the map.
        r.putAll(autoTuneOverrides(r));
        return r;
    }

    /** GpuDriverManager.isTurnipHealthy() 且 GPU 型号为 740 时:
     * csm_quality_level / gpu_level / cpu_level 中值为 1 的改写 0,各向异性不是 0 或 1 时降为 1;否则不改。 */
    public static java.util.LinkedHashMap<String, String> autoTuneOverrides(
            java.util.LinkedHashMap<String, String> preset) {
        java.util.LinkedHashMap<String, String> r = new java.util.LinkedHashMap<>();
        // Returns an empty map, changing nothing, unless isTurnipHealthy() is true and
        // detectedGpuModel is 740.
        if (!GpuDriverManager.isTurnipHealthy() || GpuDriverManager.detectedGpuModel != 740) {
            return r;
        }
        // 优先看 setting.*,没有则看 setauto.*
        String[] engineKeys = new String[]{"csm_quality_level", "gpu_level", "cpu_level"};
        for (String k : engineKeys) {
            String want = preset.containsKey("setting." + k) ? "setting." + k : "setauto." + k;
            String v = preset.get(want);
            // Example: "high" has csm, gpu and cpu at 1, so all three become 0, and its anisotropy
            // of 2 becomes 1. "low", with all zeros and anisotropy 1, gets no overrides.
            if ("1".equals(v)) r.put("setting." + k, "0");
        }
        // 各向异性不是 0 或 1 时降为 1
        String aniso = preset.containsKey("setting.mat_forceaniso")
                ? preset.get("setting.mat_forceaniso") : preset.get("setauto.mat_forceaniso");
        if (aniso != null && !"0".equals(aniso) && !"1".equals(aniso)) {
            r.put("setting.mat_forceaniso", "1");
        }
        return r;
    }

}
