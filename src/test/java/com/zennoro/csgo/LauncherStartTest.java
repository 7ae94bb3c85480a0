/*
 * Builds the launcher under a Simplified Chinese locale, checks that its check screen is laid out,
 * and then that the run ends in a showing alert dialog whose title and button carry the
 * integrity-failure texts for that locale.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher starts as Android starts it, shows its check screen, then refuses this unsigned build. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void unsignedBuildEndsInTheIntegrityFailureDialog() throws Exception {
        // The locale selects the "_zh" dialog keys checked below.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        CsnoLauncher launcher = Robolectric.buildActivity(CsnoLauncher.class).setup().get();
        assertNotNull(launcher.findViewById(R.id.progress_bar_cyan));
        AppStart.runUntilIdle(20000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        String title = DialogStore.getDialogText(launcher, "integrity_failure_zh", "title");
        // A non-empty title keeps the contains check from passing trivially.
        assertFalse(title.isEmpty());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains(title));
        TextView button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DialogStore.getDialogText(launcher, "integrity_failure_zh", "button"), button.getText().toString());
    }
}
