// Stand-in for JavaSteam's SteamContent (not served in the JavaSteam version the app uses): content
// server list, manifest request codes and CDN auth tokens, asked through the client's connection.
// The results are kotlinx Deferreds made from CompletableFutures; the parent scope is accepted for
// signature compatibility only (the request runs on the client's request thread whatever the scope,
// and cancelling the Deferred does not stop it).
package in.galtano.javasteam.steam.handlers.steamcontent;

import in.galtano.javasteam.steam.cdn.Server;
import in.galtano.javasteam.steam.handlers.ClientMsgHandler;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.future.FutureKt;

import java.util.List;

public class SteamContent extends ClientMsgHandler {

    /**
     * @param cellId        cell to list servers for; null for the client's cell
     * @param maxNumServers at most this many servers; null for the server's default
     * @return the content servers; fails with AsyncJobFailedException when not connected
     */
    public Deferred<List<Server>> getServersForSteamPipe(Integer cellId, Integer maxNumServers,
                                                          CoroutineScope parentScope) {
        return FutureKt.asDeferred(getClient().sendRequest(c -> c.getServersForSteamPipe(cellId, maxNumServers)));
    }

    /**
     * @return the manifest request code for the content server URL (0 when refused); fails with
     *         AsyncJobFailedException when not connected
     */
    public Deferred<Long> getManifestRequestCode(int depotId, int appId, long manifestId, String branch,
                                                 String branchPasswordHash, CoroutineScope parentScope) {
        return FutureKt.asDeferred(getClient().sendRequest(
                c -> c.getManifestRequestCode(depotId, appId, manifestId, branch, branchPasswordHash)));
    }

    /** @return the CDN auth token for {@code hostName}; fails with AsyncJobFailedException when not connected */
    public Deferred<CDNAuthToken> getCDNAuthToken(int app, int depot, String hostName, CoroutineScope parentScope) {
        return FutureKt.asDeferred(getClient().sendRequest(c -> c.getCDNAuthToken(app, depot, hostName)));
    }
}
