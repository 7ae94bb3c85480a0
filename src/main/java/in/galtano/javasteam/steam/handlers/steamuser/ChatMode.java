package in.galtano.javasteam.steam.handlers.steamuser;

import u0.a_2;

/**
 * Represents available chat modes.
 */
public enum ChatMode {

    /**
     * Modes are not contiguous. NEW_STEAM_CHAT has ordinal 1 but mode 2, so send getMode(), not
     * ordinal().
     */
    DEFAULT(0),
    NEW_STEAM_CHAT(2);

    private static final Z1.a_2 $ENTRIES = a_2.o(values());

    private final int mode;

    ChatMode(int mode) {
        this.mode = mode;
    }

    public static Z1.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * @return Get chat mode.
     */
    public final int getMode() {
        return mode;
    }
}
