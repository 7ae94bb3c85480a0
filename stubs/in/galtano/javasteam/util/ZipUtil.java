// Stand-in for JavaSteam's ZipUtil (the app's JavaSteam version is not served): unpacks a depot chunk
// stored as a PKZip archive ("PK\3\4") holding one entry.
package in.galtano.javasteam.util;

import in.galtano.javasteam.util.stream.MemoryStream;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Decompresses the first entry of the zip archive in {@code ms} into {@code destination}.
     *
     * @param verifyChecksum unused beyond what java.util.zip always does: the entry's CRC-32 is checked
     *                       by ZipInputStream when the entry is read to its end
     * @return the number of bytes written to {@code destination}
     * @throws IOException when the archive is malformed, empty, or its entry does not fit
     */
    public static int decompress(MemoryStream ms, byte[] destination, boolean verifyChecksum) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(ms.asInputStream())) {
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                throw new IOException("zip: no entry");
            }
            if (entry.getSize() > destination.length) {
                throw new IOException("zip: entry of " + entry.getSize() + " B exceeds buffer of " + destination.length + " B");
            }
            int total = 0;
            while (true) {
                if (total == destination.length) {
                    if (zip.read() >= 0) {
                        throw new IOException("zip: entry exceeds buffer of " + destination.length + " B");
                    }
                    break;
                }
                int n = zip.read(destination, total, destination.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            if (entry.getSize() >= 0 && entry.getSize() != total) {
                throw new IOException("zip: entry declares " + entry.getSize() + " B, holds " + total + " B");
            }
            return total;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("zip: malformed data: " + e, e);
        }
    }
}
