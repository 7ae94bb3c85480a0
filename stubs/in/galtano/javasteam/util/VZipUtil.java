// Stand-in for JavaSteam's VZipUtil (the app's JavaSteam version is not served): unpacks Valve's "VZa"
// LZMA chunk container. Layout: "VZa", uint32 LE CRC or timestamp, 5 bytes LZMA properties (props byte,
// uint32 LE dictionary size), raw LZMA data, then a 10-byte footer: uint32 LE CRC-32 of the output,
// uint32 LE output size, "zv". The LZMA data may or may not end with an end-of-stream marker.
package in.galtano.javasteam.util;

import in.galtano.javasteam.util.stream.MemoryStream;

import org.tukaani.xz.LZMAInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public final class VZipUtil {

    private static final int HEADER_LENGTH = 7;   // "VZa" + uint32
    private static final int PROPS_LENGTH = 5;
    private static final int FOOTER_LENGTH = 10;  // uint32 crc + uint32 size + "zv"

    private VZipUtil() {
    }

    /**
     * Decompresses the VZa container read from the current position of {@code ms} to its end.
     *
     * @param verifyChecksum when true, the CRC-32 of the output must equal the footer's CRC
     * @return the number of bytes written to {@code destination} (the footer's size)
     * @throws IOException on a malformed container, bad LZMA data, an output larger than
     *                     {@code destination}, or (when verifying) a CRC mismatch
     */
    public static int decompress(MemoryStream ms, byte[] destination, boolean verifyChecksum) throws IOException {
        byte[] data = ms.readRemaining();
        int n = data.length;
        if (n < HEADER_LENGTH + PROPS_LENGTH + FOOTER_LENGTH) {
            throw new IOException("VZa: container too short (" + n + " B)");
        }
        if (data[0] != 'V' || data[1] != 'Z' || data[2] != 'a') {
            throw new IOException("VZa: bad header");
        }
        if (data[n - 2] != 'z' || data[n - 1] != 'v') {
            throw new IOException("VZa: bad footer");
        }
        int footer = n - FOOTER_LENGTH;
        int expectedCrc = readInt32LE(data, footer);
        long size = readInt32LE(data, footer + 4) & 0xFFFFFFFFL;
        if (size > destination.length) {
            throw new IOException("VZa: output of " + size + " B exceeds buffer of " + destination.length + " B");
        }
        byte props = data[HEADER_LENGTH];
        int dictSize = readInt32LE(data, HEADER_LENGTH + 1);
        int start = HEADER_LENGTH + PROPS_LENGTH;
        int total = 0;
        try (LZMAInputStream lzma = new LZMAInputStream(
                new ByteArrayInputStream(data, start, footer - start), size, props, dictSize)) {
            // The size is known from the footer; an end-of-stream marker may follow the data or not.
            lzma.enableRelaxedEndCondition();
            while (total < size) {
                int r = lzma.read(destination, total, (int) size - total);
                if (r < 0) {
                    break;
                }
                total += r;
            }
        } catch (IOException e) {
            throw new IOException("VZa: bad LZMA data: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new IOException("VZa: bad LZMA data: " + e, e);
        }
        if (total != size) {
            throw new IOException("VZa: LZMA stream ended after " + total + " of " + size + " B");
        }
        if (verifyChecksum) {
            CRC32 crc = new CRC32();
            crc.update(destination, 0, total);
            if ((int) crc.getValue() != expectedCrc) {
                throw new IOException("VZa: CRC mismatch");
            }
        }
        return total;
    }

    static int readInt32LE(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
