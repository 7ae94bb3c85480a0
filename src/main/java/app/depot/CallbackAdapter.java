/*
 * Bridges Steam connection callbacks into the logon flow. On connect it starts an anonymous logon
 * on the SteamUser in target. On disconnect it fails the pending logon future in target, or only
 * logs if logon has already finished.
 */
package app.depot;

import in.galtano.javasteam.steam.handlers.steamuser.SteamUser;
import in.galtano.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.galtano.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.galtano.javasteam.util.compat.Consumer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * ConnectedCallback / DisconnectedCallback 的订阅回调。
 */
public final class CallbackAdapter implements Consumer {
    /**
     * Chooses the branch in accept, and so the type target must have: a SteamUser for 0, a
     * CompletableFuture for any other value.
     */
    public final int kind; // 0=Connected, 1=Disconnected
    public final SteamSession owner;
    public final Object target;

    public CallbackAdapter(SteamSession owner, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void accept(Object o) {
        if (kind == 0) {
            ConnectedCallback ignored = (ConnectedCallback) o;
            owner.listener.onMessage("connected to CM, logging on anonymously");
            ((SteamUser) target).logOnAnonymous();
        } else {
            DisconnectedCallback cb = (DisconnectedCallback) o;
            CompletableFuture<?> future = (CompletableFuture<?>) target;
            // A failed future surfaces in logOn as an ExecutionException, which logOn counts as a
            // retryable attempt.
            if (!future.isDone()) {
                // 登录完成前断开：让等待中的登录失败
                future.completeExceptionally(new IOException("disconnected before logon"));
            } else {
                owner.listener.onMessage("CM disconnected" + (cb.isUserInitiated() ? " (by us)" : ""));
            }
        }
    }
}
