/*
 * Records uncaught exceptions by appending the thread name and stack trace to logFile, then hands
 * the same thread and exception to the delegate handler.
 */
package com.zennoro.csgo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/** 未捕获异常:追加写入日志文件,再交给原处理器 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final File logFile;
    public final Thread.UncaughtExceptionHandler delegate;

    public CrashLogHandler(File logFile, Thread.UncaughtExceptionHandler delegate) {
        this.logFile = logFile;
        this.delegate = delegate;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The file opens in append mode, so earlier crashes are kept; any write failure is
        // swallowed, so the delegate still runs.
        try (PrintWriter w = new PrintWriter(new FileOutputStream(logFile, true))) {
            w.println("thread \"" + t.getName() + "\":");
            e.printStackTrace(w);
        } catch (Throwable ignored) {
        }
        if (delegate != null) delegate.uncaughtException(t, e);
    }
}
