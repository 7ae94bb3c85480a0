package com.zennoro.csgo;

import android.content.DialogInterface;

/**
 * Dialog button listener; every choice value, including the default branch, ends in the same call,
 * so the choice only tells instances apart.
 */
public final class DialogExitClickListener implements DialogInterface.OnClickListener {

    public final int choice;
    public final CsnoLauncher launcher;

    public DialogExitClickListener(CsnoLauncher launcher, int choice) {
        this.choice = choice;
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CsnoLauncher launcher = this.launcher;
        switch (choice) {
            case 0:
                final int i = CsnoLauncher.BASE_INDEX;
                launcher.cancelAndExit();
                break;
            case 1:
                final int i2 = CsnoLauncher.BASE_INDEX;
                launcher.cancelAndExit();
                break;
            default:
                final int i3 = CsnoLauncher.BASE_INDEX;
                launcher.cancelAndExit();
                break;
        }
    }
}
