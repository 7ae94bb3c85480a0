package app.depot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small depot folder as the stand-in depot is built from, and the trusted indexes that match it:
 * steam_appid.txt, csgo/gameinfo.txt, csgo/panorama/code.pbin (holding panorama/csno_test.txt),
 * an empty VPK and a text file of several chunks at 256-byte chunks.
 */
public final class StandInFolder {
    public static final String UNPACKED = "csgo/panorama/csno_test.txt";
    public static final byte[] UNPACKED_TEXT = "panorama file unpacked from code.pbin\n".getBytes(StandardCharsets.UTF_8);

    private StandInFolder() {
    }

    public static File write(File dir) throws Exception {
        put(dir, "steam_appid.txt", "730\n".getBytes(StandardCharsets.UTF_8));
        put(dir, "csgo/gameinfo.txt", "\"GameInfo\"\n{\n\tgame\t\"test depot\"\n}\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("panorama/csno_test.txt"));
            out.write(UNPACKED_TEXT);
            out.closeEntry();
        }
        // "PAN" 1, 512 header bytes, the zip.
        ByteArrayOutputStream pbin = new ByteArrayOutputStream();
        pbin.write(new byte[]{'P', 'A', 'N', 1});
        pbin.write(new byte[512]);
        pbin.write(zip.toByteArray());
        put(dir, "csgo/panorama/code.pbin", pbin.toByteArray());
        // VPK v1 with an empty tree.
        put(dir, "csgo/pak01_dir.vpk", new byte[]{0x34, 0x12, (byte) 0xaa, 0x55, 1, 0, 0, 0, 1, 0, 0, 0, 0});
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 700; i++) text.append("line ").append(i).append(" of the stand-in depot\n");
        put(dir, "csgo/resource/text.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static void put(File dir, String path, byte[] data) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    public static String line(String path, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
        return hex + "\t" + data.length + "\t" + path + "\n";
    }

    /** depot.tsv of the folder: every file, code.pbin under its ".depot" name. */
    public static String depotIndex(File dir) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String path : new String[]{"steam_appid.txt", "csgo/gameinfo.txt", "csgo/panorama/code.pbin", "csgo/pak01_dir.vpk", "csgo/resource/text.txt"}) {
            out.append(line(path.endsWith("code.pbin") ? path + ".depot" : path, Files.readAllBytes(new File(dir, path).toPath())));
        }
        return out.toString();
    }

    /** final.tsv of the folder: depot.tsv and the file post-install unpacks. */
    public static String finalIndex(File dir) throws Exception {
        return depotIndex(dir) + line(UNPACKED, UNPACKED_TEXT);
    }

    public static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Loads the folder's indexes as LauncherStep 4 loads the shipped ones. */
    public static void loadIndexes(File dir) throws Exception {
        ResourceStore.loadIndexes(stream(depotIndex(dir)), stream(finalIndex(dir)));
    }
}
