/*
 * Runs one anonymous Steam session. logOn builds a fresh SteamClient and CallbackManager per
 * attempt, pumps callbacks on a daemon thread, and waits on logOnFuture, which the callback
 * adapters complete or fail. After a successful logon the same client serves fetchDepotKey and
 * fetchCdnAuthToken, so those must follow logOn. close disconnects and interrupts the callback
 * thread, and logOn calls it between failed attempts.
 */
package app.depot;

import okhttp3.OkHttpClient;

import in.galtano.javasteam.enums.EResult;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.task.ActionRunnable;
import callbacks.CallbackRouter;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.future.FutureKt;

/**
 * 持有 JavaSteam 会话：匿名登录、depot 解密密钥、CDN 授权 token。
 */
public final class SteamSession implements Closeable {

    /** 内置 CM 服务器列表。 */
    public static final String[] CM_SERVERS = {"cmp1-hkg1.steamserver.net:443", "cmp1-hkg1.steamserver.net:27023",
            "cmp1-hkg1.steamserver.net:27024", "cmp2-hkg1.steamserver.net:27020", "cmp3-hkg1.steamserver.net:27018",
            "cmp3-hkg1.steamserver.net:27025"};

    /**
     * May be null. When set, its target is cast to DepotDownloader, and that object's client
     * becomes the HTTP client for every attempt.
     */
    public final CallbackRouter router;
    public final ProgressListener listener;

    /**
     * Replaced on each logon attempt; the fetch methods use whichever instance the last attempt
     * left.
     */
    public SteamClient client;
    public CallbackManager callbacks;

    /**
     * Volatile because the callback thread completes it while logOn waits on the calling thread.
     */
    public volatile CompletableFuture<LoggedOnCallback> logOnFuture;
    public volatile boolean running;
    public volatile Thread callbackThread;

    public volatile int publicCellId;

    public SteamSession(CallbackRouter router, ProgressListener listener) {
        this.router = router;
        this.listener = listener;
    }

    /** 请求 CDN 授权 token（app 730 / depot 731）；失败返回 null。 */
    public CDNAuthToken fetchCdnAuthToken(String cdnHost) {
        try {
            // The library returns a Deferred, which is converted to a CompletableFuture so it can
            // be awaited with a 20 second limit.
            return FutureKt
                    .asCompletableFuture(client.getHandler(SteamContent.class).getCDNAuthToken(730, 731, cdnHost, GlobalScope.INSTANCE))
                    .get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Every failure, including a null client before logOn, is logged and reported as null,
            // so callers must check the result.
            listener.onMessage("GetCDNAuthToken(" + cdnHost + ") failed: " + e);
            return null;
        }
    }

    /** 断开连接并中断回调线程。 */
    @Override
    public void close() {
        running = false;
        try {
            if (client != null) client.disconnect();
        } catch (Throwable ignored) {
            // 关闭时断开连接失败无法补救，忽略
        }
        // Read once into a local because the field is volatile and logOn replaces it on each
        // attempt.
        Thread t = callbackThread;
        if (t != null) t.interrupt();
    }

    /** 连 CM → 匿名登录 → 最多尝试 4 次。 */
    public void logOn() throws DepotException, InterruptedException {
        DepotException lastError = null;
        for (int attempt = 0; attempt < 4; attempt++) {
            // 第 2 次尝试不用内置 CM 列表，其余都用；每次都新建 client。
            boolean useFixedServers = (attempt != 1);
            // router.target is cast to DepotDownloader. A null router means no injected
            // OkHttpClient.
            OkHttpClient http = router != null ? ((DepotDownloader) router.target).client : null;
            SteamConfiguration config = SteamConfiguration.create(new SteamConfigurator(http, useFixedServers));
            client = new SteamClient(config);
            callbacks = new CallbackManager(client);
            SteamUser steamUser = client.getHandler(SteamUser.class);

            logOnFuture = new CompletableFuture<>();
            // The disconnect adapter gets this attempt's own future, so a disconnect can only fail
            // the logon it belongs to.
            CompletableFuture<LoggedOnCallback> done = logOnFuture;

            // Subscriptions are made before the pump thread starts and before connect. That way
            // the ConnectedCallback that triggers logOnAnonymous already has a handler.
            callbacks.subscribe(ConnectedCallback.class, new CallbackAdapter(this, steamUser, 0));
            callbacks.subscribe(DisconnectedCallback.class, new CallbackAdapter(this, done, 1));
            callbacks.subscribe(LoggedOnCallback.class, done::complete);
            callbacks.subscribe(LicenseListCallback.class, new CallbackRouter(4, this));

            running = true;
            Thread t = new Thread(new ActionRunnable(this, 10, callbacks), "steam-callbacks");
            t.setDaemon(true);
            callbackThread = t;
            t.start();

            client.connect();
            try {
                // Completed by LoggedOnCallback, or failed by the disconnect adapter; a failure
                // arrives here as an ExecutionException.
                LoggedOnCallback response = logOnFuture.get(20000L, TimeUnit.MILLISECONDS);
                EResult result = response.getResult();
                if (result == EResult.OK) {
                    // On success the client stays connected for the key and token requests.
                    publicCellId = response.getCellID();
                    listener.onMessage("anonymous logon OK, steamid " + client.getSteamID()
                            + ", cell " + publicCellId + (useFixedServers ? " (built-in CM list)" : ""));
                    return;
                }
                // 瞬时性结果 → 可重试。
                if (result == EResult.TryAnotherCM
                        || result == EResult.ServiceUnavailable
                        || result == EResult.Busy) {
                    lastError = new DepotException(1, "logon: " + result);
                } else {
                    // Any other result is treated as final: the session is closed and no further
                    // attempt is made.
                    close();
                    throw new DepotException(2, "anonymous logon: " + result);
                }
            } catch (TimeoutException e) {
                lastError = new DepotException(1, "no CM answered in 20000 ms");
            } catch (ExecutionException e) {
                lastError = new DepotException(1, String.valueOf(e.getCause()), e.getCause());
            }

            // Reached only after one of the branches above set lastError, so it is never null
            // here.
            listener.onMessage("connect attempt " + (attempt + 1) + " failed: " + lastError.getMessage());
            close();
        }
        // After four failures the caller gets the last attempt's error, which is always code 1.
        throw lastError;
    }

    /** 请求 depot 731 的解密密钥；失败抛 DepotException。 */
    public byte[] fetchDepotKey() throws DepotException {
        try {
            SteamApps apps = client.getHandler(SteamApps.class);
            DepotKeyCallback keyCallback = apps
                    .getDepotDecryptionKey(731, 730)
                    .toFuture()
                    .get(30, TimeUnit.SECONDS);
            if (keyCallback.getResult() != EResult.OK) {
                throw new DepotException(3, "depot key 731: " + keyCallback.getResult());
            }
            return keyCallback.getDepotKey();
        } catch (DepotException e) {
            // Rethrown as is, so the code 3 rejection is not rewrapped below as a code 1 request
            // failure.
            throw e;
        } catch (Exception e) {
            throw new DepotException(1, "depot key request: " + e, e);
        }
    }

}
