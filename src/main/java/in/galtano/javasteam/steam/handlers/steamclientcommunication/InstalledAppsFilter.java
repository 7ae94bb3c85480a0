package in.galtano.javasteam.steam.handlers.steamclientcommunication;

import u0.a_2;

@SuppressWarnings({"unused"})
public enum InstalledAppsFilter {

    None,
    Changing;

    // Created once at class load and shared by every getEntries call.
    private static final Z1.a_2 $ENTRIES = a_2.o(values());

    public static Z1.a_2 getEntries() {
        return $ENTRIES;
    }
}
