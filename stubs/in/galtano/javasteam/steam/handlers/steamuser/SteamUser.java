// Stand-in for JavaSteam's SteamUser (the app's JavaSteam version is not served): logs on
// anonymously through the client's connection and posts the LoggedOnCallback (then, on success, a
// LicenseListCallback).
package in.galtano.javasteam.steam.handlers.steamuser;

import in.galtano.javasteam.enums.EResult;
import in.galtano.javasteam.networking.steam3.Connection;
import in.galtano.javasteam.steam.handlers.ClientMsgHandler;
import in.galtano.javasteam.steam.handlers.steamapps.callback.LicenseListCallback;
import in.galtano.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.galtano.javasteam.steam.steamclient.SteamClient;

public class SteamUser extends ClientMsgHandler {

    /**
     * Logs on anonymously in the background. Posts LoggedOnCallback: the connection's answer;
     * NoConnection when the client is not connected; ServiceUnavailable when the request failed.
     */
    public void logOnAnonymous() {
        SteamClient client = getClient();
        if (!client.isConnected()) {
            client.postCallback(new LoggedOnCallback(EResult.NoConnection));
            return;
        }
        client.sendRequest(Connection::logOnAnonymous).whenComplete((answer, error) -> {
            if (error != null) {
                client.postCallback(new LoggedOnCallback(
                        client.isConnected() ? EResult.ServiceUnavailable : EResult.NoConnection));
                return;
            }
            client.postCallback(answer);
            if (answer.getResult() == EResult.OK) {
                client.sendRequest(Connection::getLicenseList).thenAccept(
                        licenses -> client.postCallback(new LicenseListCallback(EResult.OK, licenses)));
            }
        });
    }
}
