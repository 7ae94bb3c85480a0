/*
 * Turns an encrypted downloaded chunk into verified plain bytes, and decrypts a manifest's file
 * names. process decrypts with symmetricDecrypt and uses magic to identify the container. It then
 * passes the data to the matching decompressor, which writes into the caller's buffer, and checks
 * the output length and checksum against the chunk's manifest entry. decryptFilenames applies the
 * same decryption to Base64-encoded names and link targets.
 */
package com.zennoro.csgo.assets.core;

import in.galtano.javasteam.types.ChunkData;
import in.galtano.javasteam.types.DepotManifest;
import in.galtano.javasteam.types.FileData;
import in.galtano.javasteam.util.VZipUtil;
import in.galtano.javasteam.util.VZstdUtil;
import in.galtano.javasteam.util.ZipUtil;
import in.galtano.javasteam.util.stream.MemoryStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Chunk decryption and decompression (zstd, VZip or zip containers). */
public final class ChunkCodec {

    private ChunkCodec() {
    }

    /** The first 16 bytes are the AES-ECB-encrypted IV, the rest is AES-CBC under
     *  the depot key. */
    public static byte[] symmetricDecrypt(byte[] data, int offset, int length, byte[] key)
            throws GeneralSecurityException {
        // The depot key serves both steps, so it must be a valid AES key length.
        SecretKeySpec aes = new SecretKeySpec(key, "AES");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, aes);
        // The first 16-byte block is decrypted on its own in ECB mode to recover the IV; input
        // shorter than 16 bytes fails here.
        byte[] iv = ecb.doFinal(data, offset, 16);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(iv));
        // The remaining bytes are CBC ciphertext; PKCS5 padding is stripped, and a padding check
        // that does not hold throws GeneralSecurityException.
        return cbc.doFinal(data, offset + 16, length - 16);
    }

    /** Which container the decrypted chunk data uses; unknown data is reported as
     *  the hex of its first bytes. */
    public static String magic(byte[] d) {
        if (d.length >= 4 && d[0] == 'V' && d[1] == 'S' && d[2] == 'Z' && d[3] == 'a') {
            return "VSZa"; // zstd
        }
        if (d.length >= 3 && d[0] == 'V' && d[1] == 'Z' && d[2] == 'a') {
            return "VZa"; // VZip (LZMA)
        }
        if (d.length >= 4 && d[0] == 'P' && d[1] == 'K' && d[2] == 3 && d[3] == 4) {
            return "PK";
        }
        // Unknown data is shown as hex of up to four bytes, so 00 01 02 03 becomes 00010203 in the
        // log.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(4, d.length); i++) {
            sb.append(String.format("%02x", d[i] & 0xff));
        }
        return sb.toString();
    }

    /** Decrypts a downloaded chunk, decompresses it by the container found and checks
     *  size and checksum against the manifest. Returns the number of bytes written into
     *  {@code dest}. */
    public static int process(ChunkData chunk, byte[] downloaded, int downloadedLen,
                              byte[] dest, byte[] depotKey, String[] magicOut) throws IOException {
        byte[] data;
        try {
            data = symmetricDecrypt(downloaded, 0, downloadedLen, depotKey);
        } catch (GeneralSecurityException e) {
            throw new IOException("chunk decrypt failed (wrong key or truncated): " + e.getMessage(), e);
        }
        String magic = magic(data);
        // magicOut is an optional one-slot out-parameter, so the caller can log the container even
        // if decompression then fails.
        if (magicOut != null) {
            magicOut[0] = magic;
        }
        int size;
        switch (magic) {
            case "VSZa":
                try {
                    // Each decompressor writes into dest, which has to be large enough for the
                    // decompressed chunk.
                    size = VZstdUtil.decompress(data, dest, false);
                } catch (NoClassDefFoundError e) {
                    throw new IOException("zstd chunk but zstd-jni is not bundled", e);
                }
                break;
            case "VZa":
                size = VZipUtil.decompress(new MemoryStream(data), dest, false);
                break;
            case "PK":
                size = ZipUtil.decompress(new MemoryStream(data), dest, false);
                break;
            default:
                throw new IOException("unknown chunk container " + magic);
        }
        // Length is checked first, and the checksum then covers only the size bytes written, not
        // the rest of dest.
        if (size != chunk.getUncompressedLength()) {
            throw new IOException("chunk size " + size + " != manifest " + chunk.getUncompressedLength());
        }
        int checksum = SteamAdler.of(dest, 0, size);
        if (checksum != chunk.getChecksum()) {
            throw new IOException(String.format("chunk checksum %08x != manifest %08x", checksum, chunk.getChecksum()));
        }
        return size;
    }

    /** Decrypts all filenames of a manifest with the depot key, if they are encrypted. */
    public static void decryptFilenames(DepotManifest manifest, byte[] depotKey) throws IOException {
        // The flag is cleared at the end, so a second call returns here instead of decrypting
        // names twice.
        if (!manifest.getFilenamesEncrypted()) {
            return;
        }
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
        java.util.Base64.Decoder b64 = java.util.Base64.getMimeDecoder();
        for (FileData file : manifest.getFiles()) {
            file.setFileName(decryptName(b64, file.getFileName(), depotKey));
            String link = file.getLinkTarget();
            if (link != null && !link.isEmpty()) {
                file.setLinkTarget(decryptName(b64, link, depotKey));
            }
        }
        // Decrypted names are re-sorted by name.
        manifest.getFiles().sort(Comparator.comparing(FileData::getFileName));
        manifest.setFilenamesEncrypted(false);
    }

    private static String decryptName(java.util.Base64.Decoder b64, String encoded, byte[] depotKey) throws IOException {
        try {
            byte[] raw = b64.decode(encoded);
            byte[] plain = symmetricDecrypt(raw, 0, raw.length, depotKey);
            int end = plain.length;
            // Trailing NUL bytes in the plaintext are dropped before decoding to text.
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            // Backslashes become forward slashes, so names are relative paths in the same slash
            // form as the asset lists.
            return new String(plain, 0, end, StandardCharsets.UTF_8).replace('\\', '/');
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("filename decrypt failed: " + e.getMessage(), e);
        }
    }
}
