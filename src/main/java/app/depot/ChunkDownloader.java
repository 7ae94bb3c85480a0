/*
 * Plans, resumes and runs the download of one depot manifest into an install directory. download
 * walks the manifest first: it rejects unsafe paths, creates directories and builds a DepotFile
 * for each kept file. A local pre-pass then credits files whose SHA-1 already matches, checks
 * partial files chunk by chunk with validateChunks and checks disk space. The chunks still needed
 * go into one queue that worker drains through downloadChunk, and the thread that writes a file's
 * last chunk runs verifyFile. The threads share the atomic counters, progress, the journal writer
 * (guarded by this) and failure, which keeps the first error and stops every worker.
 */
package app.depot;

import in.galtano.javasteam.enums.EDepotFileFlag;
import in.galtano.javasteam.steam.handlers.steamcontent.CDNAuthToken;
import in.galtano.javasteam.types.ChunkData;
import in.galtano.javasteam.types.DepotManifest;
import in.galtano.javasteam.types.FileData;

import functions.AtomicIntegerFactory;
import functions.ChunkLongKey;
import task.ProgressReporter;
import app.util.ResourceUtils;
import worker.DownloadWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads one depot's files decompressed into the install directory.
 *
 * <h3>Crash-safety model</h3>
 * <ul>
 *   <li>Each verified file is appended to {@code verified.txt} in the downloads directory
 *       (flushed per line).</li>
 *   <li>Files already on disk are checked chunk by chunk (checksum of the data read back from
 *       the file) and verified chunks are not re-downloaded.</li>
 * </ul>
 */
public final class ChunkDownloader {

    /**
     * A single shared instance, thrown by download when the memory budget leaves room for no
     * worker at all.
     */
    public static final DepotException PAUSED_FOR_MEMORY = new DepotException(8, "Download paused for memory pressure; verified chunks are preserved");

    public final File installDir;
    public final File downloadsDir;
    public final CdnClient cdn;
    public final byte[] depotKey;
    public final SteamSession cdnTokenProvider;
    public final ProgressListener listener;
    public final TaskLimits limits;

    // accounting
    public final AtomicLong bytesDownloaded = new AtomicLong();   // compressed bytes received
    public final AtomicLong bytesDecompressed = new AtomicLong(); // unpacked file bytes
    public final AtomicInteger filesDone = new AtomicInteger();   // fully processed
    public final AtomicInteger chunksDone = new AtomicInteger();
    /**
     * Per-transfer-path chunk counters; a plain HashMap, so every update is made inside
     * synchronized (depotChunks).
     */
    public final HashMap<String, AtomicInteger> depotChunks = new HashMap<>();
    public final DownloadProgress progress = new DownloadProgress();
    /**
     * Volatile because worker threads write it and publishProgress reads it from another thread.
     */
    public volatile String currentFile = "";
    /**
     * Holds the first DepotException from any thread; once it is set, workers stop polling and
     * downloadChunk aborts its retries.
     */
    public final AtomicReference<DepotException> failure = new AtomicReference<>();
    /**
     * Opened by download and closed in its outer finally; appendJournal relies on it being open,
     * so it may only be called while download runs.
     */
    public OutputStreamWriter journal;

    public ChunkDownloader(File installDir, File downloadsDir, CdnClient cdn, byte[] depotKey,
                           SteamSession cdnTokenProvider, ProgressListener listener, TaskLimits limits) {
        this.installDir = installDir;
        this.downloadsDir = downloadsDir;
        this.cdn = cdn;
        this.depotKey = depotKey;
        this.cdnTokenProvider = cdnTokenProvider;
        this.listener = listener;
        // A null limits argument falls back to a default TaskLimits, so download can read
        // limits.maxConcurrent without a null check.
        this.limits = limits != null ? limits : new TaskLimits();
    }

