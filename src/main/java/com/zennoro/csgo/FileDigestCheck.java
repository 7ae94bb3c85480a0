/*
 * Callable that streams a file through SHA-512 and compares the result with an expected digest. It
 * returns Boolean.TRUE on a match and otherwise throws a SecurityException that names fileName, so
 * it never returns false.
 */
package com.zennoro.csgo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

public final class FileDigestCheck implements Callable {
    public final File file;
    public final byte[] expectedDigest;
    public final String fileName;

    public FileDigestCheck(File file, byte[] expectedDigest, String fileName) {
        this.file = file;
        this.expectedDigest = expectedDigest;
        this.fileName = fileName;
    }

    @Override
    public final Object call() throws IOException, NoSuchAlgorithmException {
        try (InputStream input = Files.newInputStream(this.file.toPath())) {
            byte[] buffer = new byte[32768];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            while (true) {
                int len = input.read(buffer);
                // The loop ends when read returns -1 at end of stream.
                if (len <= 0) break;
                messageDigest.update(buffer, 0, len);
            }
            byte[] actual = messageDigest.digest();
            // MessageDigest.isEqual compares the digests in time that does not depend on where
            // they first differ.
            if (MessageDigest.isEqual(this.expectedDigest, actual)) return Boolean.TRUE;
            throw new SecurityException("Official native module content changed: ".concat(this.fileName));
        } /* finally: auto-closed via try-with-resources. */
    }
}
