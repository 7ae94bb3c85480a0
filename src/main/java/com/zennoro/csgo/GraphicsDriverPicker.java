/*
 * Builds the driver choice dialog in code, but only for legacy Adreno profiles; every other
 * profile goes straight to the done step. The dialog has an "auto" option, then one radio button
 * per manifest entry labelled with its suitability. It preselects the saved choice when that
 * choice is still available. Save is handled by DriverPickerShowListener and then
 * DriverSaveClickListener, DriverSaveTask and DriverSaveResultRunnable, and Exit by
 * DriverPickerExitListener.
 */
package com.zennoro.csgo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import selection.DriverSelectionState;


/**
 * Shows the user's candidate list for confirmation, collects an optional override,
 * then hands control back through {@code fallbackAction}. The dialog is cancelable=false; the only
 * ways out are the positive button (override save) and the negative button (= exit flow).
 */
public final class GraphicsDriverPicker implements Runnable {

    public final CsnoLauncher activity;
    public final DriverSelectionState driverState;
    public final LauncherStep fallbackAction;
    public final LauncherStep exitAction;

    public GraphicsDriverPicker(
            CsnoLauncher activity,
            DriverSelectionState driverState,
            LauncherStep onDone,
            LauncherStep exitAction) {
        this.activity = activity;
        this.driverState = driverState;
        this.fallbackAction = onDone;
        this.exitAction = exitAction;
    }

    @Override
    public void run() {
        // Showing a dialog for a finishing or destroyed activity would fail, so the run is
        // abandoned instead.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        GpuProfile report = driverState.report;
        LauncherStep onDone = fallbackAction;

        // Without a legacy Adreno profile there is no choice to offer, so the chain continues with
        // no dialog.
        if (!report.legacyAdreno) {
            onDone.run();
            return;
        }
        CsnoLauncher act = activity;

        // Converts 16 dp to pixels, truncating; at density 2.625 this gives 42.
        int padding = (int) (16 * act.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView header = new TextView(act);
        String model = report.model;
        // A null or empty model leaves only the renderer, and otherwise gives "model · renderer".
        String deviceLabel = (model == null || model.isEmpty())
                ? report.renderer : model + " · " + report.renderer;
        header.setText(deviceLabel + "\n" + SignatureGuard.pickLocalized(
                act,
                "选择后进入游戏。画面异常时退出应用，再打开这里换一个。候选尚未全部经过本机实测。",
                "Choose a driver and enter the game. If rendering fails, close the app "
                        + "and reopen it to try another. Candidates are not all tested on this phone.",
                "Bir sürücü seçip oyuna girin. Görüntü bozuksa uygulamayı kapatıp tekrar açın "
                        + "ve başka bir sürücü deneyin. Adayların tümü bu telefonda test edilmedi."));
        layout.addView(header);

        RadioGroup radioGroup = new RadioGroup(act);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        layout.addView(radioGroup);

        RadioButton radioAuto = new RadioButton(act);
        radioAuto.setId(View.generateViewId());
        radioAuto.setTag("auto");
        radioAuto.setText(SignatureGuard.pickLocalized(
                act,
                "自动选择（保留当前适配策略）",
                "Automatic (current compatibility policy)",
                "Otomatik (mevcut uyumluluk politikası)"));
        radioGroup.addView(radioAuto);
        // "auto" is checked by default unless a saved entry below replaces it.
        int checkedId = radioAuto.getId();

        for (ManifestEntry entry : driverState.entries) {
            RadioButton rb = new RadioButton(act);
            rb.setId(View.generateViewId());
            // The tag is what DriverSaveClickListener reads back as the choice to save.
            rb.setTag(entry.identifier);

            GpuDriver d = entry.source;
            StringBuilder label = new StringBuilder(d.displayName);
            // A driver tuned for this GPU is marked specific, any other non-system driver general,
            // and the system driver gets no suffix.
            if (d.isTunedFor(report.gpuId)) {
                label.append(" · ").append(SignatureGuard.pickLocalized(
                        act, "专用适配候选", "GPU-specific candidate", "GPU'ya özel aday"));
            } else if (d != SettingsManager.systemDriver) {
                label.append(" · ").append(SignatureGuard.pickLocalized(
                        act, "通用候选", "General candidate", "Genel aday"));
            }
            // A recorded earlier failure only adds a warning, so the entry stays selectable.
            if (!entry.failure.isEmpty()) {
                label.append("\n").append(SignatureGuard.pickLocalized(
                        act,
                        "大概率无法使用：此前已失败",
                        "Likely unusable: previous failure",
                        "Büyük olasılıkla kullanılamaz: önceki hata"));
            }
            if (!entry.reason.isEmpty()) {
                label.append("\n").append(SignatureGuard.pickLocalized(
                        act,
                        "当前不可选：",
                        "Unavailable on this phone: ",
                        "Bu telefonda kullanılamaz: "))
                        .append(entry.reason);
            }

            rb.setText(label.toString());
            // A non-empty reason marks the entry unavailable, so its button is disabled and can
            // never be checked.
            rb.setEnabled(entry.reason.isEmpty());
            // Options get half the outer padding, so 42 gives 21.
            int half = padding / 2;
            rb.setPadding(half, half, half, half);
            radioGroup.addView(rb);
            // A saved choice is only restored when its entry is enabled; otherwise "auto" stays
            // checked.
            if (entry.identifier.equals(driverState.savedChoice)
                    && entry.reason.isEmpty()) {
                checkedId = rb.getId();
            }
        }

        radioGroup.check(checkedId);

        // The scroll view keeps long candidate lists reachable on small screens.
        ScrollView scrollView = new ScrollView(act);
        scrollView.setFillViewport(true);
        scrollView.addView(layout);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(act);
        builder.setTitle(SignatureGuard.pickLocalized(
                act, "选择图形驱动", "Choose graphics driver", "Grafik sürücüsünü seç"));
        builder.setView(scrollView);
        builder.setCancelable(false);
        // The null listener leaves a plain button here, and DriverPickerShowListener attaches the
        // real handler once the dialog is shown.
        builder.setPositiveButton(SignatureGuard.pickLocalized(
                act, "保存并进入游戏", "Save and enter game", "Kaydet ve oyuna gir"), null);
        builder.setNegativeButton(SignatureGuard.pickLocalized(act, "退出", "Exit", "Çıkış"),
                new DriverPickerExitListener(act, exitAction));
        AlertDialog dialog = builder.create();

        // The listener has to be set before show() so it fires for this showing.
        dialog.setOnShowListener(
                new DriverPickerShowListener(radioGroup, onDone, act, dialog, driverState));
        dialog.show();
    }
}
