/*
 * Mutable progress snapshot; copy gives a separate instance that a listener can keep while the
 * source object keeps changing.
 */
package app.depot;

/** 进度快照。 */
public final class DownloadProgress {
    public int phase = 1;
    public long bytesDone;
    public long totalBytes;
    public long totalSize;
    public int filesDone;
    public int totalFiles;
    public double bytesPerSecond;
    public String currentFile = "";
    public String statusText = "";

    /** 返回此快照的一份拷贝。 */
    public DownloadProgress copy() {
        DownloadProgress p = new DownloadProgress();
        p.phase = phase;
        p.bytesDone = bytesDone;
        p.totalBytes = totalBytes;
        p.totalSize = totalSize;
        p.filesDone = filesDone;
        p.totalFiles = totalFiles;
        p.bytesPerSecond = bytesPerSecond;
        p.currentFile = currentFile;
        p.statusText = statusText;
        return p;
    }

    /** 估算剩余秒数（未知返回 -1）。 */
    public long getRemainingSeconds() {
        // Unknown when the rate is below one byte per second or the total is missing. For example,
        // a total of 1000 with 400 done at 200 B/s gives 3 seconds.
        if (bytesPerSecond < 1 || totalBytes <= 0) return -1;
        return (long) ((totalBytes - bytesDone) / bytesPerSecond);
    }

    public float getProgress() {
        if (totalBytes <= 0) return 0f;
        // Clamped, so done exceeding the total, such as 1500 of 1000, reports 1.0.
        return Math.min(1f, (float) ((double) bytesDone / totalBytes));
    }
}
