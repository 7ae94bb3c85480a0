package app.depot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zennoro.csgo.AssetSource;

import in.galtano.javasteam.enums.EDepotFileFlag;
import in.galtano.javasteam.steam.cdn.Server;
import in.galtano.javasteam.types.DepotManifest;
import in.galtano.javasteam.types.FileData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import csno.standin.DepotServer;
import csno.standin.StandInDepot;

/** The checks the download rests on: the manifest against the trusted index, and the whole-file SHA-1. */
public class DownloadRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * FileData carrying the content's size and SHA-1 and no chunks.
     */
    static FileData file(String name, byte[] content) throws Exception {
        return new FileData(name, EnumSet.noneOf(EDepotFileFlag.class), content.length, MessageDigest.getInstance("SHA-1").digest(content));
    }

    static DepotManifest manifest(long gid, FileData... files) {
        DepotManifest m = new DepotManifest();
        m.setManifestGID(gid);
        Collections.addAll(m.getFiles(), files);
        return m;
    }

    /**
     * verifyManifest must throw IOException; its message is returned so each case can compare the
     * exact refusal text.
     */
    static String verify(DepotDownloader dl, DepotManifest m) {
        return assertThrows(IOException.class, () -> dl.verifyManifest(m)).getMessage();
    }

    @Test
    public void manifestMustMatchTheTrustedIndexEntryForEntry() throws Exception {
        // The GID accepted as the expected manifest; gid + 1 below is refused as unexpected.
        long gid = 8472803367147551147L;
        byte[] appId = "730\n".getBytes(StandardCharsets.UTF_8);
        byte[] code = "PAN code".getBytes(StandardCharsets.UTF_8);
        String index = StandInFolder.line("steam_appid.txt", appId) + StandInFolder.line("csgo/panorama/code.pbin.depot", code);
        // Built with two fresh folders and an AssetSource around a plain Object; only
        // verifyManifest is called on it.
        DepotDownloader dl = new DepotDownloader(tmp.newFolder(), tmp.newFolder(), new AssetSource(new Object()), new TaskLimits(), ChunkDownloaderTest.QUIET);
        FileData dir = new FileData("csgo", EnumSet.of(EDepotFileFlag.Directory), 0, new byte[20]);

        // Clearing the static index first makes this refusal independent of indexes loaded by
        // earlier tests.
        ResourceStore.trustedIndex = null;
        assertEquals("Trusted resource index not loaded", verify(dl, manifest(gid, file("steam_appid.txt", appId))));
        // The same text serves as both the depot index and the final index.
        ResourceStore.loadIndexes(StandInFolder.stream(index), StandInFolder.stream(index));

        // Steam's separators, code.pbin under its ".depot" key, a directory and an excluded file pass.
        dl.verifyManifest(manifest(gid, dir, file("steam_appid.txt", appId), file("csgo\\panorama\\code.pbin", code), file("bin/tool.so", code)));

        assertEquals("Unexpected Steam manifest", verify(dl, manifest(gid + 1, file("steam_appid.txt", appId))));
        // A path that climbs above the root with .. gets its own refusal, not an index mismatch.
        assertEquals("Unsafe manifest entry", verify(dl, manifest(gid, file("csgo/../../x", appId))));
        // Same name and the same 4-byte size, but "731\n" has a different SHA-1 from "730\n", so
        // the entry disagrees with the index.
        assertEquals("Manifest disagrees with trusted APK index: steam_appid.txt",
                verify(dl, manifest(gid, file("steam_appid.txt", "731\n".getBytes(StandardCharsets.UTF_8)))));
        // An entry the index does not list is refused, and the refusal names it.
        assertEquals("Manifest disagrees with trusted APK index: csgo/extra.txt",
                verify(dl, manifest(gid, file("steam_appid.txt", appId), file("csgo/extra.txt", appId))));
        // Two entries land on one key: code.pbin through its ".depot" mapping, and the literal
        // code.pbin.depot. The refusal names that key.
        assertEquals("Manifest disagrees with trusted APK index: csgo/panorama/code.pbin.depot",
                verify(dl, manifest(gid, file("csgo/panorama/code.pbin", code), file("csgo/panorama/code.pbin.depot", code))));
        // The index also lists code.pbin, which this manifest lacks, so it is refused as
        // incomplete.
        assertEquals("Incomplete Steam manifest", verify(dl, manifest(gid, file("steam_appid.txt", appId))));
    }

    @Test
    public void downloadedFilesMustMatchTheirWholeFileSha1() throws Exception {
        // Writes the StandInFolder files and builds a depot from them with 256-byte chunks, giving
        // the text file several chunks.
        File folder = StandInFolder.write(tmp.newFolder("depot"));
        StandInDepot depot = StandInDepot.build(folder, 256, false);
        // server.port() below gives the port it bound.
        DepotServer server = DepotServer.start(depot, 0, "SteamCache", 0);
        try {
            // Messages may arrive from download threads, so the list is synchronized.
            List<String> messages = Collections.synchronizedList(new ArrayList<>());
            ProgressListener listener = new ProgressListener() {
                @Override public void onProgress(DownloadProgress progress) { }
                @Override public void onMessage(String message) { messages.add(message); }
            };
            CdnClient cdn = new CdnClient(new OkHttpClient(), listener);
            // The only content server is the local one, typed SteamCache, reached over plain HTTP.
            cdn.servers.add(new ServerEndpoint(new Server(Server.ConnectionProtocol.HTTP, "127.0.0.1", null, server.port(), "SteamCache", null, false)));
            File install = tmp.newFolder("game");
            File cache = tmp.newFolder("assetdl");
            // The manifest is read back from its serialized bytes; that object is the one
            // downloaded and later edited.
            DepotManifest manifest = DepotManifest.deserialize(depot.manifest.serialize());
            new ChunkDownloader(install, cache, cdn, depot.depotKey, null, listener, new TaskLimits()).download(manifest);
            byte[] text = Files.readAllBytes(new File(folder, "csgo/resource/text.txt").toPath());
            // First run: the installed copy equals the source text byte for byte.
            assertArrayEquals(text, Files.readAllBytes(new File(install, "csgo/resource/text.txt").toPath()));
            // A present file longer than the manifest size, its chunks all good, is cut to that size.
            Files.write(new File(install, "csgo/resource/text.txt").toPath(), "old tail".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            new ChunkDownloader(install, cache, cdn, depot.depotKey, null, listener, new TaskLimits()).download(manifest);
            // The 8 appended bytes are gone after the second run.
            assertArrayEquals(text, Files.readAllBytes(new File(install, "csgo/resource/text.txt").toPath()));

            // Every chunk passes its Adler-32 but the file's SHA-1 differs: the present file is
            // replaced, its chunks re-validated twice, then the file fails with code 11.
            for (FileData fd : manifest.getFiles()) {
                // Only the text file's expected SHA-1 is changed; its chunks and their Adler-32
                // values stay as served.
                if (fd.getFileName().endsWith("text.txt")) fd.setFileHash(new byte[20]);
            }
            messages.clear();
            DepotException e = assertThrows(DepotException.class,
                    () -> new ChunkDownloader(install, cache, cdn, depot.depotKey, null, listener, new TaskLimits()).download(manifest));
            // Code 11, with the file's path as the message, identifies this failure.
            assertEquals(11, e.code);
            assertEquals("csgo/resource/text.txt", e.getMessage());
            // The counts pin the retry rounds: one hash-mismatch report but two re-validation
            // messages. A change to either count fails here.
            assertEquals(1, messages.stream().filter(m -> m.equals("CSNO_RESOURCE downloaded-file hash mismatch: csgo/resource/text.txt")).count());
            assertEquals(2, messages.stream().filter(m -> m.equals("SHA-1 mismatch on csgo/resource/text.txt, re-validating chunks")).count());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
