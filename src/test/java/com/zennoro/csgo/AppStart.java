package com.zennoro.csgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import app.depot.ResourceStore;
import app.task.ScreenActionRunnable;

/**
 * The start command (tools/start.sh, see the README): runs the app in Robolectric as Android would.
 * It starts CsnoLauncher (or the activity named by -Dcsno.activity), runs the main looper and the
 * app's threads, follows each activity started, prints each screen's visible text and dialog, saves a
 * PNG of each under target/screens/, and hands each line of standard input to
 * ReportBridge.handleBridgeCommand as the game's engine would, printing the answer.
 * Surefire leaves this class out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {ProcessEnv.class, InotifyObserver.class})
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private int shots;
    private final Fingers fingers = new Fingers();
    private Dialog lastShown;

    @Test
    public void start() throws Exception {
        // Robolectric has no AndroidKeyStore; the access keys live in the stand-in's.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new csno.standin.AndroidKeyStoreProvider());
        }
        String name = System.getProperty("csno.activity", "CsnoLauncher");
        Application app = RuntimeEnvironment.getApplication();
        realDiskStats(app);
        Class<?> first = Class.forName(name.contains(".") ? name : "com.zennoro.csgo." + name);
        Activity current = settle(launch(new Intent(app, first)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            if (line.startsWith("finger ")) { // a touch on the screen (Fingers), not a bridge verb
                fingers.apply(current, line);
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            if (line.equals("checked")) { // LauncherStep 4 from the step after the signature check
                pastSignatureCheck((CsnoLauncher) current);
                current = settle(current);
                // the step it ends in may start its own thread (the boot package copy) only then
                if (appThreadsRunning()) current = settle(current);
                continue;
            }
            if (line.equals("pick") || line.startsWith("pick ")) { // the document picker's answer: files picked, none = cancelled
                DocumentsUi.answer(current, line.substring(4));
                current = settle(current);
                continue;
            }
            if (line.equals("boot-failed")) { // one more boot-page process of this build that never finished
                MainActivity.sBootCounted = false;
                MainActivity.countBootStart(current);
                System.out.println("< csno_boot fails=" + current.getSharedPreferences("csno_boot", 0).getInt("fails", 0));
                continue;
            }
            if (line.startsWith("surface ")) { // what the engine draws: "surface black" (nothing) or "surface drawn"
                MainActivity.engineSurface().drawFrame(line.endsWith("drawn") ? 0xFF3060A0 : 0);
                continue;
            }
            if (line.startsWith("wait ")) { // the game runs on for the given seconds
                for (int i = 0; i < Integer.parseInt(line.substring(5).trim()) * 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(5);
                }
                current = settle(current);
                continue;
            }
            if (line.startsWith("tap ")) { // a tap on the shown view (dialog first) with this text
                Dialog dialog = ShadowDialog.getLatestDialog();
                View hit = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), line.substring(4)) : null;
                if (hit == null) hit = withText(current.getWindow().getDecorView(), line.substring(4));
                if (hit != null) hit.performClick();
                else System.out.println("< nothing shows " + line.substring(4));
                current = settle(current);
                continue;
            }
            if (line.startsWith("file ")) { // "file <path>" prints a file, "file <path> = <text>" writes one (\n, \t: new line, tab);
                // the path is under the app's data folder, or its external files folder for "external/..."
                String[] p = line.substring(5).split(" = ", 2);
                File f = p[0].startsWith("external/") ? new File(current.getExternalFilesDir(null), p[0].substring(9))
                        : new File(current.getFilesDir().getParentFile(), p[0]);
                if (p.length > 1) {
                    f.getParentFile().mkdirs();
                    java.nio.file.Files.write(f.toPath(), p[1].replace("\\n", "\n").replace("\\t", "\t").getBytes(StandardCharsets.UTF_8));
                } else {
                    System.out.println(f.isFile() ? "< " + new String(java.nio.file.Files.readAllBytes(f.toPath()),
                            StandardCharsets.UTF_8).replace("\n", "\n  ") : "< no file");
                }
                continue;
            }
            if (line.startsWith("start ")) { // Android starts the named activity anew (e.g. the game's next start)
                current = settle(launch(new Intent(app, Class.forName("com.zennoro.csgo." + line.substring(6).trim()))));
                continue;
            }
            System.out.println("< " + ReportBridge.handleBridgeCommand(line, current));
            current = settle(current);
        }
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    /** Lets StatFs report the host's disk for the app's data folder, as Android reports the device's. */
    static void realDiskStats(Application app) {
        File data = app.getFilesDir().getParentFile();
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(data, (int) Math.min(Integer.MAX_VALUE, data.getTotalSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, data.getFreeSpace() / block), (int) Math.min(Integer.MAX_VALUE, data.getUsableSpace() / block));
    }

    /**
     * What LauncherStep 4 does after SignatureGuard.verify, which fails on this build: the shipped
     * indexes, the resource check and its next step (boot package or download when the game root fails).
     */
    static void pastSignatureCheck(CsnoLauncher launcher) {
        Dialog integrity = ShadowDialog.getLatestDialog();
        if (integrity != null) integrity.dismiss();
        new Thread(() -> {
            try {
                launcher.mainHandler.post(new ScreenActionRunnable(launcher, 15, 4));
                ResourceStore.loadIndexes(launcher.getAssets().open("csno_integrity/depot.tsv"),
                        launcher.getAssets().open("csno_integrity/final.tsv"));
                ResourceStore.sealStore = new LayoutSnapshot(launcher);
                boolean ok = ResourceStore.verifyResources(launcher.gameRoot, new AssetSource(launcher.getAssets()), new AssetSource(launcher));
                launcher.mainHandler.post(new ScreenActionRunnable(launcher, 90, 4));
                launcher.mainHandler.post(new LaunchStepRunnable(launcher, ok));
            } catch (Throwable error) {
                System.out.println("resource check failed: " + error);
                launcher.mainHandler.post(new LauncherStep(launcher, 6));
            }
        }, "csno-resource-check").start();
    }

    /** Runs the app until it is idle, shows the screen, and follows the activities it starts. */
    Activity settle(Activity activity) throws Exception {
        while (true) {
            runUntilIdle(Long.getLong("csno.wait", 20000));
            show(activity);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) System.out.println("-> system " + next.getAction());
            if (next == null || next.getComponent() == null) return activity;
            System.out.println("-> start " + next.getComponent().getShortClassName() + " " + next.getExtras());
            activity = launch(next);
        }
    }

    /** Idles the main looper (with posted delays) until no thread of the app is running. */
    static void runUntilIdle(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        } while (appThreadsRunning() && System.currentTimeMillis() < end);
        if (appThreadsRunning()) System.out.println("   (still running after " + timeoutMs + " ms)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static boolean appThreadsRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String n = t.getName();
            // A HandlerThread (the settings watcher, the black-screen check) waits for work for good.
            if (t.isAlive() && !t.isDaemon() && !(t instanceof HandlerThread)
                    && (n.startsWith("csno-") || n.startsWith("depot-"))) return true;
        }
        return false;
    }

    void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        for (String text : texts(root)) System.out.println("   " + text);
        screenshot(root, activity.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastShown) {
            lastShown = dialog;
            System.out.println("== dialog");
            View decor = dialog.getWindow().getDecorView();
            for (String text : texts(decor)) System.out.println("   " + text);
            screenshot(decor, "dialog");
        }
    }

    /** The visible view under root showing exactly this text, or null. */
    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View hit = withText(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The text of every visible TextView (buttons included) under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    void screenshot(View view, String name) throws Exception {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   [screenshot " + file + "]");
    }
}
