// Stand-in for JavaSteam's ClientMsgHandler (the app's JavaSteam version is not served): the base of
// the handlers a SteamClient holds; a handler knows its client.
package in.galtano.javasteam.steam.handlers;

import in.galtano.javasteam.steam.steamclient.SteamClient;

public abstract class ClientMsgHandler {

    private SteamClient client;

    /** Called by SteamClient.addHandler. */
    public void setup(SteamClient client) {
        this.client = client;
    }

    public SteamClient getClient() {
        return client;
    }
}
