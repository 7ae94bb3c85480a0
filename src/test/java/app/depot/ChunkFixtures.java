package app.depot;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** Builds depot chunks as a content server sends them: a container, encrypted with the depot key. */
final class ChunkFixtures {

    private ChunkFixtures() {
    }

    /** Steam's Adler-32: both sums start at zero. */
    static int steamAdler(byte[] data) {
        long a = 0, b = 0;
        for (byte x : data) {
            a = (a + (x & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (int) (b << 16 | a);
    }

    static byte[] vza(byte[] data) throws Exception {
        LZMA2Options options = new LZMA2Options(6);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (LZMAOutputStream lzma = new LZMAOutputStream(raw, options, false)) {
            lzma.write(data);
        }
        int props = (options.getPb() * 5 + options.getLp()) * 9 + options.getLc();
        ByteBuffer b = ByteBuffer.allocate(12 + raw.size() + 10).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'V', 'Z', 'a'}).putInt(0).put((byte) props).putInt(options.getDictSize());
        b.put(raw.toByteArray()).putInt(crc(data)).putInt(data.length).put(new byte[]{'z', 'v'});
        return b.array();
    }

    static byte[] vsza(byte[] data) {
        byte[] frame = Zstd.compress(data, 3);
        ByteBuffer b = ByteBuffer.allocate(8 + frame.length + 15).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'V', 'S', 'Z', 'a'}).putInt(crc(data)).put(frame);
        b.putInt(crc(data)).putInt(data.length).putInt(0).put(new byte[]{'z', 's', 'v'});
        return b.array();
    }

    static byte[] pk(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("z"));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** AES-256: the IV encrypted with ECB, then the container with CBC/PKCS5. */
    static byte[] encrypt(byte[] container, byte[] key) throws Exception {
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) iv[i] = (byte) (i * 7 + 3);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, spec);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ecb.doFinal(iv));
        out.write(cbc.doFinal(container));
        return out.toByteArray();
    }

    private static int crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return (int) c.getValue();
    }
}
