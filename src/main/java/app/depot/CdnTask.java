package app.depot;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Runnable with one kind of work:
 * <ul>
 *   <li>kind 0 — one server probe: download a single chunk from a candidate server, measure the
 *       latency and keep the server if the chunk has the expected length.</li>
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
					byte[] data = c.download(endpoint, "/depot/731/chunk/" + probeChunkSha1Hex, 8_000, probeExpectedLength);
					// Latency is recorded even when the length check then rejects the server.
					endpoint.latencyMs = (System.nanoTime() - t0) / 1_000_000.0;
					if (data.length == probeExpectedLength) {
						// Probe tasks run concurrently and share one plain ArrayList, so additions
						// must lock on it.
						synchronized (survivors) {
							survivors.add(endpoint);
						}
						c.logger.onMessage("usable: " + endpoint);
					} else {
						c.logger.onMessage("rejected " + endpoint.host + ": probe chunk " + data.length + " B, expected " + probeExpectedLength);
					}
				} catch (IOException e) {
					c.logger.onMessage("rejected " + endpoint.host + ": " + e.getMessage());
				}
				return;
		}
	}
}
