// Stand-in for JavaSteam's CallbackMsg (the app's JavaSteam version is not served): the base of every
// callback a SteamClient posts and a CallbackManager dispatches.
package in.galtano.javasteam.steam.steamclient.callbackmgr;

public abstract class CallbackMsg {
}