    /**
     * @throws DepotException cancelled / files problem / disk space / too many chunk failures
     * @throws InterruptedException when the calling thread is interrupted while waiting for workers
     */
    public void download(DepotManifest manifest) throws DepotException, InterruptedException {
        ArrayList<DepotFile> files = new ArrayList<>();
        long totalBytes = 0, totalSize = 0, maxChunkSize = 0;
        for (FileData fd : manifest.getFiles()) {
            // Every manifest name is normalized and checked before anything is created on disk; a
            // single unsafe path aborts the whole download.
            String relativeName = ResourceStore.normalizeDepotPath(fd.getFileName());
            if (!ResourceStore.isSafeRelativePath(relativeName)) {
                throw new DepotException(12, "unsafe path in manifest: " + relativeName);
            }
            if (fd.getFlags().contains(EDepotFileFlag.Directory)) {
                // An empty directory never produces a file write; create it eagerly.
                try {
                    // The trailing slash lets isExcludedFile tell this entry is a directory.
                    if (!ResourceStore.isExcludedFile(relativeName + "/"))
                        ResourceStore.resolveSafe(installDir, relativeName).mkdirs();
                } catch (IOException e) {
                    throw new DepotException(10, e.getMessage(), e);
                }
                continue;
            }
            if (ResourceStore.isExcludedFile(relativeName)) {
                continue;
            }
            // The depot's code.pbin is stored under a separate name.
            if (relativeName.equalsIgnoreCase("csgo/panorama/code.pbin"))
                relativeName = "csgo/panorama/code.pbin.depot";
            File out;
            try {
                out = ResourceStore.resolveSafe(installDir, relativeName);
            } catch (IOException e) {
                throw new DepotException(10, e.getMessage(), e);
            }
            DepotFile df = new DepotFile(relativeName, fd, out);
            for (ChunkData c : fd.getChunks()) {
                // The sum of compressed chunk lengths is the transfer size credited by addCompleted.
                df.compressedSize += c.getCompressedLength();
                // The largest uncompressed chunk sizes every transfer and hashing buffer later on.
                // For example, chunks of up to 1,048,576 bytes give a plan line ending "largest
                // chunk 1048576 B".
                maxChunkSize = Math.max(maxChunkSize, c.getUncompressedLength());
            }
            totalBytes += df.compressedSize;
            totalSize += df.totalSize;
            files.add(df);
        }

        progress.totalBytes = totalBytes;
        progress.totalSize = totalSize;
        progress.totalFiles = files.size();
        // Sizes are shown in decimal gigabytes (divided by 1e9), and the transfer figure is an
        // upper bound because resumed chunks are not subtracted here.
        listener.onMessage(String.format(Locale.ROOT,
                "plan: %d files, %.2f GB on disk, %.2f GB to transfer at most, largest chunk %d B",
                files.size(), totalSize / 1e9, totalBytes / 1e9, maxChunkSize));

        // Journal of verified files, appended to.
        downloadsDir.mkdirs();
        try {
            // Opened in append mode, so lines journaled before a crash are kept and new ones are
            // added after them.
            journal = new OutputStreamWriter(
                    new FileOutputStream(new File(downloadsDir, "verified.txt"), true),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DepotException(10, "journal: " + e.getMessage(), e);
        }

        try {
            // ======================= local pre-pass =======================
            progress.phase = 3; // PHASE_CHECK
            publishProgress();
            // The buffer is at least 1 MiB. With a largest chunk of 2,097,152 bytes it is
            // 2,097,152; with only small chunks it is 1,048,576. validateChunks reads whole chunks
            // into it, so it must hold the largest one.
            int chunkBufLen = (int) Math.max(maxChunkSize, 1 << 20);
            byte[] buf = new byte[chunkBufLen];
            long planned = 0;
            int checked = 0;
            for (DepotFile df : files) {
                checked++;
                // The manifest's expected hash as lowercase hex; it is compared with sha1File
                // output and written to the journal.
                String journalHash = toHex(df.fileData.getFileHash());
                // These two cases credit an existing file as complete without hashing it and
                // without journaling it, whatever its content.
                if (df.file.isFile() && df.fileName.equalsIgnoreCase("csgo/modelsounds.cache")) { addCompleted(df); continue; }
                if (df.file.isFile() && ResourceStore.isPlayerFile(df.fileName)) { addCompleted(df); continue; }
                // A full SHA-1 is computed only when the size already matches. On a match the file
                // counts as done; on a mismatch it is deleted, so the exists() check below treats
                // it as a fresh file.
                if (df.file.isFile() && df.file.length() == df.totalSize) {
                    try {
                        if (journalHash.equals(sha1File(df.file, buf))) {
                            addCompleted(df);
                            continue;
                        }
                        if (!df.file.delete()) throw new IOException("Cannot remove changed " + df.fileName);
                        listener.onMessage("CSNO_RESOURCE downloaded-file hash mismatch: " + df.fileName);
                    } catch (IOException e) {
                        throw new DepotException(10, e.getMessage(), e);
                    }
                }
                // An empty file has no chunks and therefore never reaches the verify path below.
                if (df.totalSize == 0) {
                    // createEmptyFile leaves an existing file alone and creates missing parent
                    // directories.
                    createEmptyFile(df.file);
                    appendJournal(df, journalHash);
                    addCompleted(df);
                    continue;
                }

                ArrayList<ChunkData> chunks = new ArrayList<>(df.fileData.getChunks());
                // The sorted order decides the order in which validateChunks queues chunks, and so
                // the order in which workers receive them.
                chunks.sort(Comparator.comparingLong(new ChunkLongKey(1)));
                if (!df.file.exists()) {
                    // Fresh file: every chunk must be downloaded.
                    df.chunks.addAll(chunks);
                    // Only fresh files add to planned. Chunks missing from partially present files
                    // are not counted in the disk-space check.
                    planned += df.totalSize;
                } else {
                    currentFile = df.fileName;
                    progress.statusText = "检查已有文件 " + checked + "/" + files.size();
                    // A file longer than the manifest size (e.g. from an older version) is cut to it.
                    try {
                        if (df.file.length() > df.totalSize) { df.openChannel(); df.close(); }
                    } catch (IOException e) {
                        throw new DepotException(10, e.getMessage(), e);
                    }
                    // reportProgress is true here, so chunks already valid on disk are credited to
                    // the byte counters before downloading starts.
                    validateChunks(df, chunks, buf, true);
                    if (df.chunks.isEmpty()) {
                        // existing but fully valid (e.g. journal lost in a crash) -> journal it, don't re-hash
                        appendJournal(df, journalHash);
                        addCompleted(df);
                        continue;
                    }
                }
                // Each worker decrements this count once per written chunk, and the one that takes
                // it to zero runs verifyFile. So each file is verified once, after its last chunk.
                df.pending.set(df.chunks.size()); // chunks left before the file can be verified
            }
            long free = installDir.getUsableSpace();
            // planned plus a fixed 400 MiB (419,430,400 bytes). For example, 2 GB of fresh files
            // with 2.3 GB free passes, while 1.9 GB free fails with the space message.
            long required = planned + (400L << 20);
            if (required > free) {
                throw new DepotException(9, String.format(
                        Locale.ROOT, "需要约 %.1f GB，可用 %.1f GB。", required / 1e9, free / 1e9));
            }

            // Flatten into worker list.
            ConcurrentLinkedQueue<FileChunk> queue = new ConcurrentLinkedQueue<>();
            int totalWorkerChunks = 0;
            for (DepotFile df : files) {
                for (ChunkData c : df.chunks) {
                    queue.add(new FileChunk(df, c));
                    totalWorkerChunks++;
                }
            }
            progress.statusText = "";
            progress.phase = 4; // PHASE_DOWNLOAD
            publishProgress();
            listener.onMessage("chunks to fetch: " + totalWorkerChunks);

            Runtime runtime = Runtime.getRuntime();
            // The worker count is the smallest of the configured concurrency, a cap of 16 (or 6
            // when the heap limit is at most 256 MiB) and what the heap budget allows. It is never
            // raised above one by that floor alone.
            int cpuWorkers = limits.maxConcurrent;
            int maximumWorkers = runtime.maxMemory() > (256L << 20) ? 16 : 6;
            int workerCount = Math.max(1, Math.min(cpuWorkers, maximumWorkers));
            long usedHeap = runtime.totalMemory() - runtime.freeMemory();
            long memoryHeadroom = Math.max(16L << 20, runtime.maxMemory() / 8);
            // The budget is the heap limit minus the heap in use minus a headroom of max(16 MiB,
            // limit/8). For example, 512 MiB limit − 100 MiB used − 64 MiB headroom = 348 MiB.
            long memoryBudget = Math.max(0L, runtime.maxMemory() - usedHeap - memoryHeadroom);
            // Each worker is costed at four chunk buffers plus 256 KiB, and at least 4 MiB. With a
            // 1 MiB buffer that is 4.25 MiB, so 348 MiB allows 81 workers before the caps apply.
            long workerCost = Math.max(4L << 20, (long) chunkBufLen * 4L + (256L << 10));
            workerCount = (int) Math.min(workerCount, Math.min(maximumWorkers, memoryBudget / workerCost));
            // When the budget is below a single worker's cost, the division gives 0 and the
            // download is paused instead of run.
            if (workerCount < 1) throw PAUSED_FOR_MEMORY;
            listener.onMessage("CSNO_DOWNLOAD_MEMORY workers=" + workerCount
                    + " requested=" + limits.maxConcurrent + " buffer=" + chunkBufLen);
            Thread[] workers = new Thread[workerCount];
            for (int i = 0; i < workers.length; i++) {
                workers[i] = new Thread(new DownloadWorker(this, queue, chunkBufLen), "depot-dl-" + i);
                workers[i].start();
            }
            // A daemon thread, so it cannot keep the JVM alive; it is interrupted in the finally
            // below once the workers end.
            Thread progressReporter = new Thread(new ProgressReporter(12, this), "depot-progress");
            progressReporter.setDaemon(true);
            progressReporter.start();

            try {
                // The calling thread only waits here; all chunk work happens on the worker
                // threads.
                for (Thread worker : workers) worker.join();
            } catch (InterruptedException cancelled) {
                // Cancellation is recorded before workers are interrupted, so any worker still
                // running sees failure and exits at its next check instead of taking more chunks.
                failure.compareAndSet(null, new DepotException(7, "cancelled"));
                for (Thread worker : workers) worker.interrupt();
                // Each worker gets at most 5 s to stop before the InterruptedException is
                // rethrown.
                for (Thread worker : workers) worker.join(5000);
                throw cancelled;
            } finally {
                progressReporter.interrupt();
                // Runs on success, failure and cancellation, so no file channel opened by
                // downloadChunk stays open.
                for (DepotFile df : files) df.close();
            }
            // Workers only record errors in failure, so the first error is rethrown here once all
            // threads have ended.
            if (failure.get() != null) throw failure.get();
            publishProgress();
        } finally {
            // The journal is closed however download ends, and a failing close is ignored so it
            // cannot hide the real outcome.
            try { journal.close(); } catch (IOException ignored) {}
        }
    }


    public void downloadChunk(DepotFile df, ChunkData chunk, byte[] transferBuf, String[] transferPath)
            throws DepotException, InterruptedException {
        currentFile = df.fileName;
        // The chunk ID in hex forms the request path relative to the chosen server.
        String filename = "/depot/731/chunk/" + toHex(chunk.getChunkID());
        IOException lastError = null;
        ServerEndpoint lastServer = null;
        // Up to 10 attempts. Each failed attempt backs off the server it used, and the next
        // attempt skips that server.
        for (int attempt = 0; attempt < 10; attempt++) {
            // Another thread has already failed. InterruptedException makes the worker return
            // without replacing that first failure.
            if (failure.get() != null) throw new InterruptedException();
            long now = System.currentTimeMillis();
            ServerEndpoint server = null;
            // Server statistics and back-off times are read and changed only while holding the
            // cdn.servers lock.
            synchronized (cdn.servers) {
                // Servers without samples are weighted like the fastest measured one.
                double bestRate = 0;
                for (ServerEndpoint candidate : cdn.servers) {
                    if (candidate.elapsedMillis > 0) {
                        bestRate = Math.max(bestRate, candidate.bytesTransferred * 1000.0 / candidate.elapsedMillis);
                    }
                }
                int count = cdn.servers.size();
                double[] weights = new double[count];
                double totalWeight = 0;
                for (int i = 0; i < cdn.servers.size(); i++) {
                    ServerEndpoint candidate = cdn.servers.get(i);
                    // Skip the server that just failed and servers still backing off.
                    if (candidate == lastServer || candidate.blockedUntil > now) continue;
                    double rate;
                    if (candidate.elapsedMillis > 0) {
                        rate = candidate.bytesTransferred * 1000.0 / candidate.elapsedMillis;
                    } else {
                        rate = bestRate > 0 ? bestRate : 1.0;
                    }
                    // A candidate is weighted by the square of its measured rate, which favours
                    // fast servers. Rates of 2 and 1 MB/s give weights 4:1, so roughly 80 % and 20
                    // %. Skipped candidates keep weight 0 and can never be drawn.
                    weights[i] = rate * rate + 1e-9;
                    totalWeight += weights[i];
                }
                if (totalWeight > 0) {
                    double pick = cdn.random.nextDouble() * totalWeight;
                    for (int i = 0; i < count; i++) {
                        if (weights[i] > 0) {
                            pick -= weights[i];
                            if (pick <= 0) {
                                server = cdn.servers.get(i);
                                break;
                            }
                        }
                    }
                    // Rounding can leave pick slightly above zero after the loop, so the last
                    // eligible server is taken instead.
                    if (server == null) {
                        for (int i = count - 1; i >= 0; i--) {
                            if (weights[i] > 0) {
                                server = cdn.servers.get(i);
                                break;
                            }
                        }
                    }
                }
                // Reached when every server was skipped, such as a single server that just failed.
                // The earliest-unblocked server is chosen even if it is lastServer.
                if (server == null) {
                    // Nothing eligible: take the server whose back-off ends first.
                    for (ServerEndpoint candidate : cdn.servers) {
                        if (server == null || candidate.blockedUntil < server.blockedUntil) server = candidate;
                    }
                }
            }
            // Wait at most 5 s for the selected server's back-off to end.
            long pauseMillis = server.blockedUntil - System.currentTimeMillis();
            // The sleep is capped, so after 5 s the request goes ahead even if the server's
            // back-off has not ended.
            if (pauseMillis > 0) Thread.sleep(Math.min(pauseMillis, 5000));
            try {
                long startedNanos = System.nanoTime();
                byte[] encodedChunk = cdn.download(server, filename, 90000, chunk.getCompressedLength());
                // A length that differs from the manifest's compressed length is handled as a
                // network failure and retried elsewhere.
                if (encodedChunk.length != chunk.getCompressedLength())
                    throw new IOException("chunk " + encodedChunk.length + " B, manifest says "
                            + chunk.getCompressedLength() + " B (" + server.host + ")");

                // Decodes the chunk into transferBuf using the depot key and returns the number of
                // uncompressed bytes. transferPath[0] is set as a side effect and used as the
                // depotChunks key below.
                int chunkSize = ResourceStore.decompressChunk(chunk, encodedChunk, encodedChunk.length, transferBuf, depotKey, transferPath);

                FileChannel channel = df.openChannel();
                ByteBuffer buffer = ByteBuffer.wrap(transferBuf, 0, chunkSize);
                long position = chunk.getOffset();
                while (buffer.hasRemaining()) position += channel.write(buffer, position);

                long elapsedMillis = (System.nanoTime() - startedNanos) / 1000000;
                synchronized (cdn.servers) {
                    // Success resets the failure count, so the next failure backs off from 2 s
                    // again.
                    server.failureCount = 0;
                    server.bytesTransferred += encodedChunk.length;
                    server.elapsedMillis += elapsedMillis;
                }
                bytesDownloaded.addAndGet(chunk.getCompressedLength());
                bytesDecompressed.addAndGet(chunkSize);
                chunksDone.incrementAndGet();
                synchronized (depotChunks) {
                    depotChunks.computeIfAbsent(transferPath[0], new AtomicIntegerFactory(2)).incrementAndGet();
                }
                // A success clears any retry message left by an earlier failure.
                if (progress.statusText.startsWith("重试中")) progress.statusText = "";
                return;
            } catch (IOException e) {
                lastError = e;
                // Bad-host policy: back off this server and retry elsewhere.
                synchronized (cdn.servers) {
                    server.failureCount++;
                    // The back-off doubles with each consecutive failure: 1 failure gives 2,000
                    // ms, 3 give 8,000 ms, and from 6 on it is 64,000 ms, capped at 60,000 ms.
                    server.blockedUntil = System.currentTimeMillis() + Math.min(60000L, 1000L << Math.min(6, server.failureCount));
                }
                String message = String.valueOf(e.getMessage());
                // A 403 from a server of type CDN fetches a new auth token for that host. It is
                // stored with a leading "?" so it can be appended to request paths as a query
                // string.
                if (cdnTokenProvider != null
                        && "CDN".equals(server.serverType)
                        && message.contains("HTTP 403")) {
                    CDNAuthToken fresh = cdnTokenProvider.fetchCdnAuthToken(server.host);
                    if (fresh != null && fresh.getToken() != null && !fresh.getToken().isEmpty()) {
                        String token = fresh.getToken();
                        if (!token.startsWith("?")) token = "?".concat(token);
                        server.authToken = token;
                    }
                }
                // Data errors from decoding are logged with the chunk ID and host, then retried
                // like network errors.
                if (message.startsWith("chunk checksum") || message.startsWith("chunk decrypt")
                        || message.startsWith("unknown chunk")) {
                    listener.onMessage("bad chunk data "+ toHex(chunk.getChunkID()) + " from " + server.host + ": " + message);
                }

                progress.statusText = "重试中（网络波动，会自动恢复）：".concat(message);
                lastServer = server;
                // The sleep between attempts grows from 500 ms (attempt 0) to 1,000, 2,000 and
                // 4,000 ms, then stays at 8,000 ms.
                Thread.sleep(Math.min(8000, 500L << Math.min(attempt, 4)));
            }
        }
        StringBuilder messageBuilder = new StringBuilder("chunk ").append(toHex(chunk.getChunkID()))
                .append(" of ").append(df.fileName).append(" failed 10x: ");
        messageBuilder.append(lastError != null ? lastError.getMessage() : "?");
        // Thrown only after all 10 attempts fail, carrying the last error as its cause.
        throw new DepotException(7, messageBuilder.toString(), lastError);
    }

    /** Checks the whole-file SHA-1; on mismatch re-validates the chunks and downloads bad ones again, up to two times. */
    public void verifyFile(DepotFile df, byte[] buf, String[] transferPath) throws DepotException, InterruptedException {
        // Closing first means the hash is taken after the writes made through the channel are
        // done.
        df.close();
        String name = df.fileName;
        FileData data = df.fileData;
        String want = toHex(data.getFileHash());
        // Hashes the file up to three times. After the first and second mismatch, only the chunks
        // that fail their checksum are fetched again; after the third mismatch the file fails.
        for (int attempt = 0; ; attempt++) {
            String have;
            try {
                have = sha1File(df.file, buf);
            } catch (IOException e) {
                throw new DepotException(10, name + ": " + e.getMessage(), e);
            }
            if (have.equals(want)) {
                appendJournal(df, want);
                filesDone.incrementAndGet();
                return;
            }
            if (attempt >= 2) {
                throw new DepotException(11, name);
            }
            listener.onMessage(ResourceUtils.concatStrings("SHA-1 mismatch on ", name, ", re-validating chunks"));
            ArrayList<ChunkData> all = new ArrayList<>(data.getChunks());
            // validateChunks appends to df.chunks and expects it empty, so the old list is cleared
            // first.
            df.chunks.clear();
            // reportProgress is false, so chunks that are still valid are not credited to the byte
            // counters a second time.
            validateChunks(df, all, buf, false);
            for (ChunkData c : df.chunks) {
                downloadChunk(df, c, buf, transferPath);
            }
            df.close();
        }
    }

    public void appendJournal(DepotFile df, String hash) throws DepotException {
        synchronized (this) {
            try {
                // Line format: hex hash, tab, expected size, tab, file name. The flush after each
                // line means a crash leaves only whole lines written.
                journal.write(hash + "\t" + df.totalSize + "\t" + df.fileName + "\n");
                journal.flush();
            } catch (IOException e) {
                throw new DepotException(10, "journal: " + e.getMessage(), e);
            }
        }
    }

    public void addCompleted(DepotFile df) {
        // Credits the file's full compressed size as transferred even when nothing was fetched, so
        // skipped and resumed files still move progress toward totalBytes.
        bytesDownloaded.addAndGet(df.compressedSize);
        bytesDecompressed.addAndGet(df.totalSize);
        filesDone.incrementAndGet();
    }

    public void publishProgress() {
        progress.bytesDone = bytesDownloaded.get();
        bytesDecompressed.get();
        progress.filesDone = filesDone.get();
        progress.currentFile = currentFile;
        // The listener gets a copy, so later changes to progress by other threads do not alter
        // what it holds.
        listener.onProgress(progress.copy());
    }

    /** Samples the download speed every 500 ms and publishes progress. */
    public void speedMonitor() {
        long lastBytes = bytesDownloaded.get();
        long lastNanos = System.nanoTime();
        double speed = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            long nowBytes = bytesDownloaded.get();
            long nowNanos = System.nanoTime();
            // The byte delta is scaled to bytes per second; Math.max guards against a zero
            // interval.
            double instant = (nowBytes - lastBytes) * 1e9 / Math.max(1, nowNanos - lastNanos);
            // Exponential smoothing that keeps 85 % of the old value. For example, 10 MB/s
            // followed by a 20 MB/s sample gives 11.5 MB/s. While speed is still 0, the first
            // sample is taken as is.
            speed = speed == 0 ? instant : speed * 0.85 + instant * 0.15; // EMA
            progress.bytesPerSecond = speed;
            publishProgress();
            lastBytes = nowBytes;
            lastNanos = nowNanos;
        }
    }

