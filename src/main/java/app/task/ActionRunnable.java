/*
 * Carries out one of nine deferred actions picked by kind, casting target and arg to the types
 * that branch expects, so each kind must be paired with matching objects or the cast throws
 * ClassCastException. The actions gate a launcher step on the activity still being alive, show
 * pause screens for errors, render a download-progress snapshot into the launcher's views, delete
 * or import maps, copy two engine settings files into the settings folder, reset touch controls,
 * and pump callbacks in a loop. The map branches publish their results only through
 * MapImportManager's static fields, written under that class's lock, and always clear busy when
 * they finish. Kinds outside 2 to 10 make run do nothing.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.depot.DepotException;
import app.depot.DownloadProgress;
import app.depot.ResourceStore;
import app.depot.StatusFlag;
import app.depot.SteamSession;
import app.util.ResourceUtils;

import com.zennoro.csgo.CsnoLauncher;
import com.zennoro.csgo.LauncherStep;
import com.zennoro.csgo.MapImportManager;
import com.zennoro.csgo.SettingsManager;
import com.zennoro.csgo.TouchControls;

import progress.LauncherHolder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Runs one of several deferred actions, chosen by {@code kind}, on a target object with an argument.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run; no default branch exists, so unmatched values simply return.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    /**
     * Arguments arrive as target, kind, arg, which is not the order of the fields.
     */
    public ActionRunnable(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                // A step posted before the activity started finishing or was destroyed is dropped
                // instead of running against it.
                Activity activity = (CsnoLauncher) target;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ((LauncherStep) arg).run();
                }
                return;
            case 3:
                CsnoLauncher warnLauncher = (CsnoLauncher) target;
                DepotException error = (DepotException) arg;
                String errorText = error.getUserMessage();
                int code = error.code;
                // Error codes 2 to 5 pass false as the second argument to showPaused; every other
                // code passes true.
                warnLauncher.showPaused(errorText, !(code == 2 || code == 3 || code == 4 || code == 5));
                return;
            case 4:
                CsnoLauncher fatalLauncher = (CsnoLauncher) target;
                // Throwable arguments always take the true form of showPaused, with the
                // throwable's string form appended to the prefix.
                fatalLauncher.showPaused("出错了：" + (Throwable) arg, true);
                return;
            case 5:
                // The progress target is a holder whose owner is the launcher; every view update
                // below goes through that launcher.
                CsnoLauncher launcher = ((LauncherHolder) target).owner;
                DownloadProgress p = (DownloadProgress) arg;
                launcher.statusView.setText(ResourceUtils.getStepLabel(p.phase));
                // A totalSize of zero or less leaves the size chips as they were.
                if (p.totalSize > 0) {
                    launcher.updateSizeChips(p.totalBytes, p.totalSize);
                }
                // Phases 1 and 2 show a spinning bar and placeholder texts; every other phase
                // shows real numbers.
                boolean indeterminate = p.phase == 1 || p.phase == 2;
                if (indeterminate) {
                    launcher.progressBar.setIndeterminate(true);
                } else {
                    // Checking first avoids switching the bar out of indeterminate mode on every
                    // update.
                    if (launcher.progressBar.isIndeterminate()) {
                        launcher.progressBar.setIndeterminate(false);
                    }
                    // The same getProgress value is scaled by 10000 here and by 100 for the
                    // percent text, so 0.4567 becomes bar position 4567 and text 45.7%.
                    launcher.progressBar.setProgressCompat(Math.round(p.getProgress() * 10000f), true);
                }
                launcher.percentView.setText(indeterminate ? "准备中" : String.format(Locale.ROOT, "%.1f%%", p.getProgress() * 100));
                // Byte counts are shown in decimal gigabytes, so 1,500,000,000 bytes prints as
                // 1.50.
                launcher.sizeView.setText(indeterminate
                        ? "正在连接 Steam 服务器…"
                        : "已下载 " + String.format(Locale.ROOT, "%.2f", p.bytesDone / 1e9) + " / " + String.format(Locale.ROOT, "%.2f", p.totalBytes / 1e9)
                        + " GB · 文件 " + p.filesDone + " / " + p.totalFiles);
                String eta = "";
                // Speed and time left appear only in phase 4 with a speed above 1 byte per second;
                // otherwise the hint is blanked.
                if (p.phase == 4 && p.bytesPerSecond > 1) {
                    long s = p.getRemainingSeconds();
                    // A negative estimate leaves eta empty while the speed still shows; 3725 s
                    // prints 1 hour 2 minutes, and 30 s prints 1 minute because of the Math.max
                    // floor.
                    if (s >= 0) eta = s >= 3600
                            ? " · 剩余 " + (s / 3600) + " 小时 " + (s % 3600 / 60) + " 分"
                            : " · 剩余约 " + Math.max(1, s / 60) + " 分钟";
                    // Speed is in decimal megabytes, so 2,500,000 bytes per second prints 2.5
                    // MB/s.
                    launcher.hintView.setText(String.format(Locale.ROOT, "%.1f MB/s", p.bytesPerSecond / 1e6) + eta);
                } else {
                    launcher.hintView.setText("");
                }
                launcher.infoView.setText(p.currentFile != null ? p.currentFile : "");
                launcher.messageView.setText(p.statusText != null && !p.statusText.isEmpty() ? p.statusText
                        : "网络传输的是压缩包，装到手机上会解压变大（见上方）。请连接 Wi-Fi、保持亮屏；中途退出没关系，下次打开自动续传。");
                // A negative free-space reading is clamped to zero before display.
                launcher.freeSpaceChip.setText(String.format(Locale.ROOT, "可用空间 %.1f GB", Math.max(0, launcher.freeSpaceBytes()) / 1e9));
                return;
            case 6:
                Context ctx = (Context) target;
                String mapPath = (String) arg;
                try {
                    // The returned flag reports how many maps remain in the same package and
                    // whether leftover cleanup failed; both drive the message below.
                    StatusFlag flag = ResourceStore.deleteImportedMap(MapImportManager.getMapsDir(ctx), mapPath);
                    // All MapImportManager status fields are written together under its class lock
                    // so a reader holding the same lock never sees a half-updated state.
                    synchronized (MapImportManager.class) {
                        MapImportManager.remaining = flag.remainingMaps;
                        MapImportManager.cleanupPending = flag.cleanupFailed;
                        MapImportManager.importState = "deleted";
                        // The shown name starts at index 33 of mapPath; a shorter path throws, and
                        // the catch below then records the failed state.
                        MapImportManager.importMessage = "已删除 " + mapPath.substring(33)
                                + (flag.remainingMaps > 0 ? "，同包其他地图和共享资源已保留" : "，导入包已清理")
                                + (flag.cleanupFailed ? "；残留文件清理未完成" : "");
                        // revision is bumped only on a successful delete; the failure path leaves
                        // it unchanged.
                        MapImportManager.revision += 1;
                    }
                } catch (Exception e) {
                    synchronized (MapImportManager.class) {
                        MapImportManager.importState = "failed";
                        // An exception without a message falls back to a fixed failure text.
                        MapImportManager.importMessage = e.getMessage() == null ? "地图删除失败" : e.getMessage();
                    }
                } finally {
                    // Runs on success and on failure alike, so the cached list is always dropped
                    // and busy is always released.
                    synchronized (MapImportManager.class) {
                        MapImportManager.mapsJsonCache = "";
                        MapImportManager.busy = false;
                    }
                }
                return;
            case 7:
                Context ctxImport = (Context) arg;
                try {
                    // Each Uri in the target list is imported in order with a 1-based position; an
                    // exception from one import skips the rest and propagates after the finally
                    // block.
                    for (int i = 0; i < ((java.util.ArrayList) target).size(); i++) {
                        MapImportManager.importMap(ctxImport, (android.net.Uri) ((java.util.ArrayList) target).get(i), i + 1);
                    }
                } finally {
                    // The summary reads counters that importMap keeps up to date; with 3 successes
                    // and 1 failure the state is partial, with 0 successes and any failure it is
                    // failed.
                    synchronized (MapImportManager.class) {
                        MapImportManager.busy = false;
                        MapImportManager.mapsJsonCache = "";
                        MapImportManager.currentFile = "";
                        MapImportManager.importState = MapImportManager.failures.isEmpty() ? "done" : (MapImportManager.succeeded > 0 ? "partial" : "failed");
                        MapImportManager.importMessage = "已处理 " + MapImportManager.index + "/" + MapImportManager.total
                                + " 份，成功 " + MapImportManager.succeeded
                                + "，失败 " + MapImportManager.failures.size()
                                + (MapImportManager.duplicates > 0 ? "，已去重 " + MapImportManager.duplicates + " 项" : "");
                    }
                }
                return;
            case 8:
                Context ctxSettings = (Context) target;
                File root = (File) arg;
                // The whole export holds SettingsManager's class lock, so it does not interleave
                // with other code locking that class.
                synchronized (SettingsManager.class) {
                    try {
                        File cfgDir = SettingsManager.getSettingsDir(ctxSettings);
                        // goldbergSavePaths and cfgFileNames are paired by index: entry 1 is
                        // written through writeVideoSettings, entry 0 is sanitized first, and a
                        // source that is not an existing file is skipped.
                        for (int i = 0; i < 2; i++) {
                            File oldFile = ResourceStore.resolveSafe(root, SettingsManager.goldbergSavePaths[i]);
                            if (oldFile.isFile()) {
                                String oldText = SettingsManager.readSettingsFile(oldFile);
                                File dest = SettingsManager.resolveSettingsFile(cfgDir, SettingsManager.cfgFileNames[i]);
                                if (i == 1) {
                                    SettingsManager.writeVideoSettings(ctxSettings, dest, oldText);
                                } else {
                                    SettingsManager.writeSettingsFile(dest, SettingsManager.sanitizeConfig(oldText));
                                }
                            }
                        }
                    } catch (IOException e) {
                        // An IOException from the first file also skips the second, since the loop
                        // sits inside the try.
                        Log.w("CsnoSettings", "Could not export engine preferences", e);
                    }
                }
                return;
            case 9:
                TouchControls touchControls = (TouchControls) target;
                // Releasing all touches and then replaying onSizeChanged with unchanged width and
                // height makes the view lay itself out again.
                touchControls.releaseAll();
                touchControls.onSizeChanged(touchControls.getWidth(), touchControls.getHeight(), touchControls.getWidth(), touchControls.getHeight());
                // A null arg is logged as a reset to defaults, any other value as an applied
                // layout.
                Log.i("ZennoroStrike", "ZENNORO_TOUCHLAYOUT " + (arg == null ? "reset to defaults" : "applied"));
                return;
            case 10:
                SteamSession session = (SteamSession) target;
                in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackManager callbackManager =
                        (in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackManager) arg;
                // This loop blocks its thread until running turns false, or a later logon attempt
                // starts its own thread. It waits up to 500 ms per pass, and any callback error is
                // logged so the pump keeps going.
                while (session.running && session.callbackThread == Thread.currentThread()) {
                    try {
                        callbackManager.runWaitCallbacks(500);
                    } catch (Throwable t) {
                        session.listener.onMessage("callback pump: " + t);
                    }
                }
                return;
        }
    }
}
