// Stands in for Steam's depot 731 (CS:GO content) as Steam's content system holds it: built here from a
// folder of files instead. Every file of the folder (path relative to the folder; a file named
// csgo/panorama/code.pbin is what the app stores as code.pbin.depot) is cut into chunks of at most
// chunkSize bytes. Each chunk's id is the SHA-1 of its data, its checksum Steam's Adler-32 (both sums
// start at 0), and it is kept as the content server sends it: a container, in turn VZa (LZMA, xz),
// VSZa (zstd) and PK (zip), encrypted with the depot key (AES-256: the IV encrypted with ECB, then the
// container with CBC/PKCS5). The manifest (GID 8472803367147551147, depot 731) lists every directory
// and file with Steam's backslash separators, its size, SHA-1 and chunks; with encryptNames each name
// is Base64 of AES-ECB(IV) || AES-CBC/PKCS5(name) with the depot key. The served form of the manifest
// is a ZIP whose only entry is the binary manifest. The depot key is 32 random bytes.
package csno.standin;

import com.github.luben.zstd.Zstd;

import in.galtano.javasteam.enums.EDepotFileFlag;
import in.galtano.javasteam.types.ChunkData;
import in.galtano.javasteam.types.DepotManifest;
import in.galtano.javasteam.types.FileData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public final class StandInDepot {
    public static final int DEPOT_ID = 731;
    public static final int APP_ID = 730;
    public static final long MANIFEST_GID = 8472803367147551147L;
    /** The container names, in the order chunks take them. */
    public static final String[] CONTAINERS = {"VZa", "VSZa", "PK"};

    private static final SecureRandom RANDOM = new SecureRandom();

    public final byte[] depotKey;
    public final DepotManifest manifest;
    /** The manifest as served: a ZIP holding the binary manifest. */
    public final byte[] manifestZip;
    /** Encrypted chunks by lower-case hex chunk id. */
    public final Map<String, byte[]> chunks = new LinkedHashMap<>();
    /** The container of each chunk, by hex chunk id. */
    public final Map<String, String> containers = new LinkedHashMap<>();
    /** The hex ids of each file's chunks, by its path with forward slashes. */
    public final Map<String, List<String>> fileChunks = new LinkedHashMap<>();

    /** Builds the depot from {@code folder} with 1 MiB chunks and encrypted names. */
    public static StandInDepot build(File folder) throws IOException {
        return build(folder, 1 << 20, true);
    }

    public static StandInDepot build(File folder, int chunkSize, boolean encryptNames) throws IOException {
        if (!folder.isDirectory()) throw new IOException("no depot folder " + folder);
        return new StandInDepot(folder, chunkSize, encryptNames);
    }

    private StandInDepot(File folder, int chunkSize, boolean encryptNames) throws IOException {
        depotKey = new byte[32];
        RANDOM.nextBytes(depotKey);
        manifest = new DepotManifest();
        manifest.setDepotID(DEPOT_ID);
        manifest.setManifestGID(MANIFEST_GID);
        manifest.setCreationTime(new Date());
        manifest.setFilenamesEncrypted(encryptNames);
        List<String> paths = new ArrayList<>();
        collect(folder, "", paths);
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            int next = 0;
            for (String path : paths) {
                File f = new File(folder, path);
                String steamName = path.replace('/', '\\');
                String name = encryptNames ? encryptName(steamName) : steamName;
                if (f.isDirectory()) {
                    manifest.getFiles().add(new FileData(name, EnumSet.of(EDepotFileFlag.Directory), 0, new byte[20]));
                    continue;
                }
                byte[] content = Files.readAllBytes(f.toPath());
                FileData fd = new FileData(name, EnumSet.noneOf(EDepotFileFlag.class), content.length, sha1.digest(content));
                List<String> ids = new ArrayList<>();
                for (int off = 0; off < content.length; off += chunkSize) {
                    byte[] data = Arrays.copyOfRange(content, off, Math.min(content.length, off + chunkSize));
                    byte[] id = sha1.digest(data);
                    String hex = hex(id);
                    byte[] encrypted = chunks.get(hex);
                    if (encrypted == null) {
                        String container = CONTAINERS[next++ % CONTAINERS.length];
                        encrypted = encrypt(pack(container, data));
                        chunks.put(hex, encrypted);
                        containers.put(hex, container);
                    }
                    fd.getChunks().add(new ChunkData(id, adler(data), off, encrypted.length, data.length));
                    ids.add(hex);
                }
                fileChunks.put(path, ids);
                manifest.getFiles().add(fd);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("z"));
            out.write(manifest.serialize());
            out.closeEntry();
        }
        manifestZip = zip.toByteArray();
    }

    private static void collect(File dir, String prefix, List<String> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            String path = prefix + f.getName();
            out.add(path);
            if (f.isDirectory()) collect(f, path + "/", out);
        }
    }

    /** Steam's Adler-32: both sums start at zero. */
    public static int adler(byte[] data) {
        long a = 0, b = 0;
        for (byte x : data) {
            a = (a + (x & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (int) (b << 16 | a);
    }

    public static byte[] pack(String container, byte[] data) throws IOException {
        switch (container) {
            case "VZa": {
                // "VZa", uint32 timestamp, props byte, uint32 dictionary size, raw LZMA, then CRC-32,
                // size and "zv".
                LZMA2Options options = new LZMA2Options(6);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                try (LZMAOutputStream lzma = new LZMAOutputStream(raw, options, false)) {
                    lzma.write(data);
                }
                int props = (options.getPb() * 5 + options.getLp()) * 9 + options.getLc();
                ByteBuffer b = ByteBuffer.allocate(12 + raw.size() + 10).order(ByteOrder.LITTLE_ENDIAN);
                b.put(new byte[]{'V', 'Z', 'a'}).putInt((int) (System.currentTimeMillis() / 1000)).put((byte) props)
                        .putInt(options.getDictSize());
                b.put(raw.toByteArray()).putInt(crc(data)).putInt(data.length).put(new byte[]{'z', 'v'});
                return b.array();
            }
            case "VSZa": {
                // "VSZa", uint32 CRC-32, a zstd frame, then CRC-32, size, uint32 0 and "zsv".
                byte[] frame = Zstd.compress(data, 3);
                ByteBuffer b = ByteBuffer.allocate(8 + frame.length + 15).order(ByteOrder.LITTLE_ENDIAN);
                b.put(new byte[]{'V', 'S', 'Z', 'a'}).putInt(crc(data)).put(frame);
                b.putInt(crc(data)).putInt(data.length).putInt(0).put(new byte[]{'z', 's', 'v'});
                return b.array();
            }
            default: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("z"));
                    zip.write(data);
                    zip.closeEntry();
                }
                return out.toByteArray();
            }
        }
    }

    /** AES-256 with the depot key: a random IV encrypted with ECB, then the data with CBC/PKCS5. */
    byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return encrypt(data, depotKey);
    }

    /** AES-256 with the given key, as {@link #encrypt(byte[])}. */
    public static byte[] encrypt(byte[] data, byte[] depotKey) throws GeneralSecurityException {
        SecretKeySpec key = new SecretKeySpec(depotKey, "AES");
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] head = ecb.doFinal(iv);
        byte[] body = cbc.doFinal(data);
        byte[] out = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        return out;
    }

    String encryptName(String name) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(encrypt(name.getBytes(StandardCharsets.UTF_8)));
    }

    static int crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return (int) c.getValue();
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    /** The depot key as lower-case hex. */
    public String keyHex() {
        return hex(depotKey);
    }
}
