package app.depot;

import in.galtano.javasteam.types.ChunkData;
import in.galtano.javasteam.types.FileData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-file slot for the disk writer: one preallocated {@link RandomAccessFile}/{@link FileChannel}
 * at the final path, opened and closed under a lock.
 */
public final class DepotFile {

	public final String              fileName;
	public final FileData            fileData;
	public final File                file;
	public final long                totalSize;
	/** Chunks belonging to this file. */
	public final ArrayList<ChunkData> chunks   = new ArrayList<>();
	public final AtomicInteger       pending  = new AtomicInteger();
	public final Object              lock     = new Object();

	public RandomAccessFile raf;
	public FileChannel      channel;
	public long             compressedSize;

	/**
	 * Creates the file's write slot, recording its name, metadata, on-disk path, and total size.
	 * Nothing is opened or allocated until the first {@link #openChannel()} call.
	 */
	public DepotFile(String fileName, FileData fileData, File file) {
		this.fileName = fileName;
		this.fileData = fileData;
		this.file = file;
		// The total size is read once here, and openChannel sizes the file to it.
		this.totalSize = fileData.getTotalSize();
	}

	/**
	 * Lazily opens this file's single read-write channel at the final path, sizing it to
	 * {@link #totalSize}. Concurrent callers serialize on {@code lock} and all receive the same channel.
	 *
	 * @return this file's shared channel, created on first call
	 * @throws IOException if the parent directories or the file cannot be created
	 */
	public FileChannel openChannel() throws IOException {
		synchronized (this.lock) {
			if (this.channel == null) {
				File parent = this.file.getParentFile();
				// The second isDirectory check covers a directory made concurrently by another
				// thread, since mkdirs then returns false.
				if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
					throw new IOException("mkdir " + parent);
				}
				this.raf = new RandomAccessFile(this.file, "rw");
				// The length is changed only when it differs, so reopening an already sized file
				// leaves its content and length untouched.
				if (this.raf.length() != this.totalSize) {
					// Preallocating to the full size lets chunks be written at any offset in any
					// order.
					this.raf.setLength(this.totalSize);
				}
				this.channel = raf.getChannel();
			}
			return this.channel;
		}
	}

	/**
	 * Closes the shared channel and stream, swallowing any I/O error (best-effort teardown), and
	 * drops the references so a subsequent {@link #openChannel()} reopens cleanly.
	 */
	public void close() {
		synchronized (this.lock) {
			// Closing the RandomAccessFile also closes its channel, so the channel is not closed
			// separately.
			try {
				if (this.raf != null) {
					this.raf.close();
				}
			} catch (IOException ignored) {
			}
			// These references are cleared even when close fails, so the next openChannel always
			// reopens the file.
			this.raf = null;
			this.channel = null;
		}
	}
}
