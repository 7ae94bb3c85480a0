// Stand-in for JavaSteam's LoggedOnCallback (the app's JavaSteam version is not served): the answer to
// a logon.
package in.galtano.javasteam.steam.handlers.steamuser.callback;

import in.galtano.javasteam.enums.EResult;
import in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg;
import in.galtano.javasteam.types.SteamID;

public class LoggedOnCallback extends CallbackMsg {

    private final EResult result;
    private final int cellID;
    private final SteamID clientSteamID;

    /** A failed logon. */
    public LoggedOnCallback(EResult result) {
        this(result, 0, null);
    }

    public LoggedOnCallback(EResult result, int cellID, SteamID clientSteamID) {
        this.result = result;
        this.cellID = cellID;
        this.clientSteamID = clientSteamID;
    }

    public EResult getResult() {
        return result;
    }

    /** @return the cell the CM placed this client in. */
    public int getCellID() {
        return cellID;
    }

    /** @return the Steam id given to this session, or null. */
    public SteamID getClientSteamID() {
        return clientSteamID;
    }
}
