/*
 * Exercises ResourceStore's imported-map store on a temporary csno_user_maps folder. Each import
 * lives in a folder named by the first 32 hex characters of the source file's SHA-256, and a map
 * is selected as "<that folder>:<map id>". Importing the same source file again therefore targets
 * the same folder. The bsp helper builds just enough of a map for the version and size checks, and
 * refused requires a call to fail with an exact IOException message.
 */
package app.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The imported-map store's rules: map ids, selectors, accepted BSP versions, restoring a deleted map. */
public class MapStoreRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A minimal Source 1 map: the 1036-byte header (magic, version, empty lumps) and a tag. */
    public static byte[] bsp(int version, String tag) {
        byte[] t = tag.getBytes(StandardCharsets.UTF_8);
        // Little-endian: the magic and the version are the first two 4-byte ints, and
        // position(1036) skips the zeroed lump area so the tag starts right after the header. For
        // example, tag "copy" gives a 1040-byte file.
        return ByteBuffer.allocate(1036 + t.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x50534256).putInt(version).position(1036).put(t).array();
    }

    /**
     * Writes data under the temp root; the import name passed to importMap is separate, so this
     * file name plays no part in the map id.
     */
    File file(String name, byte[] data) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * fail sits inside the try but throws AssertionError, not IOException, so a call that is
     * accepted still fails the test.
     */
    static void refused(String message, ThrowingRunnable run) {
        try {
            run.run();
            fail("accepted, expected: " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    interface ThrowingRunnable {
        void run() throws IOException;
    }

    @Test
    public void mapIdsSelectorsAndVersions() throws Exception {
        File user = tmp.newFolder("csno_user_maps");
        // The id comes from the file name: lower case, a "(n)" copy suffix dropped; no .bsp name gives "imported".
        File copy = file("a", bsp(19, "copy"));
        // "De_Dust(2).bsp" becomes de_dust: lower-cased, with the "(2)" copy suffix dropped.
        ResourceStore.importMap(user, copy, "De_Dust(2).bsp");
        File nameless = file("b", bsp(21, "nameless"));
        // A name without .bsp gets the id "imported".
        ResourceStore.importMap(user, nameless, "document:1234");
        // The folder key is the first 32 hex characters of the source file's SHA-256.
        String copyDir = ResourceStore.sha256Hex(copy).substring(0, 32);
        assertEquals("de_dust", ResourceStore.findMapEntry(user, copyDir + ":de_dust").mapId);
        assertEquals("imported", ResourceStore.findMapEntry(user,
                ResourceStore.sha256Hex(nameless).substring(0, 32) + ":imported").mapId);
        // Two imports from two distinct files give two entries.
        assertEquals(2, ResourceStore.listMapEntries(user).size());

        // A space is outside the allowed characters, so the id is refused.
        refused("地图名需要英文、数字、下划线或短横线", () -> ResourceStore.importMap(user, file("c", bsp(21, "c")), "de dust.bsp"));
        // Versions 18 and 22 sit just outside the accepted range of 19 to 21.
        refused("需要 Source 1 BSP 地图（版本19至21）", () -> ResourceStore.importMap(user, file("d", bsp(18, "d")), "old.bsp"));
        refused("需要 Source 1 BSP 地图（版本19至21）", () -> ResourceStore.importMap(user, file("e", bsp(22, "e")), "new.bsp"));
        // Eight bytes carrying the magic and version 21, far shorter than the 1036-byte header,
        // are refused on size.
        refused("地图大小不受支持", () -> ResourceStore.importMap(user, file("f", new byte[]{'V', 'B', 'S', 'P', 21, 0, 0, 0}), "short.bsp"));
        // Upper-case hex in the folder part makes the selector invalid, so the hash part must be
        // lower case.
        refused("地图标识无效", () -> ResourceStore.findMapEntry(user, copyDir.toUpperCase() + ":de_dust"));
        // A bare hash without ":" and a map id is invalid too.
        refused("地图标识无效", () -> ResourceStore.findMapEntry(user, copyDir));
        // A well-formed selector whose map id was never imported gives "not found", which is
        // distinct from "invalid".
        refused("未找到导入地图", () -> ResourceStore.loadMap(user, copyDir + ":de_mirage"));
        // Refused imports leave nothing behind.
        assertEquals(2, user.list().length);
    }

    @Test
    public void reimportRestoresADeletedMapOfAPackage() throws Exception {
        File user = tmp.newFolder("csno_user_maps");
        byte[] one = bsp(21, "one");
        byte[] two = bsp(21, "two");
        File pack = new File(tmp.getRoot(), "two.7z");
        // A 7z package holding two maps under maps/, each with its own tag so their contents and
        // hashes differ.
        try (SevenZOutputFile out = new SevenZOutputFile(pack)) {
            for (String name : new String[]{"maps/de_one.bsp", "maps/de_two.bsp"}) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(name.contains("one") ? one : two);
                out.closeArchiveEntry();
            }
        }
        // One import of the package registers both maps under one hash folder.
        ResourceStore.importMap(user, pack, "two.7z");
        String hash = ResourceStore.sha256Hex(pack).substring(0, 32);
        // Deleting one map of the two-map package reports one map remaining.
        StatusFlag flag = ResourceStore.deleteImportedMap(user, hash + ":de_one");
        assertEquals(1, flag.remainingMaps);
        assertEquals(1, ResourceStore.listMapEntries(user).size());

        // Reimporting the same package file reaches the same folder and restores de_one next to
        // de_two.
        ResourceStore.importMap(user, pack, "two.7z");
        assertEquals(2, ResourceStore.listMapEntries(user).size());
        // The restored map sits under content/ at its path inside the archive.
        assertTrue(new File(user, hash + "/content/maps/de_one.bsp").isFile());
        assertEquals(hash + ":de_one", ResourceStore.loadMap(user, hash + ":de_one").name);
    }
}
