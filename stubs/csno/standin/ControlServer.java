// Stands in for the maker's control server (the app's ServerAddress, fixed at http://203.0.113.10:9280),
// which is not part of this build. It listens on 127.0.0.1 only (JDK com.sun.net.httpserver) and takes
// the app's requests as the code sends them:
//   POST /api/v1/report    run reports and feedback: gzip body, X-CSNO-Meta = base64 JSON. Kept as
//                          reports/<n>-<reason>/{meta.json, report.gz, report.txt}; 200, or 400 for a
//                          missing/unreadable meta header or a body that is not gzip.
//   POST /api/v1/selftest  self-test files, one per request, X-CSNO-Meta = base64 JSON {install_id, run,
//                          name, model, soc}; kept as selftest/<run>/<name> (+ <name>.meta.json); 200, or
//                          400 for a name outside [0-9a-z_-]{1,40}\.(jpg|json|gz) or an unsafe run id.
//   GET  /api/v1/runtime_rules, /api/v1/gpu_rules, /api/v1/access/challenge
//                          signed documents: the 129-byte signature part followed by the JSON document
//                          {issued_at, expires_at, nonce, app_build, kind, payload} for this request. The
//                          stand-in has no signing key, so the signature part is zeros; the app's native
//                          check refuses such documents.
//   POST /api/v1/access/activate
//                          the licence server: always refuses ({"activated":false}).
// Every request is logged to requests.log (method, path and query, answer) in the server's folder.
// Start: java -cp <classes> csno.standin.ControlServer [port (9280)] [folder (csno-server)]
package csno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControlServer {
    private static final int MAX_BODY = 4 * 1024 * 1024;

    private final HttpServer server;
    private final File dir;
    private final AtomicInteger seq = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9280;
        File dir = new File(args.length > 1 ? args[1] : "csno-server");
        ControlServer s = start(port, dir);
        System.out.println("control server stand-in on " + s.address() + ", keeping what it receives in "
                + dir.getAbsolutePath());
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), keeping what it receives in dir. */
    public static ControlServer start(int port, File dir) throws IOException {
        return new ControlServer(port, dir);
    }

    private ControlServer(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address for the app's csno.server setting, e.g. http://127.0.0.1:9280. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        int code;
        byte[] answer;
        try {
            byte[] body = readBody(ex.getRequestBody());
            Map<String, String> q = parseQuery(query);
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && path.equals("/api/v1/report")) {
                code = takeReport(ex.getRequestHeaders().getFirst("X-CSNO-Meta"), body);
                answer = new byte[0];
            } else if ("POST".equals(method) && path.equals("/api/v1/selftest")) {
                code = takeSelfTestFile(ex.getRequestHeaders().getFirst("X-CSNO-Meta"), body);
                answer = new byte[0];
            } else if ("GET".equals(method) && path.equals("/api/v1/runtime_rules")) {
                code = 200;
                answer = signedDocument(q, "runtime_rules", new JSONObject()
                        .put("dialogs", new JSONObject()).put("revision", 0).put("max_fps", 0));
            } else if ("GET".equals(method) && path.equals("/api/v1/gpu_rules")) {
                code = 200;
                answer = signedDocument(q, "gpu_rules", new JSONObject().put("rules", new org.json.JSONArray()));
            } else if ("GET".equals(method) && path.equals("/api/v1/access/challenge")) {
                // A fresh challenge for the purpose asked; activation itself is refused below.
                code = 200;
                answer = signedDocument(q, "access_challenge", new JSONObject()
                        .put("challenge", hex(32)).put("purpose", q.getOrDefault("purpose", ""))
                        .put("ttl_seconds", 60));
            } else if ("POST".equals(method) && path.equals("/api/v1/access/activate")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                keep(new File(dir, "access"), seq.incrementAndGet() + "-activate.json", body);
                code = 200;
                answer = signedDocument(request, "access_activate", new JSONObject().put("activated", false));
            } else {
                code = 404;
                answer = new byte[0];
            }
        } catch (IOException | RuntimeException | JSONException e) {
            code = 400;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        log(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " -> " + code);
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private int takeReport(String metaHeader, byte[] body) throws IOException, JSONException {
        JSONObject meta = decodeMeta(metaHeader);
        byte[] text;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            text = readBody(in);
        }
        String reason = meta.optString("reason", "").replaceAll("[^0-9A-Za-z_-]", "");
        File report = new File(new File(dir, "reports"), seq.incrementAndGet() + "-" + reason);
        keep(report, "meta.json", meta.toString(1).getBytes(StandardCharsets.UTF_8));
        keep(report, "report.gz", body);
        keep(report, "report.txt", text);
        return 200;
    }

    private int takeSelfTestFile(String metaHeader, byte[] body) throws IOException, JSONException {
        JSONObject meta = decodeMeta(metaHeader);
        String run = meta.getString("run");
        String name = meta.getString("name");
        if (!run.matches("[0-9A-Za-z_-]{1,64}") || !name.matches("[0-9a-z_-]{1,40}\\.(jpg|json|gz)")) return 400;
        File runDir = new File(new File(dir, "selftest"), run);
        keep(runDir, name, body);
        keep(runDir, name + ".meta.json", meta.toString(1).getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    /** The signature part (zeros: no signing key here) and the document tied to the request. */
    private byte[] signedDocument(Map<String, String> q, String kind, JSONObject payload) throws JSONException {
        return signedDocument(new JSONObject().put("nonce", q.getOrDefault("nonce", ""))
                .put("app_build", Long.parseLong(q.getOrDefault(q.containsKey("b") ? "b" : "app_build", "0"))),
                kind, payload);
    }

    private byte[] signedDocument(JSONObject request, String kind, JSONObject payload) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        byte[] document = new JSONObject().put("issued_at", now).put("expires_at", now + 60)
                .put("nonce", request.optString("nonce")).put("app_build", request.optLong("app_build"))
                .put("kind", kind).put("payload", payload).toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[129 + document.length];
        System.arraycopy(document, 0, out, 129, document.length);
        return out;
    }

    private static JSONObject decodeMeta(String header) throws JSONException {
        if (header == null) throw new IllegalArgumentException("no X-CSNO-Meta header");
        return new JSONObject(new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; ) {
            if (out.size() + n > MAX_BODY) throw new IOException("body over " + MAX_BODY + " bytes");
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v & 0xff));
        return s.toString();
    }

    private static void keep(File folder, String name, byte[] data) throws IOException {
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), data);
    }

    private synchronized void log(String line) throws IOException {
        Files.write(new File(dir, "requests.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        System.out.println("server: " + line);
    }
}
