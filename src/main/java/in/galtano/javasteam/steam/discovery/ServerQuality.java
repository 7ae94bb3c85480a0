/*
 * Two-value enum, GOOD or BAD; getEntries returns a Kotlin EnumEntries list built once from
 * values() when the class loads.
 */
package in.galtano.javasteam.steam.discovery;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@SuppressWarnings({"unused"})
public enum ServerQuality {

    GOOD,
    BAD;

    private static final EnumEntries<ServerQuality> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ServerQuality> getEntries() {
        return $ENTRIES;
    }
}
