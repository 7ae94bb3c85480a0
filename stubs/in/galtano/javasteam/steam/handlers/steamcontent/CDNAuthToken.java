// Stand-in for JavaSteam's CDNAuthToken (not served in the JavaSteam version the app uses): the answer
// to a CDN auth token request for one content server host.
package in.galtano.javasteam.steam.handlers.steamcontent;

import in.galtano.javasteam.enums.EResult;

import java.util.Date;

public class CDNAuthToken {

    private final EResult result;
    private final String token;
    private final Date expiration;

    public CDNAuthToken(EResult result, String token, Date expiration) {
        this.result = result;
        this.token = token;
        this.expiration = expiration;
    }

    public EResult getResult() {
        return result;
    }

    /** @return the token to append to content URLs (as a query string), or null. */
    public String getToken() {
        return token;
    }

    public Date getExpiration() {
        return expiration;
    }
}
