// Stand-in for JavaSteam's SteamApps (not served with these members in the JavaSteam version the app
// uses): requests depot decryption keys through the client's connection.
package in.galtano.javasteam.steam.handlers.steamapps;

import in.galtano.javasteam.steam.handlers.ClientMsgHandler;
import in.galtano.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.galtano.javasteam.steam.steamclient.SteamClient;
import in.galtano.javasteam.types.AsyncJobSingle;

import java.util.concurrent.CompletableFuture;

public class SteamApps extends ClientMsgHandler {

    /**
     * Requests the decryption key of {@code depotId} of {@code appId}. The answer also goes to the
     * callback queue as a DepotKeyCallback.
     *
     * @return the job; its future fails with AsyncJobFailedException when not connected
     */
    public AsyncJobSingle<DepotKeyCallback> getDepotDecryptionKey(int depotId, int appId) {
        SteamClient client = getClient();
        CompletableFuture<DepotKeyCallback> future =
                client.sendRequest(c -> c.getDepotDecryptionKey(depotId, appId));
        future.thenAccept(client::postCallback);
        return new AsyncJobSingle<>(future);
    }
}
