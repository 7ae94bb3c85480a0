/*
 * Runs the game activity under Robolectric and reaches the map store only through ReportBridge
 * text commands, as the game UI does, checking the JSON status, the listing, resolve answers and
 * the files on disk. An import starts with map_import, whose document request DocumentsUi answers,
 * and then runs on threads named csno-map-..., so pick and awaitMapThreads join them and drain the
 * main looper before anything is read. MapImportManager keeps its state in static fields, so the
 * setup resets them under the class lock before each test and puts the UI in its main-menu state.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.depot.ResourceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.json.JSONObject;
import app.depot.MapStoreRulesTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Map import, status, list/resolve and delete as the game UI reaches them: bridge verbs on the
 * game activity, the document picker answered as Android's would.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity game;
    File maps;

    @Before
    public void startGameInMainMenu() {
        // The map store's state is static and outlives one test in the same sandbox.
        synchronized (MapImportManager.class) {
            // The reset is done under the class lock that guards these fields, the same lock
            // statusFollowsTheImport holds to pause an import.
            MapImportManager.busy = MapImportManager.picking = MapImportManager.launchReserved = false;
            MapImportManager.importState = "idle";
            MapImportManager.importMessage = MapImportManager.mapsJsonCache = "";
            MapImportManager.failures.clear();
            MapImportManager.clearSelection();
        }
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        maps = new File(game.getFilesDir(), "csno_user_maps");
        // ui_state 3 is the main-menu state, in which import and delete are allowed; the bridge
        // answers ok.
        assertEquals("ok", bridge("ui_state 3"));
    }

    String bridge(String cmd) {
        return ReportBridge.handleBridgeCommand(cmd, game);
    }

    JSONObject status() throws Exception {
        return new JSONObject(bridge("maps_status"));
    }

    /** map_import, then the picker's answer, then the import thread to its end. */
    void pick(File... files) throws Exception {
        // The request must carry the map picker code and ACTION_OPEN_DOCUMENT, or the answer below
        // would not reach the map import.
        assertEquals("picker opened", bridge("map_import"));
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_MAP_PICKER, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // With no files the answer is the cancelled picker used in the refusal test.
        DocumentsUi.answer(game, files);
        awaitMapThreads();
    }

    static void awaitMapThreads() throws InterruptedException {
        // Joins each csno-map- thread alive at the snapshot, up to 30 s each, then idles the main
        // looper so the results they posted are applied; threads started after the snapshot are
        // not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("csno-map-")) t.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    File write(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** A .7z package of (name, bytes) pairs, written as commons-compress writes one. */
    File sevenZ(String name, Object... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Closing the output writes the 7z headers, so the archive can be read only after the try
        // block.
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            // entries alternate a name and its bytes, so they come in pairs.
            for (int i = 0; i < entries.length; i += 2) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName((String) entries[i]);
                out.putArchiveEntry(entry);
                out.write((byte[]) entries[i + 1]);
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    static String dirOf(File pack) throws Exception {
        // An import's folder under csno_user_maps is named by the first 32 characters of
        // ResourceStore.sha256Hex of the picked file.
        return ResourceStore.sha256Hex(pack).substring(0, 32);
    }

    @Test
    public void importsABareMapAndASevenZipPackage() throws Exception {
        byte[] bare = MapStoreRulesTest.bsp(21, "bare");
        // A mixed-case name; the map is stored lowercased as maps/de_test.bsp under content.
        File map = write("De_Test.bsp", bare);
        pick(map);
        assertEquals("done", status().getString("state"));
        File dir = new File(maps, dirOf(map));
        assertArrayEquals(bare, Files.readAllBytes(new File(dir, "content/maps/de_test.bsp").toPath()));
        // The manifest holds one line per stored file: the picked file's hash, the size and the
        // path under content.
        assertEquals(ResourceStore.sha256Hex(map) + "\t1040\tmaps/de_test.bsp\n",
                new String(Files.readAllBytes(new File(dir, "manifest.tsv").toPath()), StandardCharsets.UTF_8));

        byte[] packed = MapStoreRulesTest.bsp(20, "packed");
        byte[] material = "LightmappedGeneric { }".getBytes(StandardCharsets.UTF_8);
        // Both entries sit under a top folder pack/, which the import drops: the map is stored
        // lowercased under maps/, the material keeps its path below that folder.
        File pack = sevenZ("pack.7z", "pack/maps/De_Pack.bsp", packed, "pack/materials/pack/wall.vmt", material);
        pick(pack);
        JSONObject s = status();
        assertEquals("done", s.getString("state"));
        // maps counts both imports, the bare map and this package.
        assertEquals(2, s.getJSONArray("maps").length());
        File content = new File(maps, dirOf(pack) + "/content");
        assertArrayEquals(packed, Files.readAllBytes(new File(content, "maps/de_pack.bsp").toPath()));
        assertArrayEquals(material, Files.readAllBytes(new File(content, "materials/pack/wall.vmt").toPath()));
        assertEquals(2, Files.readAllLines(new File(maps, dirOf(pack) + "/manifest.tsv").toPath()).size());
    }

    @Test
    public void refusesZipAndNonMapFilesAndClearsPickingOnCancel() throws Exception {
        // A .zip holding a valid map is still refused; only .bsp files and .7z packages pass, as
        // the messages below show.
        File zip = new File(tmp.getRoot(), "maps.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("maps/de_zip.bsp"));
            out.write(MapStoreRulesTest.bsp(21, "zip"));
        }
        pick(zip, write("notes.txt", "not a map at all".getBytes(StandardCharsets.UTF_8)));
        JSONObject s = status();
        assertEquals("failed", s.getString("state"));
        // Both files count as processed and failed, and the failures list keeps picking order.
        assertEquals("已处理 2/2 份，成功 0，失败 2", s.getString("message"));
        assertEquals("maps.zip：请选择 .bsp 地图或 .7z 地图资源包", s.getJSONArray("failures").getString(0));
        assertEquals("notes.txt：请选择 .bsp 地图或 .7z 地图资源包", s.getJSONArray("failures").getString(1));
        assertFalse(s.getBoolean("busy"));
        // Nothing was stored: the listing is empty and no import folder exists.
        assertEquals("", bridge("workshop_list"));
        assertEquals(0, maps.list().length);

        // Cancelled: nothing picked, and the picker can be opened again.
        pick();
        s = status();
        assertEquals("failed", s.getString("state"));
        assertEquals("没有选中可读取的地图文件", s.getString("message"));
        assertFalse(s.getBoolean("busy"));
        // The picker opens again, so the cancel cleared the picking flag.
        assertEquals("picker opened", bridge("map_import"));
    }

    @Test
    public void statusFollowsTheImport() throws Exception {
        assertEquals("idle", status().getString("state"));
        // Between map_import and the picker's answer the state is picking and busy.
        assertEquals("picker opened", bridge("map_import"));
        assertEquals("picking", status().getString("state"));
        assertTrue(status().getBoolean("busy"));

        // Holds the import's first hash (of the copied package) so the check can be seen.
        CountDownLatch hashing = new CountDownLatch(1), go = new CountDownLatch(1);
        // A provider that hands out SHA-256 digests; on the first request from the csno-map-import
        // thread it signals hashing and waits on go, freezing the import at its first hash, while
        // every other request gets the SUN digest at once.
        Provider gate = new Provider("MapJobsGate", "1", "holds the map import's first SHA-256") {{
            putService(new Service(this, "MessageDigest", "SHA-256", "gate", null, null) {
                @Override
                public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                    if (Thread.currentThread().getName().equals("csno-map-import") && hashing.getCount() > 0) {
                        hashing.countDown();
                        try { go.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                    }
                    return MessageDigest.getInstance("SHA-256", Security.getProvider("SUN"));
                }
            });
        }};
        // Position 1 makes MessageDigest.getInstance("SHA-256") find this provider before any
        // other.
        Security.insertProviderAt(gate, 1);
        File map = write("de_status.bsp", MapStoreRulesTest.bsp(19, "status"));
        try {
            // The import thread waits for the state lock, so the copy has not begun.
            synchronized (MapImportManager.class) {
                // Holding the class lock keeps the import thread from moving the state, so the
                // status read inside still says copying.
                DocumentsUi.answer(game, map);
                assertEquals("copying", status().getString("state"));
            }
            // Once the gate holds, the copy is done: copied equals the file length and the state
            // is checking.
            assertTrue(hashing.await(30, TimeUnit.SECONDS));
            JSONObject s = status();
            assertEquals("checking", s.getString("state"));
            assertEquals(map.length(), s.getLong("copied"));
            assertEquals("de_status.bsp", s.getString("currentFile"));
        } finally {
            // go is released and the provider removed in finally, so a failed assertion cannot
            // leave the thread stuck or the gate in place for later tests.
            go.countDown();
            Security.removeProvider("MapJobsGate");
        }
        awaitMapThreads();
        JSONObject s = status();
        assertEquals("done", s.getString("state"));
        assertEquals("已处理 1/1 份，成功 1，失败 0", s.getString("message"));
        assertEquals(dirOf(map) + ":de_status", s.getJSONArray("maps").getJSONObject(0).getString("id"));

        // One good map and one non-map in a single pick give the partial state.
        pick(write("de_other.bsp", MapStoreRulesTest.bsp(21, "other")), write("other.txt", "no map".getBytes(StandardCharsets.UTF_8)));
        assertEquals("partial", status().getString("state"));
    }

    @Test
    public void listsAndResolvesImportedMaps() throws Exception {
        // One map at the archive root and one under maps/; each listing line is the id, a tab and
        // the lowercased name, the id joining the folder name and the map name.
        File pack = sevenZ("two.7z", "De_One.bsp", MapStoreRulesTest.bsp(21, "one"), "maps/De_Two.bsp", MapStoreRulesTest.bsp(21, "two"));
        pick(pack);
        String hash = dirOf(pack);
        // Compared as sets, since the listing order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(hash + ":de_one\tde_one", hash + ":de_two\tde_two")),
                new HashSet<>(Arrays.asList(bridge("workshop_list").split("\n"))));

        // map_resolve answers the canonical content path and the map name joined by |, and
        // reserves the launch.
        assertEquals(new File(maps, hash + "/content").getCanonicalPath() + "|de_two",
                bridge("map_resolve " + hash + ":de_two"));
        assertTrue(status().getBoolean("launchReserved"));
        // An unknown map name resolves to an empty string.
        assertEquals("", bridge("map_resolve " + hash + ":de_three"));
    }

    @Test
    public void deletesAMapWithItsOneUseToken() throws Exception {
        File pack = sevenZ("two.7z", "maps/de_one.bsp", MapStoreRulesTest.bsp(21, "one"), "maps/de_two.bsp", MapStoreRulesTest.bsp(21, "two"));
        pick(pack);
        String hash = dirOf(pack);
        File dir = new File(maps, hash);

        // map_delete_prepare returns JSON with the id, the name and a token; map_delete needs that
        // token.
        JSONObject prepared = new JSONObject(bridge("map_delete_prepare " + hash + ":de_one"));
        assertEquals(hash + ":de_one", prepared.getString("id"));
        assertEquals("de_one", prepared.getString("name"));
        String token = prepared.getString("token");
        assertEquals("delete started", bridge("map_delete " + token));
        awaitMapThreads();
        JSONObject s = status();
        assertEquals("deleted", s.getString("state"));
        assertEquals("已删除 de_one，同包其他地图和共享资源已保留", s.getString("message"));
        // remaining counts the maps left in the package, here one.
        assertEquals(1, s.getInt("remaining"));
        assertFalse(new File(dir, "content/maps/de_one.bsp").exists());
        assertEquals(hash + ":de_two\tde_two\n", bridge("workshop_list"));
        // The token is single use: a second map_delete with it gets the stale answer.
        assertEquals("删除确认已失效，请重新选择地图", bridge("map_delete " + token));

        token = new JSONObject(bridge("map_delete_prepare " + hash + ":de_two")).getString("token");
        assertEquals("delete started", bridge("map_delete " + token));
        awaitMapThreads();
        // Deleting the package's last map removes its whole folder.
        assertEquals("已删除 de_two，导入包已清理", status().getString("message"));
        assertFalse(dir.exists());
        assertEquals("", bridge("workshop_list"));
    }

    @Test
    public void deleteTokenAndManagementRules() throws Exception {
        File map = write("de_rule.bsp", MapStoreRulesTest.bsp(21, "rule"));
        pick(map);
        String selector = dirOf(map) + ":de_rule";
        String stale = "删除确认已失效，请重新选择地图";

        // A missing token and a token that was never issued both get the stale answer.
        assertEquals(stale, bridge("map_delete"));
        assertEquals(stale, bridge("map_delete 00000000-0000-0000-0000-000000000000"));
        // An unknown map in a known folder gives a not-found error; a bare name without the folder
        // prefix gives an invalid-id error.
        assertEquals("未找到导入地图", new JSONObject(bridge("map_delete_prepare " + dirOf(map) + ":de_none")).getString("error"));
        assertEquals("地图标识无效", new JSONObject(bridge("map_delete_prepare De_Rule")).getString("error"));

        // A release with another token leaves the selection; its own token releases it.
        String token = new JSONObject(bridge("map_delete_prepare " + selector)).getString("token");
        // Both cancels answer the same, so only the later map_delete shows that the issued token's
        // cancel released the selection.
        assertEquals("已取消删除", bridge("map_delete_cancel 00000000-0000-0000-0000-000000000000"));
        bridge("map_delete_cancel " + token);
        assertEquals(stale, bridge("map_delete " + token));

        // A token lives two minutes.
        token = new JSONObject(bridge("map_delete_prepare " + selector)).getString("token");
        // The main looper clock moves 121 s, just past the two-minute lifetime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(stale, bridge("map_delete " + token));

        // A launched map holds management until the UI is back in the main menu.
        assertTrue(bridge("map_resolve " + selector).endsWith("|de_rule"));
        assertEquals("请返回主菜单后导入地图", bridge("map_import"));
        assertEquals("地图正在加载或使用，请返回主菜单后删除",
                new JSONObject(bridge("map_delete_prepare " + selector)).getString("error"));
        // Leaving the main menu and coming back clears the launch hold, so delete works again.
        bridge("ui_state 2");
        bridge("ui_state 3");
        token = new JSONObject(bridge("map_delete_prepare " + selector)).getString("token");
        assertEquals("delete started", bridge("map_delete " + token));
        awaitMapThreads();
        assertEquals("deleted", status().getString("state"));
    }
}
