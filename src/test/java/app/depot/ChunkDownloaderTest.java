/*
 * Runs ChunkDownloader.download on manifests whose files can all be settled from disk, and checks
 * the verified.txt journal it writes in the downloads folder. The file helper builds FileData with
 * the real SHA-1 and, for non-empty content, one chunk whose Adler-32 matches. Both the chunk
 * check and the whole-file check can therefore pass locally. Both downloaders get null for the CDN
 * client, so no file is fetched.
 */
package app.depot;

import static org.junit.Assert.assertEquals;

import csno.standin.StandInDepot;
import in.galtano.javasteam.enums.EDepotFileFlag;
import in.galtano.javasteam.types.ChunkData;
import in.galtano.javasteam.types.DepotManifest;
import in.galtano.javasteam.types.FileData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local pre-pass and its journal of verified files. */
public class ChunkDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Listener that drops every progress update and message; DownloadRulesTest reuses it.
     */
    static final ProgressListener QUIET = new ProgressListener() {
        @Override public void onProgress(DownloadProgress progress) { }
        @Override public void onMessage(String message) { }
    };

    static FileData file(String name, byte[] content) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(content);
        FileData fd = new FileData(name, EnumSet.noneOf(EDepotFileFlag.class), content.length, sha1);
        if (content.length > 0) {
            // One chunk covers the whole content at offset 0, with an encrypted length of content
            // length plus 32 and a plain length equal to the content length. For the 26-byte text
            // below that gives 58 and 26. Empty files get no chunk at all.
            fd.getChunks().add(new ChunkData(new byte[20], StandInDepot.adler(content), 0, content.length + 32, content.length));
        }
        return fd;
    }

    @Test
    public void journalsVerifiedFilesAndKeepsValidOnes() throws Exception {
        File install = tmp.newFolder("game");
        File downloads = tmp.newFolder("assetdl");
        byte[] content = "valid file already on disk".getBytes(StandardCharsets.UTF_8);
        File present = new File(install, "csgo/present.txt");
        present.getParentFile().mkdirs();
        Files.write(present.toPath(), content);

        DepotManifest manifest = new DepotManifest();
        manifest.getFiles().add(file("csgo/empty.txt", new byte[0]));
        manifest.getFiles().add(file("csgo/present.txt", content));
        manifest.getFiles().add(file("bin/skipped.so", content));
        ChunkDownloader dl = new ChunkDownloader(install, downloads, null, ResourceStoreTest.KEY, null, QUIET, new TaskLimits());
        dl.download(manifest);

        // The empty file is created and journaled; the present file passes its whole-file hash.
        String journal = new String(Files.readAllBytes(new File(downloads, "verified.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709\t0\tcsgo/empty.txt\n", journal);
        assertEquals(0, new File(install, "csgo/empty.txt").length());
        // Two files are done: the empty one and the present one. bin/skipped.so is neither counted
        // nor written.
        assertEquals(2, dl.filesDone.get());
        assertEquals(false, new File(install, "bin/skipped.so").exists());

        // A second run appends to the journal instead of replacing it.
        manifest.getFiles().add(file("csgo/empty2.txt", new byte[0]));
        new ChunkDownloader(install, downloads, null, ResourceStoreTest.KEY, null, QUIET, new TaskLimits()).download(manifest);
        // The expected text is the first journal followed by the same line with "empty" turned
        // into "empty2". The second run writes only the line for the new empty2.txt, so empty.txt,
        // already journaled, is not written again.
        assertEquals(journal + journal.replace("empty", "empty2"), new String(Files.readAllBytes(new File(downloads, "verified.txt").toPath()), StandardCharsets.UTF_8));
    }
}
