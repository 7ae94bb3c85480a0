// Stand-in for JavaSteam's DepotKeyCallback (the app's JavaSteam version is not served): the answer to
// a depot decryption key request.
package in.galtano.javasteam.steam.handlers.steamapps.callback;

import in.galtano.javasteam.enums.EResult;
import in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

public class DepotKeyCallback extends CallbackMsg {

    private final EResult result;
    private final int depotID;
    private final byte[] depotKey;

    public DepotKeyCallback(EResult result, int depotID, byte[] depotKey) {
        this.result = result;
        this.depotID = depotID;
        this.depotKey = depotKey;
    }

    public EResult getResult() {
        return result;
    }

    public int getDepotID() {
        return depotID;
    }

    /** @return the AES-256 depot key (32 bytes when the result is OK), or null. */
    public byte[] getDepotKey() {
        return depotKey;
    }
}
