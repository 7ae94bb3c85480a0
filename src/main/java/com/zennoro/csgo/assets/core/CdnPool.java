/*
 * Builds and runs the pool of content servers used to download depot 731 chunks. collect gathers
 * candidate hosts from several cells and attaches auth tokens to CDN hosts. qualify probes those
 * hosts in parallel with one known chunk and keeps up to eight that return the right length,
 * ordered by latency. Download code then calls pick to choose a host, fetch to get a chunk, and
 * success or failure to report back. That feedback updates throughput and cool-down times, which
 * shape later picks. The host list and every Host's counters are shared across threads and guarded
 * by the lock on hosts.
 */
package com.zennoro.csgo.assets.core;

import in.galtano.javasteam.enums.EResult;
import in.galtano.javasteam.steam.cdn.Server;
import in.galtano.javasteam.steam.handlers.steamcontent.CDNAuthToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The set of usable content servers, weighted by effective speed.
 *
 * <p>The CDN auth token and the user-agent are attached to every request the pool
 * makes.
 */
public final class CdnPool {

    /** User agent sent with every content request. */
    public static final String USER_AGENT = "Valve/Steam HTTP Client 1.0";

    /**
     * Base client; fetch derives a per-call client from it whenever a positive timeout is given.
     */
    private final OkHttpClient http;
    private final Progress log;
    /**
     * Qualified hosts, replaced as a whole by qualify and read by pick; this list is also the lock
     * for all Host counter updates.
     */
    private final List<Host> hosts = new ArrayList<>();
    private final Random rnd = new Random();
    private int roundRobin;

    /** Cells scanned for servers after the local one. */
    static final int[] EXTRA_CELLS = {32, 64};

    public CdnPool(OkHttpClient http, Progress log) {
        this.http = http;
        this.log = log;
    }

    /** Servers that look able to serve this app: SteamCache and CDN types that are
     *  not proxy-only. Gathered across the local cell and the extra cells. */
    public List<Host> collect(SteamSession session) {
        // Keyed by vhost, else host name, so a server seen in several cells is kept once;
        // insertion order keeps the local cell's servers ahead of later cells.
        Map<String, Server> seen = new LinkedHashMap<>();
        // The local cell comes first and an extra cell is added only if it differs, so a session
        // already in cell 32 scans 32 and 64, not 32 twice.
        List<Integer> cells = new ArrayList<>();
        cells.add(session.cellId());
        for (int c : EXTRA_CELLS) {
            if (!cells.contains(c)) {
                cells.add(c);
            }
        }
        for (int cell : cells) {
            List<Server> servers = session.servers(cell, 20);
            StringBuilder summary = new StringBuilder();
            for (Server s : servers) {
                String type = s.getType();
                boolean typeOk = "SteamCache".equals(type) || "CDN".equals(type);
                // An absent or empty allowed-app list means the server accepts any app.
                boolean appOk = s.getAllowedAppIds() == null || s.getAllowedAppIds().length == 0
                        || contains(s.getAllowedAppIds(), 730);
                if (typeOk && appOk && !s.getUseAsProxy()) {
                    String key = s.getVHost() != null && !s.getVHost().isEmpty()
                            ? s.getVHost() : s.getHost();
                    seen.putIfAbsent(key, s);
                    summary.append(' ').append(key).append('(').append(type).append(')');
                }
            }
            log.log("cell " + cell + ":" + summary);
        }
        List<Host> out = new ArrayList<>();
        for (Server s : seen.values()) {
            // At most 24 candidates.
            if (out.size() >= 24) {
                break;
            }
            Host h = new Host(s);
            if ("CDN".equals(h.type)) {
                // Only CDN-type hosts ask for a token; SteamCache hosts keep an empty tokenQuery
                // and are requested without one.
                CDNAuthToken tok = session.cdnAuthToken(730, 731, h.name);
                if (tok != null && tok.getResult() == EResult.OK
                        && tok.getToken() != null && !tok.getToken().isEmpty()) {
                    String t = tok.getToken();
                    // The token is stored ready to append to a URL, with a leading question mark
                    // added only when it is missing.
                    h.tokenQuery = t.startsWith("?") ? t : "?" + t;
                    // Zero marks an unknown expiry.
                    h.tokenExpiresMs = tok.getExpiration() != null ? tok.getExpiration().getTime() : 0;
                    log.log("CDN auth token for " + h.name + ": OK (" + t.length() + " chars, expires "
                            + tok.getExpiration() + ")");
                } else {
                    log.log("CDN auth token for " + h.name + ": "
                            + (tok == null ? "no answer" : tok.getResult()));
                }
            }
            out.add(h);
        }
        // SteamCache hosts first.
        out.sort((a, b) -> Boolean.compare(!"SteamCache".equals(a.type), !"SteamCache".equals(b.type)));
        return out;
    }

