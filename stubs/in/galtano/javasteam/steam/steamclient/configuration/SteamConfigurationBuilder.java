// Stand-in for JavaSteam's SteamConfigurationBuilder (the app's JavaSteam version is not served): the
// ISteamConfigurationBuilder that SteamConfiguration.create hands to its configurator.
package in.galtano.javasteam.steam.steamclient.configuration;

import in.galtano.javasteam.enums.EClientPersonaStateFlag;
import in.galtano.javasteam.enums.EUniverse;
import in.galtano.javasteam.networking.steam3.IConnectionFactory;
import in.galtano.javasteam.networking.steam3.ProtocolTypes;
import in.galtano.javasteam.steam.discovery.IServerListProvider;
import in.galtano.javasteam.steam.discovery.ServerRecord;

import okhttp3.OkHttpClient;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Holds the options a configurator sets, starting from the field defaults, and
 * SteamConfiguration's constructor reads them directly, copying both EnumSets. Each setter returns
 * the builder so calls can chain. withServerListProvider rejects null, and the set form of
 * withProtocolTypes rejects null or empty. The default MemoryServerListProvider hands out copies
 * and stays empty until updateServerList is called, so a client using it gets no server records to
 * try.
 */
final class SteamConfigurationBuilder implements ISteamConfigurationBuilder {

    boolean allowDirectoryFetch = true;
    IServerListProvider serverListProvider = new MemoryServerListProvider();
    EnumSet<ProtocolTypes> protocolTypes = EnumSet.of(ProtocolTypes.TCP, ProtocolTypes.WEB_SOCKET);
    int cellID = 0;
    long connectionTimeout = 5000L;
    String webAPIKey = null;
    String webAPIBaseAddress = "https://api.steampowered.com/";
    EUniverse universe = EUniverse.Public;
    OkHttpClient httpClient = null;
    IConnectionFactory connectionFactory = null;
    EnumSet<EClientPersonaStateFlag> defaultPersonaStateFlags = EnumSet.of(
            EClientPersonaStateFlag.PlayerName, EClientPersonaStateFlag.Presence,
            EClientPersonaStateFlag.SourceID, EClientPersonaStateFlag.GameExtraInfo,
            EClientPersonaStateFlag.LastSeen);

    @Override
    public ISteamConfigurationBuilder withDirectoryFetch(boolean flag) {
        allowDirectoryFetch = flag;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withServerListProvider(IServerListProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("serverListProvider is null");
        }
        serverListProvider = provider;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withProtocolTypes(EnumSet<ProtocolTypes> types) {
        if (types == null || types.isEmpty()) {
            throw new IllegalArgumentException("no protocol type");
        }
        protocolTypes = EnumSet.copyOf(types);
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withProtocolTypes(ProtocolTypes type) {
        protocolTypes = EnumSet.of(type);
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withCellID(int cellID) {
        this.cellID = cellID;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withWebAPIKey(String webAPIKey) {
        this.webAPIKey = webAPIKey;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withWebAPIBaseAddress(String webAPIBaseAddress) {
        this.webAPIBaseAddress = webAPIBaseAddress;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withUniverse(EUniverse universe) {
        this.universe = universe;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withConnectionFactory(IConnectionFactory value) {
        this.connectionFactory = value;
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withDefaultPersonaStateFlags(EClientPersonaStateFlag value) {
        this.defaultPersonaStateFlags = EnumSet.of(value);
        return this;
    }

    @Override
    public ISteamConfigurationBuilder withDefaultPersonaStateFlags(EnumSet<EClientPersonaStateFlag> value) {
        this.defaultPersonaStateFlags = EnumSet.copyOf(value);
        return this;
    }

    /** The default server list: kept in memory, empty until updated. */
    static final class MemoryServerListProvider implements IServerListProvider {
        private List<ServerRecord> servers = new ArrayList<>();
        private Instant lastRefresh = Instant.EPOCH;

        @Override
        public synchronized List<ServerRecord> fetchServerList() {
            return new ArrayList<>(servers);
        }

        @Override
        public synchronized void updateServerList(List<ServerRecord> endpoints) {
            servers = new ArrayList<>(endpoints);
            lastRefresh = Instant.now();
        }

        @Override
        public synchronized Instant getLastServerListRefresh() {
            return lastRefresh;
        }
    }
}
