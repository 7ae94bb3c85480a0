// Stand-in for JavaSteam's ChunkData (not served in the JavaSteam version the app uses): one chunk of
// a depot file as listed in the manifest.
package in.galtano.javasteam.types;

public class ChunkData {

    private byte[] chunkID;
    private int checksum;
    private long offset;
    private int compressedLength;
    private int uncompressedLength;

    public ChunkData() {
    }

    /**
     * @param chunkID            SHA-1 of the chunk's uncompressed data, its id on the content servers
     * @param checksum           Steam Adler-32 of the uncompressed data
     * @param offset             position of the chunk in its file
     * @param compressedLength   length of the encrypted, compressed chunk as served
     * @param uncompressedLength length of the chunk's data in the file
     */
    public ChunkData(byte[] chunkID, int checksum, long offset, int compressedLength, int uncompressedLength) {
        this.chunkID = chunkID;
        this.checksum = checksum;
        this.offset = offset;
        this.compressedLength = compressedLength;
        this.uncompressedLength = uncompressedLength;
    }

    public byte[] getChunkID() {
        return chunkID;
    }

    public void setChunkID(byte[] chunkID) {
        this.chunkID = chunkID;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public void setCompressedLength(int compressedLength) {
        this.compressedLength = compressedLength;
    }

    public int getUncompressedLength() {
        return uncompressedLength;
    }

    public void setUncompressedLength(int uncompressedLength) {
        this.uncompressedLength = uncompressedLength;
    }
}
