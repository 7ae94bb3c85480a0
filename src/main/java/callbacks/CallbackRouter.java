package callbacks;

import app.depot.SteamSession;

import in.galtano.javasteam.steam.handlers.steamapps.callback.LicenseListCallback;
import in.galtano.javasteam.util.compat.Consumer;

/**
 * Session callback with two kinds:
 * <ul>
 *   <li>kind 2 — plain holder of the {@code DepotDownloader} whose OkHttp client the session
 *       passes to JavaSteam; {@link #accept} does nothing;</li>
 *   <li>kind 4 — {@code LicenseListCallback} subscriber of a {@link SteamSession}: logs the
 *       licence count through the session's listener.</li>
 * </ul>
 */
public final class CallbackRouter implements Consumer {

    public final int kind;
    public final Object target;

    public CallbackRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object o) {
        if (kind == 4) {
            LicenseListCallback cb = (LicenseListCallback) o;
            ((SteamSession) target).listener.onMessage("license list: " + cb.getResult()
                    + ", " + cb.getLicenseList().size() + " licenses");
        }
    }
}
