/*
 * Manages one Steam connection. connectAnonymous calls open once per attempt, and each call builds
 * a fresh SteamClient, CallbackManager and callback pump thread; it then blocks on a per-attempt
 * future that the pump completes, for up to four attempts. Once logged on, depotKey,
 * manifestRequestCode, servers and cdnAuthToken use handlers of the current client and block with
 * fixed timeouts. The first two turn failures into DownloadException kinds, while the last two
 * return an empty list or null instead. Fields the pump thread touches are volatile, and close
 * stops the pump and disconnects the client.
 */
package com.zennoro.csgo.assets.core;

import in.galtano.javasteam.enums.EResult;
import in.galtano.javasteam.networking.steam3.ProtocolTypes;
import in.galtano.javasteam.steam.cdn.Server;
import in.galtano.javasteam.steam.discovery.IServerListProvider;
import in.galtano.javasteam.steam.discovery.ServerRecord;
import in.galtano.javasteam.steam.handlers.steamapps.License;
import in.galtano.javasteam.steam.handlers.steamapps.SteamApps;
import in.galtano.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.galtano.javasteam.steam.handlers.steamapps.callback.LicenseListCallback;
import in.galtano.javasteam.steam.handlers.steamcontent.CDNAuthToken;
import in.galtano.javasteam.steam.handlers.steamcontent.SteamContent;
import in.galtano.javasteam.steam.handlers.steamuser.SteamUser;
import in.galtano.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.galtano.javasteam.steam.steamclient.SteamClient;
import in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.galtano.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.galtano.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.galtano.javasteam.steam.steamclient.configuration.SteamConfiguration;

import java.io.Closeable;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.future.FutureKt;

import okhttp3.OkHttpClient;

/**
 * Owns one Steam session: connects over WebSocket, pumps callbacks, logs on anonymously, and
 * requests licenses, depot keys, manifest request codes, CDN server lists and CDN auth tokens.
 */
public final class SteamSession implements Closeable {

    /**
     * Built-in CM list, used when directory fetch is disabled.
     */
    static final String[] SEED_CMS = {
            "cmp1-hkg1.steamserver.net:443",
            "cmp1-hkg1.steamserver.net:27023",
            "cmp1-hkg1.steamserver.net:27024",
            "cmp2-hkg1.steamserver.net:27020",
            "cmp3-hkg1.steamserver.net:27018",
            "cmp3-hkg1.steamserver.net:27025",
    };

    /**
     * Only its log method is used here; the onProgress channel is never called from this class.
     */
    private final Progress log;
    private final ConfigHook hook;
    /**
     * Replaced as a whole by the pump thread each time a license list arrives; it stays empty
     * until then.
     */
    private volatile List<License> licenses = Collections.emptyList();

    /** Supplies an optional HttpClient for the Steam connection. */
    public interface ConfigHook {
        /**
         * A null return leaves the configuration's HTTP client unset.
         */
        OkHttpClient http();
    }

    private SteamClient client;
    private CallbackManager manager;
    private volatile Thread pump;
    private volatile boolean running;
    /**
     * open replaces it on every attempt; the pump completes it with the logon result or fails it
     * on an early disconnect.
     */
    private volatile CompletableFuture<LoggedOnCallback> loggedOn;
    /**
     * Stays 0 until a logon succeeds.
     */
    private volatile int cellId;

    public SteamSession(ConfigHook hook, Progress log) {
        this.hook = hook;
        this.log = log;
    }

    public SteamClient client() {
        return client;
    }

    public int cellId() {
        return cellId;
    }

    public List<License> licenses() {
        return licenses;
    }

