package com.zennoro.csgo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import csno.standin.ControlServer;

/**
 * Test helper: runs the control-server stand-in on a free loopback port for one test and points the
 * app's server setting (the csno.server property) at it; reads back what the stand-in kept.
 */
public class ControlServerRule extends ExternalResource {
    private final TemporaryFolder tmp = new TemporaryFolder();
    private ControlServer server;
    private String saved;
    File dir;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        dir = tmp.newFolder("server");
        server = ControlServer.start(0, dir);
        saved = System.getProperty("csno.server");
        use(server.address());
    }

    @Override
    protected void after() {
        server.stop();
        if (saved == null) System.clearProperty("csno.server");
        else System.setProperty("csno.server", saved);
        tmp.delete();
    }

    /** Points the app at another base address (e.g. a closed loopback port). */
    void use(String address) {
        System.setProperty("csno.server", address);
    }

    String address() {
        return server.address();
    }

    /** The request lines the stand-in logged ("GET /api/v1/... -> 200"). */
    List<String> requests() throws IOException {
        File log = new File(dir, "requests.log");
        if (!log.isFile()) return new ArrayList<>();
        return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
    }

    /** The reports kept, in arrival order. */
    List<File> reports() {
        File[] all = new File(dir, "reports").listFiles();
        if (all == null) return new ArrayList<>();
        Arrays.sort(all, (a, b) -> Integer.compare(seq(a), seq(b)));
        return Arrays.asList(all);
    }

    static int seq(File f) {
        return Integer.parseInt(f.getName().substring(0, f.getName().indexOf('-')));
    }

    static JSONObject meta(File report) throws IOException, JSONException {
        return new JSONObject(text(new File(report, "meta.json")));
    }

    static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
