package in.galtano.javasteam.steam.discovery;

import u0.a_2;

@SuppressWarnings({"unused"})
public enum ServerQuality {

    GOOD,
    BAD;

    // Built once from values(), so getEntries always returns this same instance.
    private static final Z1.a_2 $ENTRIES = a_2.o(values());

    public static Z1.a_2 getEntries() {
        return $ENTRIES;
    }
}