    /**
     * Checks the on-disk chunks against their checksums: only matching chunks are kept as
     * resume progress and everything else is queued.
     */
    public void validateChunks(DepotFile df, ArrayList<ChunkData> all, byte[] buf, boolean reportProgress) {
        ArrayList<ChunkData> remaining = df.chunks; // invariant: df.chunks starts empty
        try (RandomAccessFile raf = new RandomAccessFile(df.file, "r")) {
            long fileLength = raf.length();
            for (ChunkData c : all) {
                int chunkSize = c.getUncompressedLength();
                // A chunk that would end beyond the current file length cannot be on disk yet and
                // is queued without being read.
                if (c.getOffset() + chunkSize > fileLength) {
                    remaining.add(c);
                    continue;
                }
                raf.seek(c.getOffset());
                raf.readFully(buf, 0, chunkSize);
                // The Adler-32 of the bytes read back is compared with the manifest checksum. Only
                // a match keeps the chunk; anything else is queued again.
                if (ResourceStore.adler32(chunkSize, buf) == c.getChecksum()) {
                    if (reportProgress) {
                        bytesDownloaded.addAndGet(c.getCompressedLength());
                        bytesDecompressed.addAndGet(chunkSize);
                    }
                } else {
                    remaining.add(c);
                }
            }
        } catch (IOException e) {
            // Unreadable: trust nothing, re-fetch everything.
            remaining.clear();
            remaining.addAll(all);
        }
    }

