/*
 * Holds process-wide status JSON and two feature flags as static volatile fields, so changes made
 * on other threads are seen by the getters. It also starts a single background worker thread on
 * demand.
 */
package com.zennoro.csgo;

import android.content.Context;

import org.json.JSONObject;

/**
 * Java 入口：启动时调 {@link #startRuntime}，起后台同步线程。
 */
public abstract class SignedRuntime {
    public static volatile JSONObject statusJson = new JSONObject();
    public static volatile boolean selfTestEnabled = true;
    public static volatile boolean feedbackEnabled = true;
    public static Thread workerThread;

    public static boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    public static boolean isSelfTestEnabled() {
        return selfTestEnabled;
    }

    /** 当前状态 JSON 的文本。 */
    public static String getStatusJson() {
        return statusJson.toString();
    }

    /** 线程已在运行就不再重复启动；线程为守护线程。 */
    public static synchronized void startRuntime(Context context) {
        // A live thread is kept and a finished one is replaced; synchronized stops two callers
        // from both starting one.
        if (workerThread != null && workerThread.isAlive()) {
            return;
        }
        // The application context outlives any Activity that was passed in.
        Context appContext = context.getApplicationContext();
        workerThread = new Thread(new ControlSyncTask(appContext, 0), "csno-signed-runtime");
        workerThread.setDaemon(true);
        workerThread.start();
    }

}
