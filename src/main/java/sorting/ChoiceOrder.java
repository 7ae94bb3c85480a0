package sorting;

import app.depot.ServerEndpoint;

import com.zennoro.csgo.ManifestEntry;

import java.util.Comparator;

/**
 * Orderings used with stable sorts, so elements that compare equal keep their previous order:
 * <ul>
 *   <li>kind 1 — driver options ({@link ManifestEntry}): selectable entries (empty reason in
 *       {@code path}) before unavailable ones, then entries without a previous-failure note (empty
 *       {@code hash}) before those with one;</li>
 *   <li>kind 5 — content servers: {@code SteamCache} before {@code CDN};</li>
 *   <li>kind 6 — content servers by probe latency, fastest first;</li>
 *   <li>kind 7 — content servers for the manifest: {@code CDN} servers without an auth token
 *       (whose requests are likely refused) after all others.</li>
 * </ul>
 */
public final class ChoiceOrder implements Comparator<Object> {

    public final int kind;

    public ChoiceOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 1: {
                ManifestEntry a = (ManifestEntry) first;
                ManifestEntry b = (ManifestEntry) second;
                int byAvailability = Boolean.compare(!a.reason.isEmpty(), !b.reason.isEmpty());
                if (byAvailability != 0) return byAvailability;
                return Boolean.compare(!a.failure.isEmpty(), !b.failure.isEmpty());
            }
            case 5:
                return Integer.compare(cacheRank((ServerEndpoint) first), cacheRank((ServerEndpoint) second));
            case 6:
                return Double.compare(((ServerEndpoint) first).latencyMs, ((ServerEndpoint) second).latencyMs);
            default:
                return Boolean.compare(missingToken((ServerEndpoint) first), missingToken((ServerEndpoint) second));
        }
    }

    private static int cacheRank(ServerEndpoint endpoint) {
        return "SteamCache".equals(endpoint.serverType) ? 0 : 1;
    }

    private static boolean missingToken(ServerEndpoint endpoint) {
        return "CDN".equals(endpoint.serverType) && endpoint.authToken.isEmpty();
    }
}
