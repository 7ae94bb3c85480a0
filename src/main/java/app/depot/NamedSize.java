package app.depot;

/** 文件名 + 大小。 */
public final class NamedSize {
    public final String name;
    public final long size;
    /**
     * Note that the constructor takes size before name.
     */
    public NamedSize(long size, String name) { this.name = name; this.size = size; }
}
