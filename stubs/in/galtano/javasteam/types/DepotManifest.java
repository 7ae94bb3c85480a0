// Stand-in for JavaSteam's DepotManifest (not served in the JavaSteam version the app uses): reads and
// writes Steam's binary depot manifest. The format is a sequence of sections, each a uint32 LE magic,
// a uint32 LE length and that many bytes: payload 0x71F617D0 (protobuf ContentManifestPayload),
// metadata 0x1F4812BE (protobuf ContentManifestMetadata), signature 0x1B81B817 (kept, not verified),
// then the end marker 0x32C415AB (magic only). The protobuf messages are parsed by hand with
// CodedInputStream, without generated classes.
package in.galtano.javasteam.types;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import in.galtano.javasteam.enums.EDepotFileFlag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DepotManifest {

    public static final int PROTOBUF_PAYLOAD_MAGIC = 0x71F617D0;
    public static final int PROTOBUF_METADATA_MAGIC = 0x1F4812BE;
    public static final int PROTOBUF_SIGNATURE_MAGIC = 0x1B81B817;
    public static final int PROTOBUF_ENDOFMANIFEST_MAGIC = 0x32C415AB;

    private final List<FileData> files = new ArrayList<>();
    private boolean filenamesEncrypted;
    private int depotID;
    private long manifestGID;
    private Date creationTime = new Date(0L);
    private long totalUncompressedSize;
    private long totalCompressedSize;
    private int uniqueChunks;
    private int encryptedCRC;
    private int clearCRC;
    private byte[] signature;

    /** An empty manifest (depot 0, GID 0, created at the epoch); fill it through the setters and getFiles(). */
    public DepotManifest() {
    }

    // ---------------------------------------------------------------- reading

    /**
     * Parses a binary depot manifest (the content of the single entry of the zip a content server
     * serves). Files are sorted by name unless the names are still encrypted.
     *
     * @throws IOException when the data is truncated, holds an unknown section, lacks the payload or
     *                     metadata section, or holds malformed protobuf
     */
    public static DepotManifest deserialize(byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("depot manifest: no data");
        }
        try {
            return parse(data);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("depot manifest: malformed data: " + e, e);
        }
    }

    private static DepotManifest parse(byte[] data) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        DepotManifest manifest = new DepotManifest();
        boolean payload = false;
        boolean metadata = false;
        while (buf.hasRemaining()) {
            if (buf.remaining() < 4) {
                throw new IOException("depot manifest: truncated section header at " + buf.position());
            }
            int magic = buf.getInt();
            if (magic == PROTOBUF_ENDOFMANIFEST_MAGIC) {
                break;
            }
            if (buf.remaining() < 4) {
                throw new IOException("depot manifest: truncated section header at " + buf.position());
            }
            long length = buf.getInt() & 0xFFFFFFFFL;
            if (length > buf.remaining()) {
                throw new IOException("depot manifest: section 0x" + Integer.toHexString(magic) + " of " + length
                        + " B overruns the data (" + buf.remaining() + " B left)");
            }
            int start = buf.position();
            int len = (int) length;
            switch (magic) {
                case PROTOBUF_PAYLOAD_MAGIC:
                    parsePayload(CodedInputStream.newInstance(data, start, len), manifest.files);
                    payload = true;
                    break;
                case PROTOBUF_METADATA_MAGIC:
                    parseMetadata(CodedInputStream.newInstance(data, start, len), manifest);
                    metadata = true;
                    break;
                case PROTOBUF_SIGNATURE_MAGIC:
                    manifest.signature = new byte[len];
                    System.arraycopy(data, start, manifest.signature, 0, len);
                    break;
                default:
                    throw new IOException("depot manifest: unknown section magic 0x" + Integer.toHexString(magic));
            }
            buf.position(start + len);
        }
        if (!payload) {
            throw new IOException("depot manifest: no payload section");
        }
        if (!metadata) {
            throw new IOException("depot manifest: no metadata section");
        }
        if (!manifest.filenamesEncrypted) {
            manifest.files.sort(Comparator.comparing(FileData::getFileName, Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return manifest;
    }

    // ContentManifestPayload { repeated FileMapping mappings = 1; }
    private static void parsePayload(CodedInputStream in, List<FileData> out) throws IOException {
        while (true) {
            int tag = in.readTag();
            if (tag == 0) {
                return;
            }
            if (tag == tag(1, 2)) {
                int limit = in.pushLimit(in.readRawVarint32());
                out.add(parseMapping(in));
                in.popLimit(limit);
            } else if (!in.skipField(tag)) {
                return;
            }
        }
    }

    // FileMapping { filename = 1 string; size = 2 uint64; flags = 3 uint32; sha_filename = 4 bytes;
    //               sha_content = 5 bytes; repeated ChunkData chunks = 6; linktarget = 7 string; }
    private static FileData parseMapping(CodedInputStream in) throws IOException {
        String name = null;
        long size = 0;
        int flags = 0;
        byte[] shaName = null;
        byte[] shaContent = null;
        String link = null;
        List<ChunkData> chunks = new ArrayList<>();
        while (true) {
            int tag = in.readTag();
            if (tag == 0) {
                break;
            }
            if (tag == tag(1, 2)) {
                name = in.readString();
            } else if (tag == tag(2, 0)) {
                size = in.readUInt64();
            } else if (tag == tag(3, 0)) {
                flags = in.readUInt32();
            } else if (tag == tag(4, 2)) {
                shaName = in.readByteArray();
            } else if (tag == tag(5, 2)) {
                shaContent = in.readByteArray();
            } else if (tag == tag(6, 2)) {
                int limit = in.pushLimit(in.readRawVarint32());
                chunks.add(parseChunk(in));
                in.popLimit(limit);
            } else if (tag == tag(7, 2)) {
                link = in.readString();
            } else if (!in.skipField(tag)) {
                break;
            }
        }
        FileData file = new FileData(name, EDepotFileFlag.from(flags), size, shaContent);
        file.setFileNameHash(shaName);
        file.setLinkTarget(link);
        file.getChunks().addAll(chunks);
        return file;
    }

    // ChunkData { sha = 1 bytes; crc = 2 fixed32; offset = 3 uint64; cb_original = 4 uint32;
    //             cb_compressed = 5 uint32; }
    private static ChunkData parseChunk(CodedInputStream in) throws IOException {
        ChunkData chunk = new ChunkData();
        while (true) {
            int tag = in.readTag();
            if (tag == 0) {
                break;
            }
            if (tag == tag(1, 2)) {
                chunk.setChunkID(in.readByteArray());
            } else if (tag == tag(2, 5)) {
                chunk.setChecksum(in.readFixed32());
            } else if (tag == tag(3, 0)) {
                chunk.setOffset(in.readUInt64());
            } else if (tag == tag(4, 0)) {
                chunk.setUncompressedLength(in.readUInt32());
            } else if (tag == tag(5, 0)) {
                chunk.setCompressedLength(in.readUInt32());
            } else if (!in.skipField(tag)) {
                break;
            }
        }
        return chunk;
    }

    // ContentManifestMetadata { depot_id = 1 uint32; gid_manifest = 2 uint64; creation_time = 3 uint32;
    //   filenames_encrypted = 4 bool; cb_disk_original = 5 uint64; cb_disk_compressed = 6 uint64;
    //   unique_chunks = 7 uint32; crc_encrypted = 8 uint32; crc_clear = 9 uint32; }
    private static void parseMetadata(CodedInputStream in, DepotManifest m) throws IOException {
        while (true) {
            int tag = in.readTag();
            if (tag == 0) {
                return;
            }
            if (tag == tag(1, 0)) {
                m.depotID = in.readUInt32();
            } else if (tag == tag(2, 0)) {
                m.manifestGID = in.readUInt64();
            } else if (tag == tag(3, 0)) {
                m.creationTime = new Date((in.readUInt32() & 0xFFFFFFFFL) * 1000L);
            } else if (tag == tag(4, 0)) {
                m.filenamesEncrypted = in.readBool();
            } else if (tag == tag(5, 0)) {
                m.totalUncompressedSize = in.readUInt64();
            } else if (tag == tag(6, 0)) {
                m.totalCompressedSize = in.readUInt64();
            } else if (tag == tag(7, 0)) {
                m.uniqueChunks = in.readUInt32();
            } else if (tag == tag(8, 0)) {
                m.encryptedCRC = in.readUInt32();
            } else if (tag == tag(9, 0)) {
                m.clearCRC = in.readUInt32();
            } else if (!in.skipField(tag)) {
                return;
            }
        }
    }

    private static int tag(int field, int wireType) {
        return field << 3 | wireType;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes this manifest in the binary format {@link #deserialize} reads: payload, metadata, the
     * signature section (the parsed bytes, or empty), end marker. The metadata's disk sizes and
     * unique-chunk count are computed from the files; depot id, GID, creation time (whole seconds),
     * the encrypted flag and the two CRC fields are written as held.
     */
    public byte[] serialize() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeSection(out, PROTOBUF_PAYLOAD_MAGIC, writePayload());
            writeSection(out, PROTOBUF_METADATA_MAGIC, writeMetadata());
            writeSection(out, PROTOBUF_SIGNATURE_MAGIC, signature != null ? signature : new byte[0]);
            writeInt32LE(out, PROTOBUF_ENDOFMANIFEST_MAGIC);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("in-memory write failed", e);
        }
    }

    private byte[] writePayload() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (FileData file : files) {
            out.writeByteArray(1, writeMapping(file));
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] writeMapping(FileData file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        if (file.getFileName() != null) {
            out.writeString(1, file.getFileName());
        }
        out.writeUInt64(2, file.getTotalSize());
        out.writeUInt32(3, file.getFlags() == null ? 0 : EDepotFileFlag.code(file.getFlags()));
        if (file.getFileNameHash() != null) {
            out.writeByteArray(4, file.getFileNameHash());
        }
        if (file.getFileHash() != null) {
            out.writeByteArray(5, file.getFileHash());
        }
        for (ChunkData chunk : file.getChunks()) {
            out.writeByteArray(6, writeChunk(chunk));
        }
        if (file.getLinkTarget() != null) {
            out.writeString(7, file.getLinkTarget());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] writeChunk(ChunkData chunk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        if (chunk.getChunkID() != null) {
            out.writeByteArray(1, chunk.getChunkID());
        }
        out.writeFixed32(2, chunk.getChecksum());
        out.writeUInt64(3, chunk.getOffset());
        out.writeUInt32(4, chunk.getUncompressedLength());
        out.writeUInt32(5, chunk.getCompressedLength());
        out.flush();
        return bytes.toByteArray();
    }

    private byte[] writeMetadata() throws IOException {
        long original = 0;
        long compressed = 0;
        Set<String> unique = new HashSet<>();
        for (FileData file : files) {
            original += file.getTotalSize();
            for (ChunkData chunk : file.getChunks()) {
                if (unique.add(chunk.getChunkID() == null ? "" : hex(chunk.getChunkID()))) {
                    compressed += chunk.getCompressedLength() & 0xFFFFFFFFL;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeUInt32(1, depotID);
        out.writeUInt64(2, manifestGID);
        out.writeUInt32(3, (int) ((creationTime == null ? 0L : creationTime.getTime()) / 1000L));
        out.writeBool(4, filenamesEncrypted);
        out.writeUInt64(5, original);
        out.writeUInt64(6, compressed);
        out.writeUInt32(7, unique.size());
        out.writeUInt32(8, encryptedCRC);
        out.writeUInt32(9, clearCRC);
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeSection(ByteArrayOutputStream out, int magic, byte[] body) {
        writeInt32LE(out, magic);
        writeInt32LE(out, body.length);
        out.write(body, 0, body.length);
    }

    private static void writeInt32LE(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- members

    /** @return the files, sorted by name after parsing (unless the names are encrypted); the list is mutable. */
    public List<FileData> getFiles() {
        return files;
    }

    public boolean getFilenamesEncrypted() {
        return filenamesEncrypted;
    }

    public void setFilenamesEncrypted(boolean filenamesEncrypted) {
        this.filenamesEncrypted = filenamesEncrypted;
    }

    public int getDepotID() {
        return depotID;
    }

    public void setDepotID(int depotID) {
        this.depotID = depotID;
    }

    public long getManifestGID() {
        return manifestGID;
    }

    public void setManifestGID(long manifestGID) {
        this.manifestGID = manifestGID;
    }

    /** @return the creation time (whole seconds in the format). */
    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    /** @return cb_disk_original as parsed (0 for a manifest built in code). */
    public long getTotalUncompressedSize() {
        return totalUncompressedSize;
    }

    /** @return cb_disk_compressed as parsed (0 for a manifest built in code). */
    public long getTotalCompressedSize() {
        return totalCompressedSize;
    }

    /** @return unique_chunks as parsed (0 for a manifest built in code). */
    public int getUniqueChunks() {
        return uniqueChunks;
    }

    public int getEncryptedCRC() {
        return encryptedCRC;
    }

    public void setEncryptedCRC(int encryptedCRC) {
        this.encryptedCRC = encryptedCRC;
    }
}
