// Stand-in for JavaSteam's EUniverse (the app's JavaSteam version is not served): the Steam universes,
// needed because ISteamConfigurationBuilder names it.
package in.galtano.javasteam.enums;

public enum EUniverse {
    Invalid(0),
    Public(1),
    Beta(2),
    Internal(3),
    Dev(4);

    private final int code;

    EUniverse(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** @return the universe with this code, or {@code null}. */
    public static EUniverse from(int code) {
        for (EUniverse e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
