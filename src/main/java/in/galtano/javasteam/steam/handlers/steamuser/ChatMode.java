/*
 * Enumerates chat modes, each carrying the integer code that getMode returns. DEFAULT is 0 and
 * NEW_STEAM_CHAT is 2, so the codes are not the ordinals: NEW_STEAM_CHAT has ordinal 1.
 */
package in.galtano.javasteam.steam.handlers.steamuser;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Represents available chat modes.
 */
public enum ChatMode {

    DEFAULT(0),
    NEW_STEAM_CHAT(2);

    private static final EnumEntries<ChatMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final int mode;

    ChatMode(int mode) {
        this.mode = mode;
    }

    public static EnumEntries<ChatMode> getEntries() {
        return $ENTRIES;
    }

    /**
     * @return Get chat mode.
     */
    public final int getMode() {
        return mode;
    }
}