    /**
     * Connect and log on anonymously, in up to four attempts; every attempt except the second uses
     * the built-in CM list, the second uses directory discovery.
     *
     * @throws DownloadException ANON_LOGON_DENIED when the logon is refused, otherwise
     *                           CM_UNREACHABLE once all attempts are exhausted.
     */
    public void connectAnonymous(long perAttemptTimeoutMs) throws DownloadException, InterruptedException {
        DownloadException last = null;
        // Attempts 0, 2 and 3 use the seed list, and attempt 1 (the second) uses directory
        // discovery, so the built-in list is tried first and last.
        for (int attempt = 0; attempt < 4; attempt++) {
            boolean builtIn = attempt != 1;
            open(builtIn);
            try {
                LoggedOnCallback result = loggedOn.get(perAttemptTimeoutMs, TimeUnit.MILLISECONDS);
                EResult r = result.getResult();
                if (r == EResult.OK) {
                    cellId = result.getCellID();
                    log.log("anonymous logon OK, steamid " + client.getSteamID() + ", cell " + cellId
                            + (builtIn ? " (built-in CM list)" : ""));
                    return;
                }
                // These results are treated as retryable and only recorded; any other non-OK
                // result closes the session and throws at once, with no further attempts.
                if (r == EResult.TryAnotherCM || r == EResult.ServiceUnavailable || r == EResult.Busy) {
                    last = new DownloadException(DownloadException.Kind.CM_UNREACHABLE, "logon: " + r);
                } else {
                    close();
                    throw new DownloadException(DownloadException.Kind.ANON_LOGON_DENIED, "anonymous logon: " + r);
                }
            } catch (TimeoutException e) {
                // No LoggedOnCallback arrived within the window, for example when the CM never
                // connected.
                last = new DownloadException(DownloadException.Kind.CM_UNREACHABLE,
                        "no CM answered in " + perAttemptTimeoutMs + " ms");
            } catch (ExecutionException e) {
                // This happens when the disconnect handler failed the future before logon; its
                // cause is that IOException.
                last = new DownloadException(DownloadException.Kind.CM_UNREACHABLE,
                        String.valueOf(e.getCause()), e.getCause());
            }
            log.log("connect attempt " + (attempt + 1) + " failed: " + last.getMessage());
            // Closing stops this attempt's pump and disconnects its client before the next open
            // replaces client and manager.
            close();
        }
        // last is non-null here because every pass through the loop that neither returns nor
        // throws has set it.
        throw last;
    }

    private void open(boolean seedList) {
        OkHttpClient httpClient = hook != null ? hook.http() : null;
        // Only WebSocket is enabled; with seedList, directory fetch is switched off so the
        // SeedList provider is the only source of CMs.
        SteamConfiguration config = SteamConfiguration.create(b -> {
            b.withProtocolTypes(EnumSet.of(ProtocolTypes.WEB_SOCKET));
            b.withConnectionTimeout(15_000L);
            if (httpClient != null) b.withHttpClient(httpClient);
            if (seedList) {
                b.withDirectoryFetch(false);
                b.withServerListProvider(new SeedList());
            }
        });
        client = new SteamClient(config);
        manager = new CallbackManager(client);
        SteamUser user = client.getHandler(SteamUser.class);

        // Fresh future per attempt - a stale one from the bad first CM must not resolve the retry.
        loggedOn = new CompletableFuture<>();
        // The handlers capture this local rather than the field, so a late callback from an old
        // client can only complete its own future.
        final CompletableFuture<LoggedOnCallback> logonFuture = loggedOn;

        // Logon is sent only once the connection is up.
        manager.subscribe(ConnectedCallback.class, cb -> {
            log.log("connected to CM, logging on anonymously");
            user.logOnAnonymous();
        });
        // Failing the future here lets connectAnonymous retry at once instead of waiting for the
        // timeout; a disconnect after logon, including the one close triggers, is only logged.
        manager.subscribe(DisconnectedCallback.class, cb -> {
            if (!logonFuture.isDone()) {
                logonFuture.completeExceptionally(new IOException("disconnected before logon"));
            } else {
                log.log("CM disconnected" + (cb.isUserInitiated() ? " (by us)" : ""));
            }
        });
        manager.subscribe(LoggedOnCallback.class, logonFuture::complete);
        manager.subscribe(LicenseListCallback.class,
                cb -> licenses = new ArrayList<>(cb.getLicenseList()));

        // This must be set before the thread starts, or the loop condition would end it
        // immediately.
        running = true;
        // The thread keeps its own manager, so it keeps pumping the right client even after open
        // replaces the manager field.
        final CallbackManager pumpManager = manager;
        pump = new Thread(() -> {
            // A later attempt's open() starts its own pump, and this one ends.
            while (running && pump == Thread.currentThread()) {
                try {
                    // Each call waits at most 500 ms, so running and the pump field are rechecked
                    // at least that often; any throwable is logged and the loop continues.
                    pumpManager.runWaitCallbacks(500L);
                } catch (Throwable t) {
                    log.log("callback pump: " + t);
                }
            }
        }, "steam-callbacks");
        // As a daemon thread, the pump does not keep the JVM alive.
        pump.setDaemon(true);
        pump.start();

        // Connecting comes last, so all subscriptions exist before any callback can fire.
        client.connect();
    }

