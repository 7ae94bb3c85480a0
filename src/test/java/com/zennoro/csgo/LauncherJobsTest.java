/*
 * Drives the launcher activity under Robolectric through each of its jobs and checks what a user
 * would meet: dialogs, the percent text, started activities and stored choices. Each test begins
 * with startLauncher, which builds the activity, waits for its download thread and drains the main
 * looper so later steps see a settled screen. The static helpers build a game root whose files
 * match an SHA-1 index, run the resource check on it, walk view trees and read launch display ids.
 * ResourceStore.sealStore is static state shared by all tests in the sandbox, so dropSeal clears
 * it after each one.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.depot.ResourceStore;
import app.task.ScreenActionRunnable;

/**
 * The launcher's jobs (issue 4): check screen and integrity dialog, resource check, driver picker,
 * start of the game, back press and restart. The signature check fails on this build, so everything
 * behind it begins at the step after SignatureGuard.verify.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    /** A legacy Adreno device's GL driver, as ReportBridge.queryGlInfo reads it. */
    @Implements(GLES20.class)
    public static class Adreno610Gles extends ShadowGLES20 {
        /**
         * Answers per constant: the renderer name for GL_RENDERER, a version string for GL_VERSION
         * and a vendor string for every other name, so a run with this shadow reports the legacy
         * GPU the driver picker looks for.
         */
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_RENDERER ? "Adreno (TM) 610" : name == GLES20.GL_VERSION ? "OpenGL ES 3.2 V@0502.0" : "Qualcomm";
        }
    }

    /**
     * Runs after each test, because the seal that check stores lives in a static field and would
     * otherwise carry into the next test.
     */
    @After
    public void dropSeal() {
        ResourceStore.sealStore = null;
    }

    /** Starts the launcher as Android does and lets its check end (in the integrity dialog here). */
    static CsnoLauncher startLauncher() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, the order Android
        // uses for a new activity.
        CsnoLauncher launcher = Robolectric.buildActivity(CsnoLauncher.class).setup().get();
        // The check runs on downloadThread; joining it (up to 60 s) before idling lets the
        // main-looper tasks it posted run now instead of racing the assertions.
        launcher.downloadThread.join(60000);
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    /** Clicks a dialog button; only tasks due now run, so the delayed process exit never does. */
    static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one index line: the lowercase SHA-1 hex of the bytes, a tab, the byte count, a tab,
     * the relative path and a newline; for "730\n" the line ends in "\t4\tsteam_appid.txt\n".
     */
    static String indexLine(String path, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros, so each of the 20 digest bytes gives two characters and the
        // hash is always 40 long.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
        return hex + "\t" + data.length + "\t" + path + "\n";
    }

    /**
     * Writes the text as UTF-8 under root, creating parent folders, and returns the index line for
     * exactly those bytes, so callers can join lines into an index that matches the root.
     */
    static String put(File root, String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return indexLine(path, text.getBytes(StandardCharsets.UTF_8));
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The resource check of LauncherStep 4 after SignatureGuard.verify, on a test index. */
    static boolean check(CsnoLauncher launcher, String index) throws IOException {
        // Each index argument gets its own stream of the same text, since one stream can be read
        // only once.
        ResourceStore.loadIndexes(stream(index), stream(index));
        // verifyResources reads sealStore; with it set, a second check of an unchanged root is
        // accepted through the seal, as the second job test shows.
        ResourceStore.sealStore = new LayoutSnapshot(launcher);
        return ResourceStore.verifyResources(launcher.gameRoot, new AssetSource(launcher.getAssets()), new AssetSource(launcher));
    }

    /**
     * Collects the view and every descendant of the given type depth first, a parent before its
     * children, so index 0 is the first such view in layout order.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    static int launchDisplay(IntentForResult started) {
        // Reads the display id from the ActivityOptions bundle recorded with the start; the tests
        // expect 0, the default display.
        return ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
    }

    // Job 1: check screen at 0 %, then the non-cancelable integrity dialog in the locale's language;
    // its button leaves through cancelAndExit.
    @Test
    public void checkScreenEndsInIntegrityDialogThatExits() throws Exception {
        // Fixes the locale so the launcher picks the dialog texts under the "_en" keys read below.
        Locale.setDefault(Locale.US);
        CsnoLauncher launcher = startLauncher();
        assertEquals("0%", ((TextView) launcher.findViewById(R.id.percent_text)).getText().toString());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so back and outside touches cannot dismiss it; its button is the only
        // way out.
        assertFalse(shadowOf(dialog).isCancelable());
        // The expected title comes from DialogStore, and must be non-empty so the contains check
        // below cannot pass on an empty string.
        String title = DialogStore.getDialogText(launcher, "integrity_failure_en", "title");
        assertFalse(title.isEmpty());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains(title));
        Button exit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DialogStore.getDialogText(launcher, "integrity_failure_en", "button"), exit.getText().toString());
        click(exit);
        // The activity is already finishing when the button's handler returns.
        assertTrue(launcher.isFinishing());
    }

    // Job 2: a root that matches the index passes while the percent moves with the checked files,
    // an unchanged root passes again through the seal, and the game starts (no legacy Adreno here).
    @Test
    public void resourceCheckMovesPercentSealsAndStartsGame() throws Exception {
        CsnoLauncher launcher = startLauncher();
        // The shipped indexes are in the form LauncherStep 4 loads.
        ResourceStore.loadIndexes(launcher.getAssets().open("csno_integrity/depot.tsv"), launcher.getAssets().open("csno_integrity/final.tsv"));
        // The index covers 64 files, steam_appid.txt plus csgo/f00.txt to csgo/f62.txt, each
        // written with the very bytes its line hashes, so every file matches.
        StringBuilder index = new StringBuilder(put(launcher.gameRoot, "steam_appid.txt", "730\n"));
        for (int i = 0; i < 63; i++) index.append(put(launcher.gameRoot, String.format("csgo/f%02d.txt", i), "file " + i));

        // check runs on the test thread, so the percent tasks it posts (50% and 85% in the
        // expected list) queue between the 15% and 90% ones posted here, with the launch step
        // last.
        launcher.mainHandler.post(new ScreenActionRunnable(launcher, 15, 4));
        boolean ok = check(launcher, index.toString());
        launcher.mainHandler.post(new ScreenActionRunnable(launcher, 90, 4));
        launcher.mainHandler.post(new LaunchStepRunnable(launcher, ok));
        assertTrue(ok);
        TextView percent = launcher.findViewById(R.id.percent_text);
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued tasks one at a time and records each new percent text, stopping at 90% or
        // after 100 tasks; comparing with the last value (or 0% at the start) keeps repeats out,
        // so each step appears once.
        for (int i = 0; i < 100 && !seen.contains("90%"); i++) {
            looper.runOneTask();
            String now = percent.getText().toString();
            if (!now.equals(seen.isEmpty() ? "0%" : seen.get(seen.size() - 1))) seen.add(now);
        }
        assertEquals(Arrays.asList("15%", "50%", "85%", "90%"), seen);

        // Clearing the log first makes sure the seal message found below comes from this second
        // check.
        ShadowLog.clear();
        assertTrue(ResourceStore.verifyResources(launcher.gameRoot, new AssetSource(launcher.getAssets()), new AssetSource(launcher)));
        assertTrue(ShadowLog.getLogsForTag("CsnoLauncher").stream().anyMatch(l -> l.msg.contains("seal accepted")));

        // Lets the queued launch step and the work it starts run out, up to 20 s, so the start of
        // the game is recorded.
        AppStart.runUntilIdle(20000);
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    // Job 2, the failing branches: a malformed index line is refused; a changed depot file is removed,
    // the install marker dropped for a Steam download, and the launcher takes the boot-or-download path.
    @Test
    public void resourceCheckRefusesBadIndexAndRepairsChangedFile() throws Exception {
        CsnoLauncher launcher = startLauncher();
        // good is the line of a real, matching file; the malformed line follows it, so the
        // IOException comes from that line and not from an empty index.
        String good = put(launcher.gameRoot, "steam_appid.txt", "730\n");
        assertThrows(IOException.class, () -> ResourceStore.loadIndexes(stream(good + "not-a-sha1\t4\tcsgo/x.txt\n"), stream(good)));

        // The index records the first content, then the file is rewritten with other bytes of the
        // same length (8 bytes each), so only the hash tells them apart.
        String index = good + put(launcher.gameRoot, "csgo/gameinfo.txt", "original");
        put(launcher.gameRoot, "csgo/gameinfo.txt", "changed!");
        // An install marker in the root; the failed check must delete it along with the changed
        // file.
        File marker = new File(launcher.gameRoot, ".zennoro_assets.properties");
        assertTrue(marker.createNewFile());
        boolean ok = check(launcher, index);
        assertFalse(ok);
        assertFalse(new File(launcher.gameRoot, "csgo/gameinfo.txt").exists());
        assertFalse(marker.exists());

        // Running the step directly with ok false takes its failure path.
        new LaunchStepRunnable(launcher, ok).run();
        AppStart.runUntilIdle(20000);
        Intent boot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With a boot package the game starts on it; without one the Java download screen shows.
        assertTrue(boot != null ? boot.hasExtra(MainActivity.EXTRA_BOOT_DIR) : launcher.findViewById(R.id.download_status) != null);
    }

    // Job 3: on a legacy Adreno the picker lists the drivers with their state; a choice that cannot
    // be saved shows the toast, a saved choice is stored per device and starts the game.
    @Test
    @Config(shadows = Adreno610Gles.class)
    public void legacyAdrenoPickerSavesChoiceAndStartsGame() throws Exception {
        Locale.setDefault(Locale.US);
        // Set before the launcher is built, together with the GL shadow, so the device reads as
        // the legacy model from the start.
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setSystemOnChipModel("SM6125");
        CsnoLauncher launcher = startLauncher();
        // startGame is called directly because the launcher's own check stops before it on this
        // build.
        launcher.startGame();
        AppStart.runUntilIdle(20000);

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertFalse(shadowOf(picker).isCancelable());
        View content = picker.getWindow().getDecorView();
        assertTrue(AppStart.texts(content).contains("Choose graphics driver"));
        List<RadioButton> rows = views(content, RadioButton.class);
        // One row more than the compatible drivers for 610; the extra row comes first and is
        // checked by default.
        assertEquals(1 + SettingsManager.getCompatibleDrivers(610).size(), rows.size());
        // Rows are found by tag, not position, so the order of the driver list does not matter
        // here.
        RadioButton t19 = null, system = null;
        for (RadioButton b : rows) {
            if ("t19".equals(b.getTag())) t19 = b;
            if ("system".equals(b.getTag())) system = b;
        }
        assertTrue(rows.get(0).isChecked());
        assertFalse(t19.isEnabled());
        assertTrue(t19.getText().toString().contains("Unavailable on this phone: "));
        assertTrue(system.isEnabled());

        RadioGroup group = views(content, RadioGroup.class).get(0);
        Button save = picker.getButton(DialogInterface.BUTTON_POSITIVE);
        // group.check selects the disabled t19 row directly, which a tap could not; saving it must
        // fail, keep the picker open and store nothing.
        group.check(t19.getId());
        click(save);
        AppStart.runUntilIdle(20000);
        assertEquals("Could not save selection. Choose again.", ShadowToast.getTextOfLatestToast());
        assertTrue(save.isEnabled() && picker.isShowing());
        Map<String, ?> choices = launcher.getSharedPreferences("csno_driver_selection", Context.MODE_PRIVATE).getAll();
        assertTrue(choices.keySet().stream().noneMatch(k -> k.startsWith("choice_")));

        // performClick on the enabled row selects it through the RadioGroup as a tap would.
        system.performClick();
        click(save);
        AppStart.runUntilIdle(20000);
        assertFalse(picker.isShowing());
        choices = launcher.getSharedPreferences("csno_driver_selection", Context.MODE_PRIVATE).getAll();
        // The saved key is choice_ followed by 64 lowercase hex digits, one entry per device, and
        // its value is the chosen row's tag.
        assertTrue(choices.entrySet().stream().anyMatch(e -> e.getKey().matches("choice_[0-9a-f]{64}") && "system".equals(e.getValue())));
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
    }

    // Job 3, Exit: the picker's negative button leaves through LauncherStep 1 (cancelAndExit).
    @Test
    @Config(shadows = Adreno610Gles.class)
    public void legacyAdrenoPickerExitLeaves() throws Exception {
        Locale.setDefault(Locale.US);
        // No hardware name is set here; the GL renderer and chip model alone bring up the picker.
        ShadowBuild.setSystemOnChipModel("SM6125");
        CsnoLauncher launcher = startLauncher();
        launcher.startGame();
        AppStart.runUntilIdle(20000);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Button exit = picker.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Exit", exit.getText().toString());
        click(exit);
        assertTrue(launcher.isFinishing());
        // No activity was started, so Exit does not fall through to the game.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // Job 4: restartGame starts MainActivity on the launcher's display and the launcher finishes;
    // a display that is gone cancels the start.
    @Test
    public void restartGameStartsGameOnLauncherDisplay() throws Exception {
        CsnoLauncher launcher = startLauncher();
        // Adding and then removing a display yields an id that no longer exists, the case in which
        // launchOnDisplay returns false and starts nothing.
        int gone = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        ShadowDisplayManager.removeDisplay(gone);
        assertFalse(CsnoRestart.launchOnDisplay(launcher, new Intent(launcher, MainActivity.class), gone));
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());

        // The step runs directly on the test thread; it must start MainActivity aimed at display 0
        // and finish the launcher.
        new LauncherStep(launcher, 0).run();
        IntentForResult game = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), game.intent.getComponent().getClassName());
        // The display travels twice: as the csno_display extra and as the ActivityOptions launch
        // display.
        assertEquals(0, game.intent.getIntExtra("csno_display", -1));
        assertEquals(0, launchDisplay(game));
        assertTrue(launcher.isFinishing());
    }

    // Job 5: back press shows the exit dialog; its negative button only closes it, the positive one
    // ends the app through cancelAndExit.
    @Test
    public void backPressAsksBeforeExit() throws Exception {
        CsnoLauncher launcher = startLauncher();
        launcher.onBackPressed();
        // Idling runs anything the back press posted before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = AppStart.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.contains(DialogStore.getDialogText(launcher, "download_exit", "title")));
        assertTrue(texts.contains(DialogStore.getDialogText(launcher, "download_exit", "body")));
        Button stay = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DialogStore.getDialogText(launcher, "download_exit", "button2"), stay.getText().toString());
        click(stay);
        assertFalse(dialog.isShowing());
        assertFalse(launcher.isFinishing());

        // A second back press builds a new dialog, so the latest one is read again.
        launcher.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button leave = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DialogStore.getDialogText(launcher, "download_exit", "button"), leave.getText().toString());
        click(leave);
        assertTrue(launcher.isFinishing());
    }

    // Job 6: CsnoRestart ends the old process, relaunches CsnoLauncher on its display after 600 ms
    // and ends itself after 1.5 s; a display that is gone cancels the restart.
    @Test
    public void restartRelaunchesLauncherOnDisplay() {
        Context app = RuntimeEnvironment.getApplication();
        // csno_pid names the old process to end; the process shadow only records the kill of 4242.
        Intent intent = new Intent(app, CsnoRestart.class).putExtra("csno_display", 0).putExtra("csno_pid", 4242);
        CsnoRestart restart = Robolectric.buildActivity(CsnoRestart.class, intent).setup().get();
        // The kill happens during setup, before any delay.
        assertTrue(ShadowProcess.wasKilled(4242));
        // Moving the main looper clock 600 ms runs the delayed relaunch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        IntentForResult launcher = shadowOf(restart).getNextStartedActivityForResult();
        assertEquals(CsnoLauncher.class.getName(), launcher.intent.getComponent().getClassName());
        // Masking the flags checks that NEW_TASK and CLEAR_TASK are both set, whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                launcher.intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals(0, launcher.intent.getIntExtra("csno_display", -1));
        assertEquals(0, launchDisplay(launcher));
        assertTrue(restart.isFinishing());
        // A further 1500 ms brings the delayed self-kill due; the shadow records it for this
        // process instead of ending it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        int gone = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        ShadowDisplayManager.removeDisplay(gone);
        // A different pid, so wasKilled below cannot see the first restart's kill.
        intent = new Intent(app, CsnoRestart.class).putExtra("csno_display", gone).putExtra("csno_pid", 4343);
        CsnoRestart cancelled = Robolectric.buildActivity(CsnoRestart.class, intent).setup().get();
        assertTrue(cancelled.isFinishing());
        assertFalse(ShadowProcess.wasKilled(4343));
        // Even after the relaunch delay has passed, nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(cancelled).getNextStartedActivityForResult());
    }
}
