// Stand-in for JavaSteam's EResult (the app's JavaSteam version is not served): Steam result codes,
// limited to the values the app compares plus a few common ones, with their Steam numeric codes.
package in.galtano.javasteam.enums;

public enum EResult {
    Invalid(0),
    OK(1),
    Fail(2),
    NoConnection(3),
    InvalidPassword(5),
    LoggedInElsewhere(6),
    InvalidParam(8),
    FileNotFound(9),
    Busy(10),
    InvalidState(11),
    AccessDenied(15),
    Timeout(16),
    Banned(17),
    AccountNotFound(18),
    ServiceUnavailable(20),
    NotLoggedOn(21),
    Pending(22),
    InsufficientPrivilege(24),
    LimitExceeded(25),
    Revoked(26),
    Expired(27),
    ConnectFailed(35),
    IOFailure(37),
    RemoteDisconnect(38),
    TryAnotherCM(48),
    Cancelled(52),
    DataCorruption(53),
    DiskFull(54),
    RemoteCallFailed(55),
    RateLimitExceeded(84);

    private final int code;

    EResult(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** @return the value with this numeric code, or {@code null} when the code is not listed here. */
    public static EResult from(int code) {
        for (EResult e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
