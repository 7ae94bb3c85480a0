/*
 * Runs one launcher step, chosen by stage, usually posted to the launcher's mainHandler. Stage 4
 * checks the code signature and game resources, then posts either the launch step with the check
 * result, stage 5 or stage 6. Stage 5 shows a non-cancelable failure dialog. Stage 6, like any
 * other unlisted value, falls to the default and calls startBootOrDownload.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.depot.ResourceStore;
import app.task.ScreenActionRunnable;

import java.util.Locale;

public final class LauncherStep implements Runnable {
    public final int stage;
    public final CsnoLauncher launcher;

    public LauncherStep(CsnoLauncher launcher, int stage) {
        this.stage = stage;
        this.launcher = launcher;
    }

    @Override
    public void run() {
        switch (stage) {
            case 0:
                launcher.restartGame();
                break;

            case 1:
                launcher.cancelAndExit();
                break;

            case 2: {
                // Resets the "fails" counter in "csno_boot" to 0 with a synchronous commit.
                launcher.getSharedPreferences("csno_boot", Context.MODE_PRIVATE).edit().putInt("fails", 0).commit();
                launcher.saveOverlayPrefs();
                // The bar leaves indeterminate mode before a fixed progress value is set.
                launcher.progressBar.setIndeterminate(false);
                launcher.progressBar.setProgressCompat(10000, true);
                launcher.statusView.setText(DialogStore.getDialogText(launcher, "download_done", "title"));
                launcher.percentView.setText("100%");
                launcher.sizeView.setText("游戏资源已全部下载并校验完成");
                launcher.hintView.setText("");
                launcher.infoView.setText("");
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(launcher);
                builder.setTitle(DialogStore.getDialogText(launcher, "download_done", "title"));
                builder.setMessage(DialogStore.getDialogText(launcher, "download_done", "body"));
                builder.setCancelable(false);
                builder.setPositiveButton(DialogStore.getDialogText(launcher, "download_done", "button"),
                        new DialogExitClickListener(launcher, 1));
                AlertDialog integrityFailureDialog = builder.create();
                integrityFailureDialog.show();
                break;
            }

            case 3:
                launcher.startDownload();
                break;

            case 4: {
                // Three nested try blocks split failures. Signature or rules-fetch errors are
                // rethrown as SecurityException and lead to stage 5, as does any SecurityException
                // later in the block. Every other throwable, such as a failed asset open, leads to
                // stage 6.
                try {
                    try {
                        try {
                            // Verification runs first, so the rules fetch never starts when it
                            // throws.
                            SignatureGuard.verify(launcher);
                            GpuDriverManager.startRulesFetch(launcher);
                        } catch (Exception e) {
                            throw new SecurityException("Official code verification failed", e);
                        }
                        // Screen updates and the next step go through mainHandler instead of
                        // touching views directly; the two ScreenActionRunnable posts bracket the
                        // resource check.
                        launcher.mainHandler.post(new ScreenActionRunnable(launcher, 15, 4));
                        ResourceStore.loadIndexes(
                                launcher.getAssets().open("csno_integrity/depot.tsv"),
                                launcher.getAssets().open("csno_integrity/final.tsv"));
                        // The indexes and sealStore are set up before verifyResources runs.
                        ResourceStore.sealStore = new LayoutSnapshot(launcher);
                        boolean resourcesOk = ResourceStore.verifyResources(
                                launcher.gameRoot,
                                new AssetSource(launcher.getAssets()),
                                new AssetSource(launcher));
                        launcher.mainHandler.post(new ScreenActionRunnable(launcher, 90, 4));
                        // Both outcomes of the resource check go to LaunchStepRunnable, which
                        // receives the result flag.
                        launcher.mainHandler.post(new LaunchStepRunnable(launcher, resourcesOk));
                    } catch (SecurityException e) {
                        Log.e("CsnoLauncher", "CSNO_SIGNATURE_FULL rejected before native loading", e);
                        launcher.mainHandler.post(new LauncherStep(launcher, 5));
                    }
                } catch (Throwable error) {
                    Log.e("CsnoLauncher", "CSNO_RESOURCE check rejected; gameplay remains blocked", error);
                    launcher.mainHandler.post(new LauncherStep(launcher, 6));
                }
                break;
            }

            case 5: {
                // Showing a dialog for a finishing or destroyed activity would fail, so the step
                // does nothing then.
                if (launcher.isFinishing() || launcher.isDestroyed()) {
                    return;
                }
                // Only a Chinese system language gets the zh texts, and any other, such as "tr",
                // gets the en set.
                String dialogKey = Locale.getDefault().getLanguage().equals("zh")
                        ? "integrity_failure_zh"
                        : "integrity_failure_en";
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(launcher);
                builder.setTitle(DialogStore.getDialogText(launcher, dialogKey, "title"));
                builder.setMessage(DialogStore.getDialogText(launcher, dialogKey, "body"));
                builder.setCancelable(false);
                builder.setPositiveButton(DialogStore.getDialogText(launcher, dialogKey, "button"),
                        new DialogExitClickListener(launcher, 0));
                AlertDialog integrityFailureDialog = builder.create();
                integrityFailureDialog.show();
                break;
            }

            default:
                launcher.startBootOrDownload();
                break;
        }
    }
}
