/*
 * Two-value enum, None or Changing; the static $ENTRIES list is built once from values() at class
 * load and returned unchanged by getEntries.
 */
package in.galtano.javasteam.steam.handlers.steamclientcommunication;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@SuppressWarnings({"unused"})
public enum InstalledAppsFilter {

    None,
    Changing;

    private static final EnumEntries<InstalledAppsFilter> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<InstalledAppsFilter> getEntries() {
        return $ENTRIES;
    }
}
