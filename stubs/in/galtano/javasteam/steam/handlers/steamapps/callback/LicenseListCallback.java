// Stand-in for JavaSteam's LicenseListCallback (the app's JavaSteam version is not served): the
// licenses sent after a logon.
package in.galtano.javasteam.steam.handlers.steamapps.callback;

import in.galtano.javasteam.enums.EResult;
import in.galtano.javasteam.steam.handlers.steamapps.License;
import in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

import java.util.Collections;
import java.util.List;

public class LicenseListCallback extends CallbackMsg {

    private final EResult result;
    private final List<License> licenseList;

    public LicenseListCallback(EResult result, List<License> licenseList) {
        this.result = result;
        this.licenseList = licenseList == null ? Collections.emptyList() : Collections.unmodifiableList(licenseList);
    }

    public EResult getResult() {
        return result;
    }

    /** @return the licenses (read-only, never null). */
    public List<License> getLicenseList() {
        return licenseList;
    }
}
