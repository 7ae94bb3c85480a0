// Stand-in for JavaSteam's CallbackManager (the app's JavaSteam version is not served): takes the
// callbacks a SteamClient posted and hands each to the consumers subscribed to its class (or a
// superclass of it). Subscriptions are CallbackBase objects (CallbackBase is in src/main/java).
package in.galtano.javasteam.steam.steamclient.callbackmgr;

import in.galtano.javasteam.steam.steamclient.SteamClient;
import in.galtano.javasteam.util.compat.Consumer;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackManager {

    private final SteamClient client;
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public CallbackManager(SteamClient client) {
        if (client == null) {
            throw new IllegalArgumentException("client is null");
        }
        this.client = client;
    }

    public SteamClient getSteamClient() {
        return client;
    }

    /**
     * Subscribes {@code callbackFunc} to callbacks of {@code callbackType} (and its subclasses).
     *
     * @return closing it ends the subscription
     */
    public <T extends CallbackMsg> Closeable subscribe(Class<? extends T> callbackType, Consumer<T> callbackFunc) {
        if (callbackType == null || callbackFunc == null) {
            throw new IllegalArgumentException("callbackType and callbackFunc must not be null");
        }
        Subscription<T> subscription = new Subscription<>(callbackType, callbackFunc);
        subscriptions.add(subscription);
        return () -> subscriptions.remove(subscription);
    }

    /** Dispatches every callback already pending, without waiting. */
    public void runCallbacks() {
        CallbackMsg msg;
        while ((msg = client.getCallback()) != null) {
            handle(msg);
        }
    }

    /**
     * Waits up to {@code timeoutMs} for one callback and dispatches it. An interrupt ends the wait
     * early and leaves the thread's interrupt flag set. Exceptions thrown by consumers propagate.
     */
    public void runWaitCallbacks(long timeoutMs) {
        CallbackMsg msg = client.waitForCallback(timeoutMs);
        if (msg != null) {
            handle(msg);
        }
    }

    private void handle(CallbackMsg msg) {
        for (Subscription<?> s : subscriptions) {
            if (s.getCallbackType().isInstance(msg)) {
                s.run(msg);
            }
        }
    }

    private static final class Subscription<T> extends CallbackBase {
        private final Class<? extends T> type;
        private final Consumer<T> consumer;

        Subscription(Class<? extends T> type, Consumer<T> consumer) {
            this.type = type;
            this.consumer = consumer;
        }

        @Override
        public Class<?> getCallbackType() {
            return type;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run(Object callback) {
            consumer.accept((T) callback);
        }
    }
}
