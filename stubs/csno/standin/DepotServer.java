// Stands in for Steam's servers for one depot: the SteamPipe content server (CDN) that serves depot 731
// and, under /steam/, the Steam CM requests the app's JavaSteam session makes (SteamStandIn is the
// client side). It listens on 127.0.0.1 only (JDK com.sun.net.httpserver), plain HTTP, and answers from
// a StandInDepot built from a folder of files:
//   GET /depot/731/manifest/8472803367147551147/5/<code>[?token]
//                          the manifest ZIP; 403 when <code> is not a request code this server issued
//   GET /depot/731/chunk/<40 lower hex>[?token]
//                          the encrypted chunk, exactly its compressed length; 404 for an unknown chunk
//   On a CDN-type server both need ?<token> from /steam/cdntoken, else 403 (X-block-reason).
//   GET /steam/hello       the CM connection: 200 "ok"
//   GET /steam/logon       anonymous logon: result=OK, cell=<cell>, steamid=<new anonymous user id>
//   GET /steam/depotkey?depot=&app=          result=OK and key=<hex> for depot 731 of app 730, else
//                                            result=AccessDenied
//   GET /steam/servers?cell=&max=           server.<i>=<type> 127.0.0.1 <this port>: this server
//   GET /steam/manifestcode?depot=&app=&gid=&branch=
//                          code=<new non-zero code> for the depot's manifest on branch public, else code=0
//   GET /steam/cdntoken?app=&depot=&host=    on a CDN-type server for host 127.0.0.1: result=OK, expires=<epoch s>
//                          and token=<t>, t being "token=<32 random hex>" (the query content requests carry);
//                          else result=InvalidParam
// Answers of /steam/ are key=value lines. Faults a client must handle can be set for the first chunk of a
// file (breakChunk, --break): corrupt (one byte changed, so its padding fails to decrypt), short (half the
// body), oversize (a Content-Length above the chunk's) or an HTTP status sent with X-block-reason; each
// for a number of requests (0 = every request). --delay-ms holds each chunk answer that long; CDN tokens
// expire after --token-ttl seconds (then 403, and the app asks for a new one).
// Start: java -cp <classes> csno.standin.DepotServer <folder> [--port N (27080)] [--type SteamCache|CDN]
//        [--cell N] [--plain-names] [--chunk-size N] [--delay-ms N] [--token-ttl S] [--break path=mode[:times]]...
package csno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class DepotServer {
    public final StandInDepot depot;
    /** "SteamCache" (no token) or "CDN" (token needed). */
    public final String type;
    public final int cell;
    /** Pause before each chunk answer, to watch a download's progress. */
    public volatile long delayMs;
    /** Lifetime of issued CDN tokens. */
    public volatile long tokenTtlSeconds = 3600;
    /** When false, every request is answered without a line on standard output. */
    public volatile boolean log;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong accounts = new AtomicLong(1000);
    private final Set<Long> codes = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> faults = new ConcurrentHashMap<>();
    private final Map<String, Integer> faultsLeft = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: DepotServer <folder> [--port N] [--type SteamCache|CDN] [--cell N] [--plain-names]"
                    + " [--chunk-size N] [--delay-ms N] [--token-ttl S] [--break path=mode[:times]]...");
            System.exit(2);
        }
        File folder = new File(args[0]);
        int port = 27080, cell = 0, chunkSize = 1 << 20;
        String type = "SteamCache";
        boolean encrypt = true;
        long delay = 0, ttl = 3600;
        Map<String, String> breaks = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--type": type = args[++i]; break;
                case "--cell": cell = Integer.parseInt(args[++i]); break;
                case "--plain-names": encrypt = false; break;
                case "--chunk-size": chunkSize = Integer.parseInt(args[++i]); break;
                case "--delay-ms": delay = Long.parseLong(args[++i]); break;
                case "--token-ttl": ttl = Long.parseLong(args[++i]); break;
                case "--break": {
                    String[] kv = args[++i].split("=", 2);
                    breaks.put(kv[0], kv[1]);
                    break;
                }
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        DepotServer s = start(StandInDepot.build(folder, chunkSize, encrypt), port, type, cell);
        s.delayMs = delay;
        s.tokenTtlSeconds = ttl;
        s.log = true;
        for (Map.Entry<String, String> b : breaks.entrySet()) {
            String[] mt = b.getValue().split(":", 2);
            s.breakChunk(b.getKey(), mt[0], mt.length > 1 ? Integer.parseInt(mt[1]) : 1);
        }
        System.out.println("depot 731 stand-in: " + s.depot.manifest.getFiles().size() + " entries, "
                + s.depot.chunks.size() + " chunks " + s.depot.containers.values() + ", names "
                + (encrypt ? "encrypted" : "plain") + ", depot key " + s.depot.keyHex());
        System.out.println("Steam and " + type + " content server stand-in on " + s.address()
                + "; start the app with -Dcsno.steam=" + s.address().substring("http://".length()));
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static DepotServer start(StandInDepot depot, int port, String type, int cell) throws IOException {
        return new DepotServer(depot, port, type, cell);
    }

    private DepotServer(StandInDepot depot, int port, String type, int cell) throws IOException {
        if (!"SteamCache".equals(type) && !"CDN".equals(type)) throw new IllegalArgumentException("type " + type);
        this.depot = depot;
        this.type = type;
        this.cell = cell;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-depot-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** http://127.0.0.1:port */
    public String address() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Breaks the answers for the first chunk of {@code path} (forward slashes): mode corrupt, short,
     * oversize or an HTTP status code, for {@code times} requests (0 = all).
     */
    public void breakChunk(String path, String mode, int times) {
        if (!depot.fileChunks.containsKey(path) || depot.fileChunks.get(path).isEmpty()) {
            throw new IllegalArgumentException("no chunk of " + path + " in the depot");
        }
        String hex = depot.fileChunks.get(path).get(0);
        faults.put(hex, mode);
        faultsLeft.put(hex, times <= 0 ? Integer.MAX_VALUE : times);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            int status;
            if (path.startsWith("/steam/")) {
                status = steam(ex, path.substring(7), params(query));
            } else if (path.startsWith("/depot/" + StandInDepot.DEPOT_ID + "/")) {
                status = content(ex, path.substring(("/depot/" + StandInDepot.DEPOT_ID + "/").length()), query);
            } else {
                status = send(ex, 404, null, "not found\n".getBytes(StandardCharsets.UTF_8));
            }
            if (log) System.out.println("depot server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private int steam(HttpExchange ex, String verb, Map<String, String> p) throws IOException {
        StringBuilder out = new StringBuilder();
        switch (verb) {
            case "hello":
                out.append("ok\n");
                break;
            case "logon": {
                // An anonymous user id: universe 1 (public), account type 10 (AnonUser), a new account.
                long id = (1L << 56) | (10L << 52) | accounts.incrementAndGet();
                out.append("result=OK\ncell=").append(cell).append("\nsteamid=").append(id).append('\n');
                break;
            }
            case "depotkey":
                if (num(p, "depot") == StandInDepot.DEPOT_ID && num(p, "app") == StandInDepot.APP_ID) {
                    out.append("result=OK\nkey=").append(depot.keyHex()).append('\n');
                } else {
                    out.append("result=AccessDenied\n");
                }
                break;
            case "servers":
                out.append("server.0=").append(type).append(" 127.0.0.1 ").append(port()).append('\n');
                break;
            case "manifestcode": {
                long code = 0;
                if (num(p, "depot") == StandInDepot.DEPOT_ID && num(p, "app") == StandInDepot.APP_ID
                        && num(p, "gid") == depot.manifest.getManifestGID() && "public".equals(p.get("branch"))) {
                    while (code == 0) code = random.nextLong();
                    codes.add(code);
                }
                out.append("code=").append(Long.toUnsignedString(code)).append('\n');
                break;
            }
            case "cdntoken": {
                if (!"CDN".equals(type) || !"127.0.0.1".equals(p.get("host"))) {
                    out.append("result=InvalidParam\n");
                    break;
                }
                byte[] b = new byte[16];
                random.nextBytes(b);
                String token = "token=" + StandInDepot.hex(b);
                long expires = System.currentTimeMillis() / 1000 + tokenTtlSeconds;
                tokens.put(token, expires);
                out.append("result=OK\ntoken=").append(token).append("\nexpires=").append(expires).append('\n');
                break;
            }
            default:
                return send(ex, 404, null, "unknown request\n".getBytes(StandardCharsets.UTF_8));
        }
        return send(ex, 200, null, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private int content(HttpExchange ex, String rest, String query) throws IOException, InterruptedException {
        if ("CDN".equals(type)) {
            Long expires = query == null ? null : tokens.get(query);
            if (expires == null || expires < System.currentTimeMillis() / 1000) {
                return send(ex, 403, "token", "no valid token\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        String manifestPrefix = "manifest/" + Long.toUnsignedString(depot.manifest.getManifestGID()) + "/5/";
        if (rest.startsWith(manifestPrefix)) {
            long code;
            try {
                code = Long.parseUnsignedLong(rest.substring(manifestPrefix.length()));
            } catch (NumberFormatException e) {
                code = 0;
            }
            if (!codes.contains(code)) {
                return send(ex, 403, "request code", "bad manifest request code\n".getBytes(StandardCharsets.UTF_8));
            }
            return send(ex, 200, null, depot.manifestZip);
        }
        if (rest.startsWith("chunk/")) {
            String hex = rest.substring(6);
            byte[] body = depot.chunks.get(hex);
            if (body == null) return send(ex, 404, null, "no such chunk\n".getBytes(StandardCharsets.UTF_8));
            if (delayMs > 0) Thread.sleep(delayMs);
            String fault = takeFault(hex);
            if (fault == null) return send(ex, 200, null, body);
            switch (fault) {
                case "corrupt": {
                    // The last byte of the next-to-last cipher block: the padding no longer decrypts.
                    byte[] bad = body.clone();
                    bad[bad.length - 17] ^= 0x5a;
                    return send(ex, 200, null, bad);
                }
                case "short": {
                    byte[] half = java.util.Arrays.copyOf(body, body.length / 2);
                    return send(ex, 200, null, half);
                }
                case "oversize": {
                    byte[] longer = java.util.Arrays.copyOf(body, body.length + 16);
                    return send(ex, 200, null, longer);
                }
                default:
                    return send(ex, Integer.parseInt(fault), "stand-in fault", new byte[0]);
            }
        }
        return send(ex, 404, null, "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private String takeFault(String hex) {
        String mode = faults.get(hex);
        if (mode == null) return null;
        int left = faultsLeft.merge(hex, -1, Integer::sum);
        if (left <= 0) {
            faults.remove(hex);
            faultsLeft.remove(hex);
        }
        return mode;
    }

    private static int send(HttpExchange ex, int status, String blockReason, byte[] body) throws IOException {
        if (blockReason != null) ex.getResponseHeaders().set("X-block-reason", blockReason);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null) return out;
        for (String part : query.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static long num(Map<String, String> p, String key) {
        try {
            return Long.parseUnsignedLong(p.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
