package app.depot;

/** One file of a VPK directory tree, as VpkArchive reads it. */
public final class VpkEntry {
    public final String path;
    public final int crc;
    public final byte[] preload;
    public final int archiveIndex;
    public final long offset;
    public final int length;

    public VpkEntry(String path, int crc, byte[] preload, int archiveIndex, long offset, int length) {
        this.path = path;
        this.crc = crc;
        this.preload = preload;
        this.archiveIndex = archiveIndex;
        this.offset = offset;
        this.length = length;
    }
}
