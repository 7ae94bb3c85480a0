/*
 * Runnable that carries an action code and its activity so a step can be posted and run later.
 * Code 0 launches the system document picker for one or more files of any type with read
 * permission, and every other code hands off to a static MainActivity callback.
 */
package com.zennoro.csgo;

import android.content.Intent;

public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run; values other than 0 and 1 fall to the default task.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int flag) {
        this.action = flag;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {

                try {
                    activity.startActivityForResult(
                            new Intent("android.intent.action.OPEN_DOCUMENT")
                                    .addCategory("android.intent.category.OPENABLE")
                                    .setType("*/*")
                                    .putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            MainActivity.REQUEST_MAP_PICKER);
                } catch (RuntimeException e) {
                    // If the picker cannot be started, the shared import status is updated under
                    // the MapImportManager class lock: the picking flag is cleared and the import
                    // is marked failed with a message.
                    synchronized (MapImportManager.class) {
                        MapImportManager.picking = false;
                        MapImportManager.importState = "failed";
                        MapImportManager.importMessage = "\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6\u9009\u62e9\u5668";
                    }
                }
                return;
            }
            case 1:
                MainActivity.onDeferredTask(this.activity);
                return;
            default:
                MainActivity.onDeferredDefaultTask(this.activity);
                return;
        }
    }
}
