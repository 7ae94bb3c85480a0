package app.depot;

import v0.ChunkDigester;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.Phaser;

/**
 * Runnable with two kinds of work:
 * <ul>
 *   <li>kind 0 — one server probe: download a single chunk from a candidate server, measure the
 *       latency and keep the server if the chunk has the expected length;</li>
 *   <li>kind 1 — hashing of a buffer in 4096-byte blocks with a clone of the digester's
 *       {@link MessageDigest}, storing each block hash from a start index on.</li>
 * </ul>
 */
public final class CdnTask implements Runnable {

	public final int          kind;
	public final Object       subject;
	public final Object       operand;
	public final Serializable payload;
	public final int          expected;
	public final Object       collector;

	/** Creates a server-probe task. */
	public CdnTask(CdnClient client, ServerEndpoint endpoint, String probeChunkSha1Hex, int probeExpectedLength, ArrayList<ServerEndpoint> survivors) {
		this.kind = 0;
		this.subject = client;
		this.operand = endpoint;
		this.payload = probeChunkSha1Hex;
		this.expected = probeExpectedLength;
		this.collector = survivors;
	}

	/** Creates a block-hashing task. */
	public CdnTask(ChunkDigester verifier, ByteBuffer mapped, int base, byte[][] results, Phaser countdown) {
		this.kind = 1;
		this.subject = verifier;
		this.operand = mapped;
		// The start block index is kept in the int field that the probe task uses for its length.
		this.expected = base;
		this.payload = results;
		this.collector = countdown;
	}

	@Override
	public void run() {
		switch (this.kind) {
			case 0:
				CdnClient c = (CdnClient) this.subject;
				ServerEndpoint endpoint = (ServerEndpoint) this.operand;
				String probeChunkSha1Hex = (String) this.payload;
				int probeExpectedLength = this.expected;
				ArrayList<ServerEndpoint> survivors = (ArrayList<ServerEndpoint>) this.collector;
				long t0 = System.nanoTime();
				try {
					// Fetch one known chunk from the server and check its length.
					byte[] data = c.downloadChunk(endpoint, "/depot/731/chunk/" + probeChunkSha1Hex, 8_000, probeExpectedLength);
					// Latency is recorded even when the length check then rejects the server.
					endpoint.latencyMs = (System.nanoTime() - t0) / 1_000_000.0;
					if (data.length == probeExpectedLength) {
						// Probe tasks run concurrently and share one plain ArrayList, so additions
						// must lock on it.
						synchronized (survivors) {
							survivors.add(endpoint);
						}
						c.logger.log("usable: " + endpoint);
					} else {
						c.logger.log("rejected " + endpoint.host + ": probe chunk " + data.length + " B, expected " + probeExpectedLength);
					}
				} catch (IOException e) {
					c.logger.log("rejected " + endpoint.host + ": " + e.getMessage());
				}
				return;
			default:
				ChunkDigester verifier = (ChunkDigester) this.subject;
				MessageDigest md;
				try {
					// Each task clones the shared digest so that parallel tasks never share one
					// MessageDigest's state.
					md = (MessageDigest) verifier.digest.clone();
				} catch (CloneNotSupportedException unsupported) {
					try {
						// This fallback yields plain SHA-256 and ignores whatever algorithm the
						// shared digest uses.
						md = MessageDigest.getInstance("SHA-256");
					} catch (NoSuchAlgorithmException impossible) {
						throw new IllegalStateException("Failed to obtain an instance of a previously available message digest", impossible);
					}
				}
				ByteBuffer mapped = (ByteBuffer) this.operand;
				byte[][] results = (byte[][]) this.payload;
				int base = this.expected; // caller-computed start block index of the chunk
				int cap = mapped.capacity();
				// Each block is 4096 bytes except possibly the last; with a 10,000-byte buffer the
				// blocks start at 0, 4096 and 8192, giving three hashes and advancing base by 3.
				for (int o = 0; o < cap; o += 4096) {
					int limit = o + 4096;
					// The limit can run past the capacity on the last block, so the slice helper
					// has to clamp it.
					ByteBuffer blk = ChunkDigester.slice(mapped, o, limit);
					// The reset clears the state of the previous block before the optional salt is
					// prefixed.
					md.reset();
					if (verifier.salt != null) {
						md.update(verifier.salt);
					}
					md.update(blk);
					// The caller must size results to hold base plus this buffer's block count, or
					// this throws.
					results[base++] = md.digest();
				}
				((Phaser) this.collector).arriveAndDeregister();
		}
	}
}
