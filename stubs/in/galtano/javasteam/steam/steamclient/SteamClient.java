// Stand-in for JavaSteam's SteamClient (the app's JavaSteam version is not served): holds the handlers
// (SteamUser, SteamApps, SteamContent), the connection and the queue of callbacks. It speaks no CM
// protocol: connect() asks the configuration's IConnectionFactory for a Connection and runs every
// request through it on one daemon request thread. Without a factory, or when no server answers,
// connect() posts DisconnectedCallback(false). No network is touched by this class itself.
package in.galtano.javasteam.steam.steamclient;

import in.galtano.javasteam.enums.EResult;
import in.galtano.javasteam.networking.steam3.Connection;
import in.galtano.javasteam.networking.steam3.IConnectionFactory;
import in.galtano.javasteam.networking.steam3.ProtocolTypes;
import in.galtano.javasteam.steam.discovery.IServerListProvider;
import in.galtano.javasteam.steam.discovery.ServerRecord;
import in.galtano.javasteam.steam.handlers.ClientMsgHandler;
import in.galtano.javasteam.steam.handlers.steamapps.SteamApps;
import in.galtano.javasteam.steam.handlers.steamcontent.SteamContent;
import in.galtano.javasteam.steam.handlers.steamuser.SteamUser;
import in.galtano.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.galtano.javasteam.steam.steamclient.callbackmgr.CallbackMsg;
import in.galtano.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.galtano.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.galtano.javasteam.steam.steamclient.configuration.SteamConfiguration;
import in.galtano.javasteam.types.SteamID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SteamClient {

    /** One request to the connection, run on the client's request thread. */
    @FunctionalInterface
    public interface Request<T> {
        T run(Connection connection) throws Exception;
    }

    private enum State { DISCONNECTED, CONNECTING, CONNECTED }

    private static final AtomicInteger THREAD_IDS = new AtomicInteger();

    private final SteamConfiguration configuration;
    private final Map<Class<?>, ClientMsgHandler> handlers = new LinkedHashMap<>();
    private final LinkedBlockingQueue<CallbackMsg> callbacks = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor requests;

    private final Object lock = new Object();
    private State state = State.DISCONNECTED;   // guarded by lock
    private Connection connection;              // guarded by lock
    private int generation;                     // guarded by lock

    private volatile SteamID steamID;
    private volatile Integer cellID;

    public SteamClient() {
        this(SteamConfiguration.createDefault());
    }

    public SteamClient(SteamConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration is null");
        }
        this.configuration = configuration;
        // One thread that ends when idle for 5 s, so abandoned clients leave no thread behind.
        this.requests = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "steam-client-" + THREAD_IDS.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.requests.allowCoreThreadTimeOut(true);
        addHandler(new SteamUser());
        addHandler(new SteamApps());
        addHandler(new SteamContent());
    }

    public SteamConfiguration getConfiguration() {
        return configuration;
    }

    // ---------------------------------------------------------------- handlers

    /** Registers {@code handler} under its class, replacing one of the same class. */
    public void addHandler(ClientMsgHandler handler) {
        handler.setup(this);
        synchronized (handlers) {
            handlers.put(handler.getClass(), handler);
        }
    }

    /** @return the handler registered under {@code type}, or null. */
    public <T extends ClientMsgHandler> T getHandler(Class<T> type) {
        synchronized (handlers) {
            return type.cast(handlers.get(type));
        }
    }

    // ---------------------------------------------------------------- connection

    /**
     * Starts connecting in the background. Posts ConnectedCallback once a server answered, else
     * DisconnectedCallback(false). Does nothing while already connecting or connected.
     */
    public void connect() {
        final int gen;
        synchronized (lock) {
            if (state != State.DISCONNECTED) {
                return;
            }
            state = State.CONNECTING;
            gen = ++generation;
        }
        requests.execute(() -> runConnect(gen));
    }

    private void runConnect(int gen) {
        ProtocolTypes protocol = pickProtocol(configuration.getProtocolTypes());
        IConnectionFactory factory = configuration.getConnectionFactory();
        Connection c = null;
        try {
            c = factory == null ? null : factory.createConnection(configuration, protocol);
        } catch (RuntimeException ignored) {
            // treated as no connection
        }
        boolean ok = false;
        if (c != null) {
            synchronized (lock) {
                if (gen != generation) {
                    return;
                }
                connection = c;
            }
            List<ServerRecord> servers = serverCandidates(protocol);
            if (servers.isEmpty()) {
                servers = Collections.singletonList(null);
            }
            for (ServerRecord server : servers) {
                synchronized (lock) {
                    if (gen != generation) {
                        break;
                    }
                }
                try {
                    c.connect(server, configuration.getConnectionTimeout());
                    ok = true;
                    break;
                } catch (Exception e) {
                    // try the next server
                }
            }
        }
        synchronized (lock) {
            if (gen != generation) {
                // disconnect() ran meanwhile and already reported it
                if (ok) {
                    closeQuietly(c);
                }
                return;
            }
            if (ok) {
                state = State.CONNECTED;
            } else {
                state = State.DISCONNECTED;
                connection = null;
            }
        }
        if (!ok && c != null) {
            closeQuietly(c);
        }
        postCallback(ok ? new ConnectedCallback() : new DisconnectedCallback(false));
    }

    private static ProtocolTypes pickProtocol(EnumSet<ProtocolTypes> types) {
        if (types.contains(ProtocolTypes.WEB_SOCKET)) {
            return ProtocolTypes.WEB_SOCKET;
        }
        return types.isEmpty() ? ProtocolTypes.WEB_SOCKET : types.iterator().next();
    }

    /** Records of the configured server list that support {@code protocol}; no directory is fetched. */
    private List<ServerRecord> serverCandidates(ProtocolTypes protocol) {
        List<ServerRecord> out = new ArrayList<>();
        IServerListProvider provider = configuration.getServerListProvider();
        List<ServerRecord> list = null;
        try {
            list = provider == null ? null : provider.fetchServerList();
        } catch (RuntimeException ignored) {
            // an unreadable list counts as empty
        }
        if (list != null) {
            for (ServerRecord r : list) {
                if (r != null && r.getProtocolTypes().contains(protocol)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /**
     * Closes the connection. Posts DisconnectedCallback(true) when the client was connected or
     * connecting. Requests still queued then fail with AsyncJobFailedException.
     */
    public void disconnect() {
        Connection c;
        boolean active;
        synchronized (lock) {
            active = state != State.DISCONNECTED;
            c = connection;
            connection = null;
            state = State.DISCONNECTED;
            generation++;
        }
        steamID = null;
        if (c != null) {
            closeQuietly(c);
        }
        if (active) {
            postCallback(new DisconnectedCallback(true));
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.disconnect();
        } catch (RuntimeException ignored) {
            // nothing to do
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            return state == State.CONNECTED;
        }
    }

    /** @return the Steam id of the logged-on session, or null when not logged on. */
    public SteamID getSteamID() {
        return steamID;
    }

    /** @return the cell id from the last successful logon, or null. */
    public Integer getCellID() {
        return cellID;
    }

    /**
     * Runs {@code request} on the request thread. The future fails with AsyncJobFailedException when
     * the client is not connected then or the request returns null, else with what the request threw.
     */
    public <T> CompletableFuture<T> sendRequest(Request<T> request) {
        CompletableFuture<T> future = new CompletableFuture<>();
        requests.execute(() -> {
            Connection c;
            synchronized (lock) {
                c = state == State.CONNECTED ? connection : null;
            }
            if (c == null) {
                future.completeExceptionally(new AsyncJobFailedException("not connected"));
                return;
            }
            try {
                T result = request.run(c);
                if (result == null) {
                    future.completeExceptionally(new AsyncJobFailedException("no answer"));
                } else {
                    future.complete(result);
                }
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    // ---------------------------------------------------------------- callbacks

    /** Queues {@code msg} for the CallbackManager; a successful LoggedOnCallback also sets the Steam id and cell. */
    public void postCallback(CallbackMsg msg) {
        if (msg instanceof LoggedOnCallback) {
            LoggedOnCallback logon = (LoggedOnCallback) msg;
            if (logon.getResult() == EResult.OK) {
                steamID = logon.getClientSteamID();
                cellID = logon.getCellID();
            }
        }
        callbacks.add(msg);
    }

    /** @return the next pending callback, or null. */
    public CallbackMsg getCallback() {
        return callbacks.poll();
    }

    /**
     * @return the next callback, waiting up to {@code timeoutMs}; null on timeout or interrupt (the
     *         interrupt flag stays set)
     */
    public CallbackMsg waitForCallback(long timeoutMs) {
        try {
            return callbacks.poll(Math.max(0L, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
