// A plain stand-in for SDL2's Java side (org.libsdl.app), the engine's host. The engine is not part of
// this build and no native library is loaded. The static input and text-input calls the app makes are
// recorded instead of being passed to a native engine: each is printed as one "engine: ..." line and
// kept in `received`, as is the graphics environment the engine starts with ("env ZENNORO_GPU_DRIVER=...").
// The commands the app writes to the game root's zennoro_cmd.txt are taken as the engine does: printed
// and the file removed. Only the members the app uses are present.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDLActivity extends Activity {
    /** The engine's render surface. */
    protected static SDLSurface mSurface;
    /** The content root holding the surface; a RelativeLayout, as in SDL2. */
    protected static ViewGroup mLayout;

    /**
     * Everything the stand-in engine received, in order ("key down 51", "cmd fps_max 60", ...).
     * Synchronized; hold its lock while iterating.
     */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private static final String[] ENGINE_ENV = {"ZENNORO_GPU_DRIVER", "ZENNORO_GPU_ROUTE", "ZENNORO_GPU_SELECTION",
            "ZENNORO_GPU_REJECTION", "ZENNORO_GPU_POLICY_VALID", "ZENNORO_GPU_680_PROFILE", "TU_DEBUG",
            "FD_DEV_FEATURES", "MESA_SHADER_CACHE_DIR", "DXVK_CONFIG_FILE"};

    private final Handler commandPoll = new Handler(Looper.getMainLooper());
    /** {@code <arg0>/zennoro_cmd.txt}, or null when the engine got no arguments. */
    private File commandFile;
    private final Runnable pollCommands = new Runnable() {
        @Override
        public void run() {
            takeCommands();
            commandPoll.postDelayed(this, 100L);
        }
    };

    /** SDL2's hook for the arguments handed to the engine's main; none by default. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SDLSurface(getApplication());
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        // The engine starts with the graphics driver choice in its environment.
        StringBuilder env = new StringBuilder();
        for (String name : ENGINE_ENV) {
            String value = android.system.Os.getenv(name);
            if (value != null) env.append(' ').append(name).append('=').append(value);
        }
        if (env.length() > 0) record("env" + env);
        String[] args = getArguments();
        if (args != null && args.length > 0) {
            // The engine looks for commands in the folder it was started on.
            commandFile = new File(args[0], "zennoro_cmd.txt");
            commandPoll.postDelayed(pollCommands, 100L);
        }
    }

    @Override
    protected void onDestroy() {
        commandPoll.removeCallbacks(pollCommands);
        super.onDestroy();
    }

    /** Takes the command file if there is one. Writers rename a finished temp file onto it, so it is complete. */
    private void takeCommands() {
        if (commandFile == null || !commandFile.isFile()) return;
        try {
            String text = new String(Files.readAllBytes(commandFile.toPath()), StandardCharsets.UTF_8);
            for (String line : text.split("\r?\n")) {
                if (!line.isEmpty()) record("cmd " + line);
            }
        } catch (IOException e) {
            System.out.println("engine: cannot read " + commandFile + ": " + e);
        }
        commandFile.delete();
    }

    private static void record(String what) {
        System.out.println("engine: " + what);
        received.add(what);
    }

    public static void onNativeKeyDown(int keyCode) {
        record("key down " + keyCode);
    }

    public static void onNativeKeyUp(int keyCode) {
        record("key up " + keyCode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        record("mouse " + button + " " + action + " " + x + " " + y + (relative ? " relative" : " absolute"));
    }

    /** Not in stock SDL2 (the app's SDL fork): hides the text keyboard. */
    public static void dismissTextInput() {
        record("text input hide");
    }

    /** Not in stock SDL2 (the app's SDL fork): shows the text keyboard for the given input rect. */
    public static void showTextInputExplicit(int x, int y, int w, int h) {
        record("text input show " + x + " " + y + " " + w + " " + h);
    }
}
