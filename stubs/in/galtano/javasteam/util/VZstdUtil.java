// Stand-in for JavaSteam's VZstdUtil (the app's JavaSteam version is not served): unpacks Valve's
// "VSZa" zstd chunk container. Layout: "VSZa", uint32 LE CRC-32, one zstd frame, then a 15-byte footer:
// uint32 LE CRC-32 of the output, uint32 LE output size, uint32 (unused), "zsv".
package in.galtano.javasteam.util;

import com.github.luben.zstd.Zstd;

import java.io.IOException;
import java.util.zip.CRC32;

public final class VZstdUtil {

    private static final int HEADER_LENGTH = 8;   // "VSZa" + uint32
    private static final int FOOTER_LENGTH = 15;  // uint32 crc + uint32 size + uint32 + "zsv"

    private VZstdUtil() {
    }

    /**
     * Decompresses the VSZa container {@code buffer} into {@code destination}.
     *
     * @param verifyChecksum when true, the CRC-32 of the output must equal the footer's CRC
     * @return the number of bytes written to {@code destination} (the footer's size)
     * @throws IOException on a malformed container, bad zstd data, an output larger than
     *                     {@code destination}, or (when verifying) a CRC mismatch
     */
    public static int decompress(byte[] buffer, byte[] destination, boolean verifyChecksum) throws IOException {
        int n = buffer.length;
        if (n < HEADER_LENGTH + FOOTER_LENGTH) {
            throw new IOException("VSZa: container too short (" + n + " B)");
        }
        if (buffer[0] != 'V' || buffer[1] != 'S' || buffer[2] != 'Z' || buffer[3] != 'a') {
            throw new IOException("VSZa: bad header");
        }
        if (buffer[n - 3] != 'z' || buffer[n - 2] != 's' || buffer[n - 1] != 'v') {
            throw new IOException("VSZa: bad footer");
        }
        int footer = n - FOOTER_LENGTH;
        int expectedCrc = VZipUtil.readInt32LE(buffer, footer);
        long size = VZipUtil.readInt32LE(buffer, footer + 4) & 0xFFFFFFFFL;
        if (size > destination.length) {
            throw new IOException("VSZa: output of " + size + " B exceeds buffer of " + destination.length + " B");
        }
        long written;
        try {
            written = Zstd.decompressByteArray(destination, 0, (int) size, buffer, HEADER_LENGTH, footer - HEADER_LENGTH);
        } catch (RuntimeException e) {
            // zstd-jni reports bad data as ZstdException
            throw new IOException("VSZa: bad zstd data: " + e.getMessage(), e);
        }
        if (Zstd.isError(written)) {
            throw new IOException("VSZa: bad zstd data: " + Zstd.getErrorName(written));
        }
        if (written != size) {
            throw new IOException("VSZa: zstd frame gave " + written + " of " + size + " B");
        }
        if (verifyChecksum) {
            CRC32 crc = new CRC32();
            crc.update(destination, 0, (int) written);
            if ((int) crc.getValue() != expectedCrc) {
                throw new IOException("VSZa: CRC mismatch");
            }
        }
        return (int) written;
    }
}
