/*
 * Parses a VPK directory file in the constructor. It reads the fixed header, loads the whole
 * directory tree into memory, and walks it as nested extension, directory and file-name lists,
 * each ended by an empty string. One VpkEntry is collected per file. readString supplies the
 * NUL-terminated names and advances the shared buffer.
 */
package app.depot;

import java.io.IOException;

/** 极简 VPK v1/v2 解析。 */
public final class VpkArchive {
    public final java.io.File file;
    public final int dataOffset;
    public final long treeSize;
    public final java.util.ArrayList<VpkEntry> entries = new java.util.ArrayList<>();

    public VpkArchive(java.io.File path) throws IOException {
        this.file = path;
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(path, "r")) {
            byte[] header = new byte[28];
            // Only the first 12 bytes are read; they hold the magic, the version and the tree size
            // in both layouts.
            raf.readFully(header, 0, 12);
            java.nio.ByteBuffer headerBuffer = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // VPK 魔数 0x55AA1234（0x34 0x12 0xAA 0x55，小端读整数即此）。
            if (headerBuffer.getInt(0) != 1437209140) {
                throw new IOException("not a VPK: " + path);
            }
            int version = headerBuffer.getInt(4);
            // Masked so the 32-bit size is read as unsigned.
            treeSize = headerBuffer.getInt(8) & 0xFFFFFFFFL;
            // v2 头 28 字节，其余按 v1 的 12 字节头处理。
            dataOffset = version != 2 ? 12 : 28;
            byte[] tree = new byte[(int) treeSize];
            raf.seek(dataOffset);
            raf.readFully(tree);

            java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.wrap(tree).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            while (true) {
                String ext = readString(byteBuffer);
                if (ext.isEmpty()) {
                    break;
                }
                while (true) {
                    String dir = readString(byteBuffer);
                    if (dir.isEmpty()) {
                        break;
                    }
                    while (true) {
                        String base = readString(byteBuffer);
                        if (base.isEmpty()) {
                            break;
                        }
                        // Each file record holds a CRC, a preload length, an archive index, an
                        // offset, a length and a 2-byte terminator, 18 bytes in all. preloadBytes
                        // of inline data follow it.
                        int crc = byteBuffer.getInt();
                        int preloadBytes = byteBuffer.getShort() & 0xFFFF;
                        int archiveIndex = byteBuffer.getShort() & 0xFFFF;
                        long entryOffset = byteBuffer.getInt() & 0xFFFFFFFFL;
                        int entryLength = byteBuffer.getInt();
                        byteBuffer.getShort(); // terminator
                        byte[] preload = new byte[preloadBytes];
                        byteBuffer.get(preload);

                        StringBuilder entryPath = new StringBuilder();
                        // A single space stands for no directory or no extension. For example, dir
                        // "maps", base "a", ext "bsp" give "maps/a.bsp", while dir " " gives
                        // "a.bsp".
                        boolean rootDir = dir.equals(" ");
                        entryPath.append(rootDir ? "" : dir + "/").append(base);
                        boolean rootExt = ext.equals(" ");
                        entryPath.append(rootExt ? "" : "." + ext);
                        entries.add(new VpkEntry(entryPath.toString(), crc, preload, archiveIndex, entryOffset, entryLength));
                    }
                }
            }
        }
    }

    public static String readString(java.nio.ByteBuffer b) {
        int start = b.position();
        while (b.get() != 0) {
            // 向前读 NUL 结尾 C 字符串，循环已推进 position
        }
        // The length excludes the terminator just consumed. Using array() with start works because
        // the buffer wraps the tree from index 0.
        return new String(b.array(), start, b.position() - start - 1, java.nio.charset.StandardCharsets.UTF_8);
    }
}
