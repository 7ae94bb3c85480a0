// Stand-in for JavaSteam's SteamID (the app's JavaSteam version is not served): a 64-bit Steam id,
// as far as SteamClient.getSteamID() needs one (the app only prints it).
package in.galtano.javasteam.types;

public class SteamID {

    // Steam3 letters by account type: 0 Invalid .. 10 AnonUser (9, ConsoleUser, has none).
    private static final String TYPE_CHARS = "IUMGAPCgTia";

    private final long value;

    public SteamID(long value) {
        this.value = value;
    }

    /** @return the raw 64-bit value. */
    public long convertToUInt64() {
        return value;
    }

    public long getAccountID() {
        return value & 0xFFFFFFFFL;
    }

    public long getAccountInstance() {
        return (value >>> 32) & 0xFFFFFL;
    }

    public int getAccountType() {
        return (int) ((value >>> 52) & 0xF);
    }

    public int getAccountUniverse() {
        return (int) ((value >>> 56) & 0xFF);
    }

    /** @return the Steam3 rendering, e.g. {@code [U:1:123]}; anonymous ids also carry the instance. */
    @Override
    public String toString() {
        int type = getAccountType();
        char c = type < TYPE_CHARS.length() ? TYPE_CHARS.charAt(type) : 'i';
        String s = "[" + c + ":" + getAccountUniverse() + ":" + getAccountID();
        if (c == 'A' || c == 'a') {
            s += ":" + getAccountInstance();
        }
        return s + "]";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SteamID && ((SteamID) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
