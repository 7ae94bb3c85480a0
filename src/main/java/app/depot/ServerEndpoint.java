package app.depot;

import in.galtano.javasteam.steam.cdn.Server;

import java.util.Locale;

/**
 * Connection target: how to reach a CDN content server and the auth token used for chunk URLs there.
 */
public final class ServerEndpoint {

	public int failureCount;
	public long bytesTransferred;
	public long elapsedMillis;
	public long blockedUntil;
	/** Measured probe round-trip latency in ms; 9999 until measured. */
	public double latencyMs = 9999.0;
	/** CDN content-server host name. */
	public final String host;
	/** Precomputed {@code scheme://host:port} base prepended to the per-request path. */
	public final String baseUrl;
	/** Server role reported by Steam. */
	public final String serverType;
	/** Auth token; empty when none is set. */
	public volatile String authToken;

	/**
	 * Builds a {@code baseUrl} from the server's connection params, applying the scheme's default port when
	 * none is specified. The auth token starts empty.
	 *
	 * @param server connection target
	 */
	public ServerEndpoint(Server server) {
		// A non-empty virtual host takes precedence over the raw host.
		this.host = server.getVHost() != null && !server.getVHost().isEmpty() ? server.getVHost() : server.getHost();
		String scheme = server.getProtocol() == Server.ConnectionProtocol.HTTPS ? "https" : "http";
		// A port of zero or less counts as unspecified, so 443 is used for HTTPS and 80 for HTTP.
		int port = server.getPort() > 0 ? server.getPort() : "https".equals(scheme) ? 443 : 80;
		this.baseUrl = scheme +
			"://" +
			this.host +
			':' +
			port;
		this.serverType = server.getType();
		// The token must start empty rather than null, because toString calls isEmpty on it.
		this.authToken = "";
	}

	/**
	 * @return a compact identity line: host, server role, auth-token presence, and the measured
	 *            round-trip latency.
	 */
	@Override
	public String toString() {
		return this.host +
			" [" +
			this.serverType +
			(this.authToken.isEmpty() ? "" : "+token") +
			String.format(Locale.ROOT, ", %.0f ms]", this.latencyMs);
	}
}
