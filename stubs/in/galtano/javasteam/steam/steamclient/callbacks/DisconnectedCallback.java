// Stand-in for JavaSteam's DisconnectedCallback (the app's JavaSteam version is not served): posted
// when a connection attempt failed or an open connection ended.
package in.galtano.javasteam.steam.steamclient.callbacks;

import in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

public class DisconnectedCallback extends CallbackMsg {

    private final boolean userInitiated;

    public DisconnectedCallback(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    /** @return true when SteamClient.disconnect() caused it. */
    public boolean isUserInitiated() {
        return userInitiated;
    }
}
