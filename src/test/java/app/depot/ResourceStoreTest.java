/*
 * Tests ResourceStore's static helpers. It covers decompressChunk across three container formats
 * and each way it refuses a chunk, and the parsing of the trusted and final TSV indexes by
 * loadIndexes. It also covers the path checks isSafeRelativePath and resolveSafe. Chunks are
 * packed and encrypted with StandInDepot under a fixed 32-byte KEY, which ChunkDownloaderTest also
 * uses. loadIndexes writes the static trustedIndex and finalIndex, so what a successful load
 * leaves there is seen by any later test in the same JVM.
 */
package app.depot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import csno.standin.StandInDepot;
import in.galtano.javasteam.types.ChunkData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the depot download rests on: chunk decode, the trusted index, safe paths. */
public class ResourceStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] KEY = new byte[32];
    static {
        // Fixed key bytes 31, 30, … down to 0.
        for (int i = 0; i < KEY.length; i++) KEY[i] = (byte) (31 - i);
    }

    static byte[] sample() {
        byte[] data = new byte[20000];
        // Each byte is a letter of "depot" raised by i / 997. For example, i = 0 gives 'd', and i
        // = 997 gives 'p' + 1, which is 'q'.
        for (int i = 0; i < data.length; i++) data[i] = (byte) ("depot".charAt(i % 5) + i / 997);
        return data;
    }

    static int decode(byte[] encrypted, ChunkData chunk, byte[] out, String[] format) throws IOException {
        // Decodes the whole encrypted buffer into out with KEY. format[0] receives the container
        // name found, and the return value is the decoded length.
        return ResourceStore.decompressChunk(chunk, encrypted, encrypted.length, out, KEY, format);
    }

    @Test
    public void decodesEachContainerWithTheDepotKey() throws Exception {
        byte[] data = sample();
        // The same plain data packed as VZa, VSZa and PK; names holds the container names expected
        // back in format[0].
        byte[][] containers = {StandInDepot.pack("VZa", data), StandInDepot.pack("VSZa", data), StandInDepot.pack("PK", data)};
        String[] names = {"VZa", "VSZa", "PK"};
        for (int i = 0; i < containers.length; i++) {
            byte[] encrypted = StandInDepot.encrypt(containers[i], KEY);
            // The chunk record gives the plain data's Adler-32, offset 0, the encrypted length and
            // the plain length, which the decoded output must match.
            ChunkData chunk = new ChunkData(new byte[20], StandInDepot.adler(data), 0, encrypted.length, data.length);
            // out has 64 spare bytes, so the returned length, not the buffer size, marks where the
            // decoded data ends.
            byte[] out = new byte[data.length + 64];
            String[] format = new String[1];
            assertEquals(data.length, decode(encrypted, chunk, out, format));
            assertEquals(names[i], format[0]);
            assertArrayEquals(data, Arrays.copyOf(out, data.length));
        }
    }

    @Test
    public void refusesWrongSizeChecksumKeyOrCorruptChunk() throws Exception {
        byte[] data = sample();
        byte[] encrypted = StandInDepot.encrypt(StandInDepot.pack("VZa", data), KEY);
        int adler = StandInDepot.adler(data);
        byte[] out = new byte[data.length + 64];
        // The declared plain length is one short of the real 20000, so the chunk is refused with a
        // message containing "size".
        assertRefused(encrypted, new ChunkData(new byte[20], adler, 0, encrypted.length, data.length - 1), out, "size");
        // An Adler-32 that is off by one is refused on "checksum".
        assertRefused(encrypted, new ChunkData(new byte[20], adler + 1, 0, encrypted.length, data.length), out, "checksum");

        byte[] otherKey = KEY.clone();
        // One flipped key bit makes the chunk undecodable. The empty expected text matches any
        // message, so only the IOException itself is required.
        otherKey[0] ^= 1;
        byte[] foreign = StandInDepot.encrypt(StandInDepot.pack("VZa", data), otherKey);
        assertRefused(foreign, new ChunkData(new byte[20], adler, 0, foreign.length, data.length), out, "");

        byte[] container = StandInDepot.pack("VSZa", data);
        // Byte 12 of the VSZa container is flipped before encryption, so decryption succeeds but
        // the container inside is damaged.
        container[12] ^= 0x55;
        byte[] corrupt = StandInDepot.encrypt(container, KEY);
        assertRefused(corrupt, new ChunkData(new byte[20], adler, 0, corrupt.length, data.length), out, "");

        // Decrypts with the right key but carries no known container signature.
        byte[] unknown = StandInDepot.encrypt("XYZ not a container".getBytes(StandardCharsets.US_ASCII), KEY);
        assertRefused(unknown, new ChunkData(new byte[20], adler, 0, unknown.length, data.length), out, "unknown chunk container");
    }

    private static void assertRefused(byte[] encrypted, ChunkData chunk, byte[] out, String message) {
        try {
            decode(encrypted, chunk, out, new String[1]);
            fail("chunk accepted");
        } catch (IOException e) {
            // The message is passed as the assertion text, so a mismatch shows what was actually
            // thrown.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    static InputStream tsv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static final String SHA_A = "0123456789abcdef0123456789abcdef01234567";
    static final String SHA_B = "89abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void loadsTheTrustedIndexes() throws Exception {
        // A comment line, a blank line and two entries, with code.pbin under its ".depot" name;
        // the counts below show that comments and blanks add no entry.
        String depot = "# depot\n" + SHA_A + "\t10\tcsgo/a.vpk\n\n" + SHA_B + "\t0\tcsgo/panorama/code.pbin.depot\n";
        // The final text is the depot text plus one line, so the final index holds 3 entries while
        // the trusted index holds 2.
        ResourceStore.loadIndexes(tsv(depot), tsv(depot + SHA_B + "\t7\tcsgo/extra.txt\n"));
        assertEquals(2, ResourceStore.trustedIndex.size());
        assertEquals(3, ResourceStore.finalIndex.size());
        // Sizes parse as long, and hashes keep their lower-case hex text.
        assertEquals(10L, ResourceStore.trustedIndex.get("csgo/a.vpk").size);
        assertEquals(SHA_A, ResourceStore.trustedIndex.get("csgo/a.vpk").hash);
    }

    @Test
    public void refusesABadTrustedIndex() {
        String good = SHA_A + "\t10\tcsgo/a.vpk\n";
        // Each pair is the trusted text and then the final text, and each case breaks exactly one
        // rule, so every refusal is tied to that rule.
        String[][] cases = {
                {SHA_A + " 10 csgo/a.vpk\n", good},                 // not TAB separated
                {SHA_A.toUpperCase() + "\t10\tcsgo/a.vpk\n", good}, // not lower-case hex
                {SHA_A + "\tten\tcsgo/a.vpk\n", good},              // size not a number
                {SHA_A + "\t10\t../a.vpk\n", good},                 // escaping path
                {good + SHA_B + "\t3\tcsgo/a.vpk\n", good},         // duplicate path
                {good, SHA_B + "\t3\tcsgo/b.vpk\n"},                // final index lacks a trusted file
                {"", good},                                         // empty trusted index
        };
        for (String[] c : cases) {
            try {
                // Every pair must make loadIndexes throw IOException.
                ResourceStore.loadIndexes(tsv(c[0]), tsv(c[1]));
                fail("accepted: " + c[0]);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void refusesPathsThatEscapeTheRoot() throws Exception {
        // A relative path of named segments joined by forward slashes passes.
        assertTrue(ResourceStore.isSafeRelativePath("csgo/maps/de_dust2.bsp"));
        // Refused in order: empty, absolute, a parent step, a climb after a segment, a "."
        // segment, an empty segment, a colon, a backslash, and an embedded NUL.
        for (String bad : new String[]{"", "/etc/passwd", "../x", "csgo/../../x", "csgo/./x", "a//b", "c:x", "a\\b", "a\0b"}) {
            assertFalse(bad, ResourceStore.isSafeRelativePath(bad));
        }
        File root = tmp.newFolder("root");
        // A safe path resolves under the canonical form of root.
        assertEquals(new File(root.getCanonicalFile(), "csgo/a.vpk"), ResourceStore.resolveSafe(root, "csgo/a.vpk"));
        try {
            // The climb leaves root, so resolveSafe throws IOException instead of returning a
            // File.
            ResourceStore.resolveSafe(root, "csgo/../../outside");
            fail("escape accepted");
        } catch (IOException expected) {
            // refused
        }
    }
}
