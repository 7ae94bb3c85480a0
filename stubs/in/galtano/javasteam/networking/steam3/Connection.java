// Stand-in for JavaSteam's Connection (the app's JavaSteam version is not served). JavaSteam's
// connection moves CM packets over TCP, UDP or WebSocket; this stand-in speaks no CM protocol and works
// one level up instead: each method is one CM request, answered by the implementation an
// IConnectionFactory supplies (for example a local stand-in). SteamClient calls every method on its
// single request thread, one at a time; disconnect() may also be called from another thread.
package in.galtano.javasteam.networking.steam3;

import in.galtano.javasteam.steam.cdn.Server;
import in.galtano.javasteam.steam.discovery.ServerRecord;
import in.galtano.javasteam.steam.handlers.steamapps.License;
import in.galtano.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.galtano.javasteam.steam.handlers.steamcontent.CDNAuthToken;
import in.galtano.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;

import java.util.Collections;
import java.util.List;

public interface Connection {

    /**
     * Opens the connection.
     *
     * @param server    the CM server picked from the configuration's server list, or null when the
     *                  list is empty
     * @param timeoutMs the configured connection timeout
     * @throws Exception when the server cannot be reached; SteamClient then tries the next server
     */
    void connect(ServerRecord server, long timeoutMs) throws Exception;

    /** Closes the connection; must tolerate being called more than once. */
    void disconnect();

    /** @return the answer to an anonymous logon (result, cell id, Steam id). */
    LoggedOnCallback logOnAnonymous() throws Exception;

    /** @return the licenses sent after a successful logon; empty by default. */
    default List<License> getLicenseList() throws Exception {
        return Collections.emptyList();
    }

    /** @return the answer to a depot decryption key request. */
    DepotKeyCallback getDepotDecryptionKey(int depotId, int appId) throws Exception;

    /** @return the content servers for the cell ({@code null}: the client's cell), at most {@code maxNumServers}. */
    List<Server> getServersForSteamPipe(Integer cellId, Integer maxNumServers) throws Exception;

    /** @return the manifest request code (0 when refused). */
    long getManifestRequestCode(int depotId, int appId, long manifestId, String branch, String branchPasswordHash)
            throws Exception;

    /** @return the CDN auth token for {@code hostName}. */
    CDNAuthToken getCDNAuthToken(int appId, int depotId, String hostName) throws Exception;
}
