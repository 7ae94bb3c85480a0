// Stand-in for JavaSteam's ServerRecord (the app's JavaSteam version is not served): a CM server
// address and the protocols it is reached over. No name resolution is done here.
package in.galtano.javasteam.steam.discovery;

import in.galtano.javasteam.networking.steam3.ProtocolTypes;

import java.util.EnumSet;
import java.util.Objects;

public class ServerRecord {

    private final String host;
    private final int port;
    private final EnumSet<ProtocolTypes> protocolTypes;

    private ServerRecord(String host, int port, EnumSet<ProtocolTypes> protocolTypes) {
        this.host = host;
        this.port = port;
        this.protocolTypes = protocolTypes;
    }

    /**
     * @param address {@code host:port}, {@code [ipv6]:port} or a bare host (port 443)
     * @return a WebSocket CM record
     * @throws IllegalArgumentException when the address is empty or its port is not a number in 0..65535
     */
    public static ServerRecord createWebSocketServer(String address) {
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("empty server address");
        }
        String host = address;
        int port = 443;
        int colon = address.lastIndexOf(':');
        boolean bracketed = address.startsWith("[");
        int close = address.indexOf(']');
        if (colon > 0 && (!bracketed || colon > close) && (bracketed || address.indexOf(':') == colon)) {
            host = address.substring(0, colon);
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad port in " + address, e);
            }
        }
        if (bracketed && close > 0) {
            host = host.substring(1, host.indexOf(']'));
        }
        return createServer(host, port, ProtocolTypes.WEB_SOCKET);
    }

    /** @return a record for {@code host:port} reached over {@code protocol}. */
    public static ServerRecord createServer(String host, int port, ProtocolTypes protocol) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("empty host");
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("bad port " + port);
        }
        return new ServerRecord(host, port, EnumSet.of(protocol));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public EnumSet<ProtocolTypes> getProtocolTypes() {
        return EnumSet.copyOf(protocolTypes);
    }

    /** @return {@code host:port} (IPv6 hosts in brackets). */
    public String getEndpoint() {
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerRecord)) {
            return false;
        }
        ServerRecord r = (ServerRecord) o;
        return port == r.port && host.equals(r.host) && protocolTypes.equals(r.protocolTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, protocolTypes);
    }

    @Override
    public String toString() {
        return getEndpoint() + " " + protocolTypes;
    }
}
