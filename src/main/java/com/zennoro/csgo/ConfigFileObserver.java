/*
 * Watches a directory for writes that finish and files moved into it. For config.cfg or video.txt
 * only, it schedules reloadTask on the given handler, which is where the task then runs.
 */
package com.zennoro.csgo;

import android.os.FileObserver;
import android.os.Handler;

import app.task.ActionRunnable;

public final class ConfigFileObserver extends FileObserver {

    public final Handler handler;

    public final ActionRunnable reloadTask;

    public ConfigFileObserver(String dirPath, Handler handler, ActionRunnable reloadTask) {
        super(dirPath, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.handler = handler;
        this.reloadTask = reloadTask;
    }

    @Override
    public final void onEvent(int event, String name) {
        // Calling equals on the literals also drops events whose name is null.
        if (!"config.cfg".equals(name) && !"video.txt".equals(name)) {
            return;
        }

        // 防抖：连续的事件延迟 150 ms 合并为一次
        handler.removeCallbacks(reloadTask);
        handler.postDelayed(reloadTask, 150L);
    }
}
