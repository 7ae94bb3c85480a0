/*
 * A dialog button listener holding a launcher and a choice code; whichever choice it holds and
 * whichever button index arrives, a click calls cancelAndExit.
 */
package com.zennoro.csgo;

import android.content.DialogInterface;

public final class DialogExitClickListener implements DialogInterface.OnClickListener {

    /**
     * CsnoLauncher creates it with 2, which takes the default branch.
     */
    public final int choice;
    public final CsnoLauncher launcher;

    public DialogExitClickListener(CsnoLauncher launcher, int choice) {
        this.choice = choice;
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (choice) {
            case 0:
                launcher.cancelAndExit();
                break;
            case 1:
                launcher.cancelAndExit();
                break;
            default:
                launcher.cancelAndExit();
                break;
        }
    }
}