    // ===== chunk worker =====
    public void worker(ConcurrentLinkedQueue<FileChunk> queue, int chunkBufLen) {
        // One buffer per worker, reused for decoding every chunk and for verifyFile's hashing, so
        // the buffer must be at least one chunk long.
        byte[] transferBuf = new byte[chunkBufLen];
        String[] transferPath = new String[1]; // [0]: set while decoding a chunk, counted in depotChunks
        while (true) {
            if (failure.get() != null) return;
            FileChunk work = queue.poll();
            // An empty queue ends the worker. Chunks are never put back, so a worker that exits
            // cannot miss later work.
            if (work == null) return;
            try {
                downloadChunk(work.file, work.chunk, transferBuf, transferPath);

                // Only the thread that writes a file's last pending chunk runs verifyFile for that
                // file.
                if (work.file.pending.decrementAndGet() == 0) {
                    verifyFile(work.file, transferBuf, transferPath);
                }
            } catch (DepotException e) {
                failure.compareAndSet(null, e); // keep the FIRST failure
                return;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) return "";
        char[] hexChars = new char[bytes.length * 2];
        int index = 0;

        for (byte b : bytes) {
            // 计算高 4 位，并将其转换为十六进制字符
            hexChars[index++] = Character.forDigit((b >> 4) & 0x0F, 16);
            // 计算低 4 位，并将其转换为十六进制字符
            hexChars[index++] = Character.forDigit(b & 0x0F, 16);
        }
        return new String(hexChars);
    }

    public static String sha1File(File file, byte[] buf) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Reads in pieces the size of the caller's buffer until read returns no more bytes, so
            // a file of any size is hashed without loading it whole.
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-1 is a digest every Java platform must provide; the checked exception is only
            // turned into an IOException for callers.
            throw new IOException(impossible);
        }
    }

    public static void createEmptyFile(File file) throws DepotException {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            // An existing file is left untouched, and only a missing one is created with zero
            // length.
            if (!file.exists()) new FileOutputStream(file).close();
        } catch (IOException e) {
            throw new DepotException(10, file + ": " + e.getMessage(), e);
        }
    }

}
