// Stand-in for JavaSteam's EDepotFileFlag (the app's JavaSteam version is not served): the flag bits
// of a depot manifest file mapping, with conversion between the bit mask and an EnumSet.
package in.galtano.javasteam.enums;

import java.util.EnumSet;

public enum EDepotFileFlag {
    UserConfig(1),
    VersionedUserConfig(2),
    Encrypted(4),
    ReadOnly(8),
    Hidden(16),
    Executable(32),
    Directory(64),
    CustomExecutable(128),
    InstallScript(256),
    Symlink(512);

    private final int code;

    EDepotFileFlag(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** @return the flags whose bits are set in {@code code}; unknown bits are ignored. */
    public static EnumSet<EDepotFileFlag> from(int code) {
        EnumSet<EDepotFileFlag> set = EnumSet.noneOf(EDepotFileFlag.class);
        for (EDepotFileFlag f : values()) {
            if ((code & f.code) == f.code) {
                set.add(f);
            }
        }
        return set;
    }

    /** @return the bit mask of {@code flags}. */
    public static int code(EnumSet<EDepotFileFlag> flags) {
        int code = 0;
        for (EDepotFileFlag f : flags) {
            code |= f.code;
        }
        return code;
    }
}