    public boolean isConnected() {
        // A non-null SteamID is the sign that logon finished, not just the socket.
        return client != null && client.isConnected() && client.getSteamID() != null;
    }

    public byte[] depotKey(int appId, int depotId) throws DownloadException {
        try {
            SteamApps apps = client.getHandler(SteamApps.class);
            // Blocks for up to 30 seconds; a timeout falls to the generic catch below.
            DepotKeyCallback cb = apps.getDepotDecryptionKey(appId, depotId).toFuture().get(30, TimeUnit.SECONDS);
            if (cb.getResult() != EResult.OK) {
                throw new DownloadException(DownloadException.Kind.DEPOT_ACCESS_DENIED,
                        "depot key " + appId + ": " + cb.getResult());
            }
            return cb.getDepotKey();
        } catch (DownloadException e) {
            throw e;
        } catch (Exception e) {
            // Timeouts, interruption and failed futures are all reported as CM_UNREACHABLE.
            throw new DownloadException(DownloadException.Kind.CM_UNREACHABLE, "depot key request: " + e, e);
        }
    }

    public long manifestRequestCode(int appId, int depotId, long manifestId, String branch)
            throws DownloadException {
        try {
            SteamContent content = client.getHandler(SteamContent.class);
            Long code = FutureKt.asCompletableFuture(
                    content.getManifestRequestCode(appId, depotId, manifestId, branch, null,
                            GlobalScope.INSTANCE)).get(30, TimeUnit.SECONDS);
            // Both a missing code and a zero code are treated as a refusal.
            if (code == null || code == 0L) {
                throw new DownloadException(DownloadException.Kind.MANIFEST_CODE_DENIED,
                        "manifest request code = 0");
            }
            return code;
        } catch (DownloadException e) {
            throw e;
        } catch (Exception e) {
            throw new DownloadException(DownloadException.Kind.CM_UNREACHABLE, "manifest request code: " + e, e);
        }
    }

    /** CDN server list for the given cell; empty on failure. */
    public List<Server> servers(Integer cellId, int maxServers) {
        // cellId is boxed and passed through as given, including null; any failure or timeout only
        // logs and returns an empty list.
        try {
            SteamContent content = client.getHandler(SteamContent.class);
            return FutureKt.asCompletableFuture(
                    content.getServersForSteamPipe(cellId, maxServers, GlobalScope.INSTANCE))
                    .get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.log("GetServersForSteamPipe(cell " + cellId + ") failed: " + e);
            return Collections.emptyList();
        }
    }

    /** Returns null when the request fails. */
    public CDNAuthToken cdnAuthToken(int appId, int depotId, String host) {
        // Waits up to 20 seconds, and any failure is logged and turned into null, so callers must
        // check for it.
        try {
            SteamContent content = client.getHandler(SteamContent.class);
            return FutureKt.asCompletableFuture(
                    content.getCDNAuthToken(appId, depotId, host, GlobalScope.INSTANCE))
                    .get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.log("GetCDNAuthToken(" + host + ") failed: " + e);
            return null;
        }
    }

    @Override
    public void close() {
        // Clearing running first makes the pump loop exit at its next check; the interrupt below
        // wakes it sooner.
        running = false;
        try {
            // Errors from disconnect are swallowed, so close always goes on to stop the pump.
            if (client != null) client.disconnect();
        } catch (Throwable ignored) {
        }
        if (pump != null) pump.interrupt();
    }

    /**
     * Supplies the fixed SEED_CMS entries as WebSocket records whenever the client asks for a
     * server list.
     */
    private static final class SeedList implements IServerListProvider {
        @Override
        public Instant getLastServerListRefresh() {
            // Reports the current time on every call.
            return Instant.now();
        }

        @Override
        public List<ServerRecord> fetchServerList() {
            List<ServerRecord> list = new ArrayList<>();
            for (String seed : SEED_CMS) {
                list.add(ServerRecord.createWebSocketServer(seed));
            }
            // The list is shuffled on every fetch, so successive attempts do not always start with
            // the same CM.
            Collections.shuffle(list);
            return list;
        }

        @Override
        public void updateServerList(List<ServerRecord> list) {
            // The seed list is fixed; updates are ignored.
        }
    }
}
