package app.depot;

/** 状态码 + 标志。 */
public final class StatusFlag {
    public final int code;
    public final boolean cached;

    /**
     * Immutable pair of a status code and a flag.
     */
    public StatusFlag(int code, boolean cached) {
        this.code = code;
        this.cached = cached;
    }
}
