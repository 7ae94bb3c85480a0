/*
 * Thread body that lets a thread run the given ChunkDownloader's speedMonitor; run returns only
 * when speedMonitor returns, and anything that call throws ends the thread.
 */
package task;

import app.depot.ChunkDownloader;

/** Progress reporter thread body (kind 12): runs {@link ChunkDownloader#speedMonitor}. */
public final class ProgressReporter implements Runnable {

    public final int kind;
    public final ChunkDownloader downloader;

    public ProgressReporter(int kind, ChunkDownloader downloader) {
        this.kind = kind;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        downloader.speedMonitor();
    }
}
