// Stand-in for JavaSteam's ProtocolTypes (the app's JavaSteam version is not served): the low-level
// protocols a CM server can be reached over.
package in.galtano.javasteam.networking.steam3;

import java.util.EnumSet;

public enum ProtocolTypes {
    TCP(1),
    UDP(2),
    WEB_SOCKET(4);

    private final int code;

    ProtocolTypes(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static EnumSet<ProtocolTypes> from(int code) {
        EnumSet<ProtocolTypes> set = EnumSet.noneOf(ProtocolTypes.class);
        for (ProtocolTypes p : values()) {
            if ((code & p.code) == p.code) {
                set.add(p);
            }
        }
        return set;
    }

    public static int code(EnumSet<ProtocolTypes> types) {
        int code = 0;
        for (ProtocolTypes p : types) {
            code |= p.code;
        }
        return code;
    }
}
