// Stand-in for JavaSteam's FileData (not served in the JavaSteam version the app uses): one file,
// directory or link of a depot manifest with its chunks.
package in.galtano.javasteam.types;

import in.galtano.javasteam.enums.EDepotFileFlag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FileData {

    private String fileName;
    private byte[] fileNameHash;
    private final List<ChunkData> chunks = new ArrayList<>();
    private EnumSet<EDepotFileFlag> flags;
    private long totalSize;
    private byte[] fileHash;
    private String linkTarget;

    /**
     * @param fileName  path inside the depot (Base64 ciphertext while the manifest's names are encrypted)
     * @param flags     the file's flags; copied
     * @param totalSize size of the whole file
     * @param fileHash  SHA-1 of the whole file's content
     */
    public FileData(String fileName, EnumSet<EDepotFileFlag> flags, long totalSize, byte[] fileHash) {
        this.fileName = fileName;
        this.flags = flags == null ? EnumSet.noneOf(EDepotFileFlag.class) : EnumSet.copyOf(flags);
        this.totalSize = totalSize;
        this.fileHash = fileHash;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** @return SHA-1 of the (lower-case, clear) file name as stored in the manifest, or null. */
    public byte[] getFileNameHash() {
        return fileNameHash;
    }

    public void setFileNameHash(byte[] fileNameHash) {
        this.fileNameHash = fileNameHash;
    }

    /** @return the chunks of this file, in manifest order; the list is mutable. */
    public List<ChunkData> getChunks() {
        return chunks;
    }

    /** @return the flags; the set is mutable. */
    public EnumSet<EDepotFileFlag> getFlags() {
        return flags;
    }

    public void setFlags(EnumSet<EDepotFileFlag> flags) {
        this.flags = flags;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public byte[] getFileHash() {
        return fileHash;
    }

    public void setFileHash(byte[] fileHash) {
        this.fileHash = fileHash;
    }

    /** @return the symlink target, or null when none. */
    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    @Override
    public String toString() {
        return fileName + " (" + totalSize + " B, " + chunks.size() + " chunks, " + flags + ")";
    }
}
