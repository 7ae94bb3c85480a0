// Stand-in for JavaSteam's ConnectedCallback (the app's JavaSteam version is not served): posted when
// SteamClient.connect() has reached a server.
package in.galtano.javasteam.steam.steamclient.callbacks;

import in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

public class ConnectedCallback extends CallbackMsg {
}
