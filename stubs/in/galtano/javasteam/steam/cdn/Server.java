// Stand-in for JavaSteam's cdn.Server (not served in the JavaSteam version the app uses): one SteamPipe
// content server as listed by SteamContent.getServersForSteamPipe.
package in.galtano.javasteam.steam.cdn;

import java.util.Arrays;

public class Server {

    /** How a content server is reached. */
    public enum ConnectionProtocol {
        HTTP,
        HTTPS
    }

    private final ConnectionProtocol protocol;
    private final String host;
    private final String vHost;
    private final int port;
    private final String type;
    private final int[] allowedAppIds;
    private final boolean useAsProxy;

    /**
     * @param protocol      HTTP or HTTPS
     * @param host          address to connect to
     * @param vHost         virtual host name to address (may be null or empty)
     * @param port          port; 0 or less means the protocol's default
     * @param type          server role, e.g. "SteamCache" or "CDN"
     * @param allowedAppIds apps the server serves; null or empty means every app
     * @param useAsProxy    true when the server is only a proxy
     */
    public Server(ConnectionProtocol protocol, String host, String vHost, int port, String type,
                  int[] allowedAppIds, boolean useAsProxy) {
        this.protocol = protocol;
        this.host = host;
        this.vHost = vHost;
        this.port = port;
        this.type = type;
        this.allowedAppIds = allowedAppIds == null ? new int[0] : allowedAppIds.clone();
        this.useAsProxy = useAsProxy;
    }

    public ConnectionProtocol getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getVHost() {
        return vHost;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    /** @return a copy of the allowed app ids (empty: every app). */
    public int[] getAllowedAppIds() {
        return allowedAppIds.clone();
    }

    public boolean getUseAsProxy() {
        return useAsProxy;
    }

    @Override
    public String toString() {
        return type + " " + protocol + "://" + host + ":" + port
                + (vHost != null && !vHost.isEmpty() ? " (" + vHost + ")" : "")
                + (allowedAppIds.length > 0 ? " apps " + Arrays.toString(allowedAppIds) : "")
                + (useAsProxy ? " proxy" : "");
    }
}
