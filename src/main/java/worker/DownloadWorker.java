/*
 * Thread body that binds one ChunkDownloader, a chunk queue and a buffer length, so a thread can
 * call worker with them. Several workers can share one ConcurrentLinkedQueue, whose non-blocking
 * polls let each thread take chunks without outside locking.
 */
package worker;

import app.depot.ChunkDownloader;
import app.depot.FileChunk;

import java.util.concurrent.ConcurrentLinkedQueue;

/** One chunk worker thread body: runs {@link ChunkDownloader#worker} on the shared queue. */
public final class DownloadWorker implements Runnable {

    public final ChunkDownloader downloader;
    public final ConcurrentLinkedQueue<FileChunk> queue;
    public final int chunkBufLen;

    public DownloadWorker(ChunkDownloader downloader, ConcurrentLinkedQueue<FileChunk> queue, int chunkBufLen) {
        this.downloader = downloader;
        this.queue = queue;
        this.chunkBufLen = chunkBufLen;
    }

    @Override
    public void run() {
        downloader.worker(queue, chunkBufLen);
    }
}
