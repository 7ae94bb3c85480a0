/*
 * Coordinates importing, listing, deleting and launching user maps kept in a csno_user_maps folder
 * under the app's files directory. All progress lives in static fields that getStateJson
 * serializes for the UI. An import starts with openPicker, then importFromIntent takes the picked
 * URIs and starts a background ActionRunnable, while importMap handles one file at a time and
 * updates the shared counters under the class lock. Deleting takes two steps: prepareMap issues a
 * short-lived token and startDelete must present it. The busy, picking and launchReserved flags,
 * together with canManage, keep these operations from overlapping.
 */
package com.zennoro.csgo;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.depot.FileSpec;
import app.depot.ResourceStore;
import app.task.ActionRunnable;

public abstract class MapImportManager {
    /**
     * Upper bound of 1 GiB (1,073,741,824 bytes) for a single copied map; importMap aborts as soon
     * as the running total passes it.
     */
    private static final long MAX_MAP_SIZE = 1024L * 1024L * 1024L;
    /**
     * Lifetime of a delete confirmation token, 120 seconds.
     */
    private static final long PICK_TTL_MS = 120_000L;

    /**
     * Per-file error lines of the form name：message, collected during one batch; openPicker,
     * importFromIntent and startDelete clear it, and getStateJson exports it whole.
     */
    public static final ArrayList<String> failures = new ArrayList<>();
    public static String importState = "idle", importMessage = "";
    /**
     * An empty mapsJsonCache means the map list must be rebuilt from disk; token, mapId and
     * tokenExpiry together form the pending delete selection.
     */
    public static String currentFile = "", mapsJsonCache = "", token = "", mapId = "";
    public static long copiedBytes, revision, tokenExpiry;
    /**
     * remaining starts at -1 and startDelete resets it to -1; lastUiState is -1 until the first
     * setUiState call, so that first call can never end a launch reservation.
     */
    public static int index, total, succeeded, duplicates, remaining = -1, lastUiState = -1;
    public static boolean cleanupPending, busy, picking, launchReserved;

    /**
     * Forgets any pending delete confirmation. It takes no lock itself, and every caller in this
     * class calls it while holding the class lock.
     */
    public static void clearSelection() {
        token = "";
        mapId = "";
        tokenExpiry = 0L;
    }

    /**
     * Clears the selection only when the given token is the current one, so a stale token cannot
     * cancel a newer selection.
     */
    public static synchronized void releaseToken(String releasedToken) {
        if (token.equals(releasedToken)) clearSelection();
    }

    /**
     * Returns a status string instead of throwing: either a refusal message or "picker opened"
     * once picking is set and the batch counters are reset. picking stays set after this returns,
     * and importFromIntent does nothing until it is cleared again.
     */
    public static synchronized String openPicker() {
        if (busy || picking) return "正在处理地图，请稍候";
        MainActivity activity = MainActivity.currentGameActivity();
        if (activity == null) return "无法打开文件选择器";
        if (!canManage()) return "请返回主菜单后导入地图";
        picking = true;
        clearSelection();
        failures.clear();
        succeeded = total = index = duplicates = 0;
        importState = "picking";
        importMessage = "请选择一份或多份地图文件";
        // This method only queues the task on the UI thread and does not wait for it.
        activity.runOnUiThread(new MainActivityTask(activity, 0));
        return "picker opened";
    }

    /**
     * Builds the snapshot the UI reads. The map list comes from mapsJsonCache when it is filled.
     * When the cache is empty it is rebuilt from disk, but not while busy: in that case an empty
     * maps array is sent and the cache stays empty, so the next idle call rebuilds it.
     */
    public static synchronized String getStateJson(Context context) {
        JSONObject state = new JSONObject();
        JSONArray maps = new JSONArray();
        try {
            if (mapsJsonCache.isEmpty() && !busy) {
                for (FileSpec spec : ResourceStore.listMapEntries(getMapsDir(context))) {
                    // Each entry exposes spec.name as id and spec.mapId as name, the same pairing
                    // that prepareMap returns.
                    maps.put(new JSONObject().put("id", spec.name).put("name", spec.mapId));
                }
                mapsJsonCache = maps.toString();
            } else if (!mapsJsonCache.isEmpty()) maps = new JSONArray(mapsJsonCache);
            state.put("state", importState).put("message", importMessage)
                    .put("copied", copiedBytes).put("maps", maps)
                    .put("busy", busy || picking).put("canManage", canManage()).put("revision", revision)
                    .put("index", index).put("total", total).put("succeeded", succeeded)
                    .put("duplicates", duplicates).put("currentFile", currentFile)
                    .put("failures", new JSONArray(failures)).put("remaining", remaining)
                    .put("cleanupPending", cleanupPending).put("launchReserved", launchReserved)
                    .put("uiState", ReportBridge.uiState);
        } catch (Exception e) {
            // On any failure the partial object is overwritten with a failed state and whatever
            // maps were gathered, so the caller still gets JSON.
            try { state.put("state", "failed").put("message", e.getMessage()).put("maps", maps); }
            catch (Exception ignored) {}
        }
        return state.toString();
    }