    /** Fetches one chunk from every candidate in parallel and keeps the servers that
     *  return it with the expected length, fastest first.
     *
     *  @param probeId a chunk id the depot contains */
    public void qualify(List<Host> candidates, String probeId, int expectedLen)
            throws DownloadException, InterruptedException {
        List<Host> good = new ArrayList<>();
        // Eight worker threads bound how many probes run at once, and each probe gets an 8-second
        // whole-call timeout.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<?>> jobs = new ArrayList<>();
            for (Host h : candidates) {
                jobs.add(pool.submit(() -> {
                    long start = System.nanoTime();
                    try {
                        byte[] data = fetch(h, "/depot/731/chunk/" + probeId, 8000);
                        // Latency is recorded only for hosts that answered; hosts that threw keep
                        // the default 9999.
                        h.latencyMs = (System.nanoTime() - start) / 1e6;
                        if (data.length == expectedLen) {
                            // Workers add concurrently, so the shared result list is locked.
                            synchronized (good) {
                                good.add(h);
                            }
                            log.log("usable: " + h);
                        } else {
                            log.log("rejected " + h.name + ": probe chunk " + data.length
                                    + " B, expected " + expectedLen);
                        }
                    } catch (IOException e) {
                        log.log("rejected " + h.name + ": " + e.getMessage());
                    }
                }));
            }
            for (Future<?> f : jobs) {
                try {
                    // Waiting on every job means all probes finish before ranking; an interrupt
                    // here propagates as InterruptedException, and the finally block stops the
                    // remaining probes.
                    f.get();
                } catch (ExecutionException ignored) {
                    // per-host errors are already recorded above
                }
            }
        } finally {
            pool.shutdownNow();
        }
        if (good.isEmpty()) {
            throw new DownloadException(DownloadException.Kind.NO_CONTENT_SERVER,
                    "no content server serves depot 731 to this network");
        }
        // Fastest probe first, then at most eight hosts replace the previous pool: with 11 usable
        // hosts, only the 8 quickest are kept.
        good.sort((a, b) -> Double.compare(a.latencyMs, b.latencyMs));
        synchronized (hosts) {
            hosts.clear();
            hosts.addAll(good.subList(0, Math.min(8, good.size())));
        }
    }

    public List<Host> hosts() {
        synchronized (hosts) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList<>(hosts);
        }
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /** Picks the next host at random, weighted by the square of its measured or
     *  assumed throughput, skipping the excluded host and hosts that are cooling down. */
    public Host pick(Host exclude) {
        long now = System.currentTimeMillis();
        synchronized (hosts) {
            // The best measured throughput becomes the assumed speed of hosts with no timings yet,
            // so untested hosts compete equally with the fastest; with no timings at all, every
            // host gets 1.0.
            double bestTp = 0;
            for (Host h : hosts) {
                if (h.millis > 0) {
                    bestTp = Math.max(bestTp, h.throughput());
                }
            }
            int n = hosts.size();
            double[] w = new double[n];
            double total = 0;
            for (int i = 0; i < hosts.size(); i++) {
                Host h = hosts.get(i);
                if (h == exclude || h.coolUntilMs > now) {
                    continue;
                }
                // Weight is throughput squared, which favours fast hosts more than linear
                // weighting: hosts at 2 MB/s and 1 MB/s get weights 4:1, about 80% and 20% of
                // picks. The tiny constant keeps a zero-throughput host eligible, while skipped
                // hosts stay at weight 0.
                double tp = h.millis > 0 ? h.throughput() : (bestTp > 0 ? bestTp : 1.0);
                w[i] = tp * tp + 1e-9;
                total += w[i];
            }
            if (total > 0) {
                // Roulette selection: a random point in [0, total) is walked down the weights
                // until it falls inside one of them.
                double r = rnd.nextDouble() * total;
                for (int i = 0; i < n; i++) {
                    if (w[i] <= 0) {
                        continue;
                    }
                    r -= w[i];
                    if (r <= 0) {
                        return hosts.get(i);
                    }
                }
                // Fallback for when floating-point rounding leaves r just above zero after the
                // last weight: the last eligible host is returned.
                for (int i = n - 1; i >= 0; i--) {
                    if (w[i] > 0) {
                        return hosts.get(i);
                    }
                }
            }
            // Nothing eligible: take the one that cools soonest.
            Host soonest = null;
            // The excluded host is not skipped here, and an empty pool returns null.
            for (Host h : hosts) {
                if (soonest == null || h.coolUntilMs < soonest.coolUntilMs) {
                    soonest = h;
                }
            }
            return soonest;
        }
    }

    public void success(Host h, long bytes, long millis) {
        synchronized (hosts) {
            // A success clears the failure streak, so the next failure starts again at the
            // shortest cool-down.
            h.failures = 0;
            h.bytes += bytes;
            h.millis += millis;
        }
    }

    public void failure(Host h) {
        synchronized (hosts) {
            h.failures++;
            // Cool-down doubles with each consecutive failure: 1 failure gives 2 s, 5 give 32 s,
            // and from 6 on the 64 s is capped at 60 s.
            h.coolUntilMs = System.currentTimeMillis() + Math.min(60_000, 1000L << Math.min(6, h.failures));
        }
    }

    public boolean allCooling() {
        long now = System.currentTimeMillis();
        synchronized (hosts) {
            for (Host h : hosts) {
                // One host past its cool-down is enough to return false; an empty pool returns
                // true.
                if (h.coolUntilMs <= now) {
                    return false;
                }
            }
            return true;
        }
    }

    /** One chunk request. HTTP 200 with a wrong-sized body is the caller's problem to
     *  detect — the status code alone cannot tell. */
    public byte[] fetch(Host h, String path, int connectTimeoutMs) throws IOException {
        Request req = new Request.Builder()
                .url(h.base + path + h.tokenQuery)
                .header("User-Agent", USER_AGENT)
                .build();
        // A positive value builds a derived client whose callTimeout limits the whole request,
        // body read included; zero or less uses the shared client unchanged.
        OkHttpClient client = connectTimeoutMs > 0
                ? http.newBuilder().callTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS).build()
                : http;
        try (Response resp = client.newCall(req).execute()) {
            if (resp.code() != 200) {
                // A non-200 status becomes an IOException that includes the server's block-reason
                // header when one is present, so the log shows why a host refused.
                String reason = resp.header("X-block-reason");
                throw new IOException("HTTP " + resp.code()
                        + (reason != null ? " (" + reason + ")" : "")
                        + " from " + h.name);
            }
            ResponseBody body = resp.body();
            if (body == null) {
                throw new IOException("empty body from " + h.name);
            }
            long declared = body.contentLength();
            // The declared length only sizes the first buffer: an unknown length (-1) becomes 0,
            // which readAll turns into 64 KiB, and anything above 64 MiB is capped at 64 MiB.
            return readAll(body.byteStream(), (int) Math.max(0, Math.min(declared, 64L << 20)));
        }
    }

    /**
     * Reads to end of stream, doubling the buffer whenever it fills. When the buffer is exactly
     * full, it reads one byte to tell end of stream from more data, so a body that exactly matches
     * the hint is returned without a copy.
     */
    static byte[] readAll(InputStream in, int hint) throws IOException {
        byte[] buf = new byte[hint > 0 ? hint : 65536];
        int n = 0;
        while (true) {
            if (n == buf.length) {
                int next = in.read();
                if (next < 0) {
                    break;
                }
                buf = Arrays.copyOf(buf, buf.length * 2);
                buf[n++] = (byte) next;
                continue;
            }
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return n == buf.length ? buf : Arrays.copyOf(buf, n);
    }

    /**
     * Per-server state: a fixed address and token, plus counters that pick and the feedback
     * methods update under the pool's lock.
     */
    public static final class Host {
        final Server server;
        public final String name;
        final String base;
        final String type;
        volatile String tokenQuery; // "" or "?token"
        volatile long tokenExpiresMs;
        double latencyMs = 9999;
        long bytes;
        long millis;
        int failures;
        long coolUntilMs;

        Host(Server server) {
            this.server = server;
            // The name is the vhost when set, else the host, which matches the key collect uses.
            this.name = server.getVHost() != null && !server.getVHost().isEmpty()
                    ? server.getVHost() : server.getHost();
            String scheme = server.getProtocol() == Server.ConnectionProtocol.HTTPS ? "https" : "http";
            int port = server.getPort() > 0 ? server.getPort() : "https".equals(scheme) ? 443 : 80;
            this.base = scheme + "://" + name + ":" + port;
            this.type = server.getType();
            this.tokenQuery = "";
        }

        double throughput() {
            // Bytes per second over all recorded successes; 0 while nothing has been timed.
            return millis <= 0 ? 0 : bytes * 1000.0 / millis;
        }

        @Override
        public String toString() {
            return name + " [" + type + (tokenQuery.isEmpty() ? "" : "+token")
                    + String.format(Locale.ROOT, ", %.0f ms]", latencyMs);
        }
    }
}
