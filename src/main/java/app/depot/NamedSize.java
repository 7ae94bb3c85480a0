package app.depot;

/** SHA-1 + 大小。 */
public final class NamedSize {
    public final String hash;
    public final long size;
    /**
     * Note that the constructor takes size before hash.
     */
    public NamedSize(long size, String hash) { this.hash = hash; this.size = size; }
}