    /**
     * First step of a delete. The old selection is cleared before anything else, so a refusal or a
     * failed lookup leaves no usable token and the result holds only an error field.
     */
    public static synchronized String prepareMap(String selected, Context context) {
        JSONObject result = new JSONObject();
        clearSelection();
        try {
            if (busy || picking) throw new IOException("正在处理地图，请稍候");
            if (!canManage()) throw new IOException("地图正在加载或使用，请返回主菜单后删除");
            FileSpec file = ResourceStore.findMapEntry(getMapsDir(context), selected);
            // The token is created only after findMapEntry returns without throwing.
            token = UUID.randomUUID().toString();
            mapId = file.name;
            // The delete confirmation token stays valid for two minutes.
            tokenExpiry = SystemClock.elapsedRealtime() + PICK_TTL_MS;
            result.put("token", token).put("id", file.name).put("name", file.mapId);
        } catch (Exception e) {
            try { result.put("error", e.getMessage()); }
            catch (JSONException ignored) {}
        }
        return result.toString();
    }

    /**
     * Second step of a delete. The token must be non-empty, equal to the one from prepareMap and
     * unexpired: a token issued at elapsedRealtime 10,000 ms stops working after 130,000 ms. Every
     * path past the token check clears the selection, so one token starts at most one delete.
     */
    public static synchronized String startDelete(String selectedToken, Context context) {
        if (selectedToken.isEmpty() || !selectedToken.equals(token)
                || SystemClock.elapsedRealtime() > tokenExpiry) {
            return "删除确认已失效，请重新选择地图";
        }
        if (busy || picking) {
            clearSelection();
            return "正在处理地图，请稍候";
        }
        if (!canManage()) {
            clearSelection();
            return "地图正在加载或使用，请返回主菜单后删除";
        }
        String name = mapId;
        clearSelection();
        Context appContext = context.getApplicationContext();
        // busy is set before the thread starts, so new picks, imports and deletes are refused
        // while it runs.
        busy = true;
        failures.clear();
        succeeded = total = index = duplicates = 0;
        remaining = -1;
        cleanupPending = false;
        currentFile = name.substring(33);
        importState = "deleting";
        importMessage = "正在删除 " + currentFile;
        copiedBytes = 0L;
        new Thread(new ActionRunnable(appContext, 6, name), "csno-map-delete").start();
        return "delete started";
    }

