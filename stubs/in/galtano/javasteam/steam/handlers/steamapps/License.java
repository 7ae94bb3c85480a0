// Stand-in for JavaSteam's License (the app's JavaSteam version is not served): one license of the
// logged-on account, as listed in a LicenseListCallback.
package in.galtano.javasteam.steam.handlers.steamapps;

public class License {

    private final int packageID;
    private final long accessToken;

    public License(int packageID, long accessToken) {
        this.packageID = packageID;
        this.accessToken = accessToken;
    }

    public int getPackageID() {
        return packageID;
    }

    public long getAccessToken() {
        return accessToken;
    }
}
