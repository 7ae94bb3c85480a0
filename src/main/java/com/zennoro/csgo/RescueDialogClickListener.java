package com.zennoro.csgo;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Button handler for the black-screen rescue dialog. {@code kind} 0 resets
 * the saved video settings and kills the process; any other kind just
 * clears the guard's pending flag.
 */
public final class RescueDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind; public final BlackScreenGuard guard;
    public RescueDialogClickListener(BlackScreenGuard guard, int kind){ this.kind=kind; this.guard=guard; }
    @Override public final void onClick(DialogInterface dialog, int which){
        if (kind == 0){
            /** Deletes every video.txt under SAVE, skipping a symlinked SAVE
             *  root and any symlinked or escaping file inside it. */
            File root = new File(guard.saveDir, "SAVE");
            try {
                // The canonical path resolves symlinks, giving the root each visited file's real
                // path is compared against.
                Path canonical = root.getCanonicalFile().toPath();
                // One-element array so the visitor can increment the count through a final
                // reference.
                int[] deleted = new int[]{0};
                // A symlinked or missing SAVE root is skipped entirely; nothing is deleted and no
                // error is logged.
                if (!Files.isSymbolicLink(root.toPath()) && root.isDirectory()) {
                    Files.walkFileTree(canonical,
                            new FileCleanupVisitor(canonical, deleted, 0));
                }
            } catch (IOException e) {
                // A failed walk still falls through to the exit below, so the user is never left
                // at the dialog.
                Log.w("BlackScreenGuard", "Video reset refused", e);
            }
            MainActivity act = guard.activity;
            // Commits synchronously before the process is killed, so the flag survives the kill.
            BlackScreenGuard.saveLastRunBlack(act, false);
            ReportBridge.markPlannedExit("black_screen_reset", act);
            // The 200 ms delay lets the dialog close and the report go out before the kill.
            guard.mainHandler.postDelayed(new ExitRunnable(0), 200L);
        } else {
            // Declining re-enables the dialog for a later tap.
            guard.rescuePending = false;
        }
    }
}