    /**
     * Gathers URIs from both the clip data and the single data URI, normalized and de-duplicated
     * in first-seen order. Does nothing while busy or picking.
     */
    public static synchronized void importFromIntent(MainActivity activity, Intent intent) {
        if (busy || picking) return;
        if (!canManage()) {
            importState = "failed";
            importMessage = "请返回主菜单后导入地图";
            return;
        }
        LinkedHashSet<Uri> raw = new LinkedHashSet<>();
        if (intent != null) {
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) raw.add(uri.normalizeScheme());
                }
            }
            if (intent.getData() != null) raw.add(intent.getData().normalizeScheme());
        }
        ArrayList<Uri> uris = new ArrayList<>(raw);
        if (uris.isEmpty()) {
            importState = "failed";
            importMessage = "没有选中可读取的地图文件";
            return;
        }
        // Reaching this line means at least one URI was found, so intent is non-null. Example:
        // three clip items where two normalize to the same URI, plus a data URI equal to the
        // first, give rawCount 4 and 2 unique URIs, so duplicates is 2. Clip items with a null URI
        // also count toward duplicates.
        int rawCount = intent.getClipData() == null ? 0 : intent.getClipData().getItemCount();
        if (intent.getData() != null) rawCount++;
        duplicates = Math.max(0, rawCount - uris.size());
        Context context = activity.getApplicationContext();
        busy = true;
        clearSelection();
        index = 0;
        total = uris.size();
        succeeded = 0;
        copiedBytes = 0L;
        failures.clear();
        currentFile = "";
        importState = "copying";
        importMessage = "准备导入 " + total + " 份文件";
        new Thread(new ActionRunnable(uris, 7, context), "csno-map-import").start();
    }

    /**
     * Imports one URI. The lock is held only around shared-state updates, so the UI can read
     * progress during the slow copy. Exceptions never escape: each one becomes a line in failures,
     * and the staged file is removed in every case.
     */
    public static void importMap(Context context, Uri uri, int itemIndex) {
        // Placeholder shown until the display name is read; it is also the name used in the
        // failure line if the scheme check or the query fails.
        String name = "文件 " + itemIndex;
        File staged = null;
        synchronized (MapImportManager.class) {
            index = itemIndex;
            copiedBytes = 0L;
            currentFile = name;
            importState = "copying";
            updateProgress();
        }
        try {
            // Only content URIs are accepted, so file and other schemes fail at once.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                throw new IOException("请选择文件管理器里的地图");
            }
            try (Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(0);
                    if (displayName != null) name = displayName;
                }
            }
            // Names longer than 160 characters are rejected before anything is written.
            if (name.length() > 160) throw new IOException("地图文件名过长");
            synchronized (MapImportManager.class) {
                currentFile = name;
                updateProgress();
            }
            File mapsDir = ResourceStore.canonicalNoLinks(getMapsDir(context));
            if (!mapsDir.isDirectory() && !mapsDir.mkdirs()) {
                throw new IOException("无法创建地图目录");
            }
            // The copy goes to a uniquely named temp file inside the maps directory; the finally
            // block deletes it whether or not ResourceStore.importMap succeeded.
            staged = File.createTempFile("selected-", ".tmp", mapsDir);
            long size = 0L;
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(staged)) {
                if (input == null) throw new IOException("无法读取所选文件");
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (read == 0) continue;
                    size += read;
                    // The limit is checked before each write, so the chunk that crosses 1 GiB is
                    // never written to disk.
                    if (size > MAX_MAP_SIZE) throw new IOException("地图文件超过1GB");
                    output.write(buffer, 0, read);
                    // copiedBytes is updated after each chunk so that readers of getStateJson see
                    // live progress.
                    synchronized (MapImportManager.class) { copiedBytes = size; }
                }
            }
            synchronized (MapImportManager.class) {
                importState = "checking";
                updateProgress();
            }
            ResourceStore.importMap(mapsDir, staged, name);
            synchronized (MapImportManager.class) {
                succeeded++;
                revision++;
                // Clearing the cache makes the next getStateJson list the maps directory again.
                mapsJsonCache = "";
            }
            android.util.Log.i("CsnoMaps", "CSNO_MAP_IMPORT completed " + name);
        } catch (Exception | OutOfMemoryError e) {
            String message = e instanceof OutOfMemoryError ? "内存不足，请尝试较小资源包"
                    : e.getMessage() == null ? "地图导入失败" : e.getMessage();
            synchronized (MapImportManager.class) {
                failures.add(name + "：" + message);
            }
            android.util.Log.w("CsnoMaps", "CSNO_MAP_IMPORT rejected " + name, e);
        } finally {
            if (staged != null) staged.delete();
        }
    }

    /**
     * Not synchronized; every call in this class is made while holding the class lock. Example:
     * index 2, total 5, currentFile a.bsp, one success and no failures give 第 2/5 份：a.bsp，成功 1，失败
     * 0.
     */
    public static void updateProgress() {
        importMessage = "第 " + index + "/" + total + " 份：" + currentFile
                + "，成功 " + succeeded + "，失败 " + failures.size();
    }

    /**
     * Returns one id, tab, mapId line per map, read straight from disk without the cache or the
     * lock, or an empty string if listing throws.
     */
    public static String listMaps(Context context) {
        StringBuilder list = new StringBuilder();
        try {
            for (FileSpec map : ResourceStore.listMapEntries(getMapsDir(context))) {
                list.append(map.name).append('\t').append(map.mapId).append('\n');
            }
        } catch (IOException e) {
            android.util.Log.w("CsnoMaps", "workshop list failed", e);
            return "";
        }
        return list.toString();
    }

    /**
     * Returns canonicalPath|mapId for a loadable map, or an empty string when busy, picking, or
     * when loadMap throws. Success sets launchReserved, which keeps canManage false until
     * setUiState ends the reservation.
     */
    public static synchronized String launchMap(String selected, Context context) {
        if (busy || picking) return "";
        try {
            FileSpec map = ResourceStore.loadMap(getMapsDir(context), selected);
            launchReserved = true;
            clearSelection();
            return map.file.getCanonicalPath() + '|' + map.mapId;
        } catch (IOException e) {
            android.util.Log.w("CsnoMaps", "Map launch rejected", e);
            return "";
        }
    }

    public static synchronized void setUiState(int state) {
        // Returning to state 3 from state 1, 2 or 4 ends the launch reservation.
        if (state == 3 && (lastUiState == 1 || lastUiState == 2 || lastUiState == 4)) {
            launchReserved = false;
        }
        // The state is recorded after the check, so the comparison above always sees the previous
        // state.
        lastUiState = state;
    }

    /**
     * Management is allowed only when ReportBridge.uiState is 3 and no launch reservation is held.
     */
    public static boolean canManage() {
        return ReportBridge.uiState == 3 && !launchReserved;
    }

    public static File getMapsDir(Context context) {
        return new File(context.getFilesDir(), "csno_user_maps");
    }
}
