package in.galtano.javasteam.steam.discovery;

import java.time.Instant;
import java.util.List;

/**
 * Provides methods for storing and retrieving the list of Steam3 CM servers.
 */
@SuppressWarnings({"unused"})
public interface IServerListProvider {
    /**
     * Fetch the list of Steam3 CM servers.
     * @return A list of endpoints representing the list of Steam3 CM server addresses.
     */
    List<ServerRecord> fetchServerList();

    /**
     * Updates the list of Steam3 CM servers.
     * @param endpoints The new list of Steam3 CM server endpoints to be persisted.
     */
    void updateServerList(List<ServerRecord> endpoints);

    /**
     * Gets the timestamp of the last time the list of Steam3 servers was queried.
     * @return The last refresh time.
     */
    Instant getLastServerListRefresh();
}
