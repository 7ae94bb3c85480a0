// Stand-in for JavaSteam's SteamConfiguration (the app's JavaSteam version is not served): the
// immutable settings of a SteamClient, built through ISteamConfigurationBuilder.
package in.galtano.javasteam.steam.steamclient.configuration;

import in.galtano.javasteam.enums.EClientPersonaStateFlag;
import in.galtano.javasteam.enums.EUniverse;
import in.galtano.javasteam.networking.steam3.IConnectionFactory;
import in.galtano.javasteam.networking.steam3.ProtocolTypes;
import in.galtano.javasteam.steam.discovery.IServerListProvider;
import in.galtano.javasteam.util.compat.Consumer;

import okhttp3.OkHttpClient;

import java.util.EnumSet;

public class SteamConfiguration {

    // The stand-in Steam network of the setting csno.steam (stubs/csno/standin/SteamStandIn.java).
    private static volatile IConnectionFactory defaultConnectionFactory = csno.standin.SteamStandIn::fromSetting;

    private final boolean allowDirectoryFetch;
    private final IServerListProvider serverListProvider;
    private final EnumSet<ProtocolTypes> protocolTypes;
    private final int cellID;
    private final long connectionTimeout;
    private final String webAPIKey;
    private final String webAPIBaseAddress;
    private final EUniverse universe;
    private final IConnectionFactory connectionFactory;
    private final EnumSet<EClientPersonaStateFlag> defaultPersonaStateFlags;
    private OkHttpClient httpClient;

    SteamConfiguration(SteamConfigurationBuilder b) {
        this.allowDirectoryFetch = b.allowDirectoryFetch;
        this.serverListProvider = b.serverListProvider;
        this.protocolTypes = EnumSet.copyOf(b.protocolTypes);
        this.cellID = b.cellID;
        this.connectionTimeout = b.connectionTimeout;
        this.webAPIKey = b.webAPIKey;
        this.webAPIBaseAddress = b.webAPIBaseAddress;
        this.universe = b.universe;
        this.connectionFactory = b.connectionFactory;
        this.defaultPersonaStateFlags = EnumSet.copyOf(b.defaultPersonaStateFlags);
        this.httpClient = b.httpClient;
    }

    /**
     * @param configurator sets the options on a builder holding the defaults; may be null
     * @return the configuration built from the defaults and the configurator's settings
     */
    public static SteamConfiguration create(Consumer<ISteamConfigurationBuilder> configurator) {
        SteamConfigurationBuilder builder = new SteamConfigurationBuilder();
        if (configurator != null) {
            configurator.accept(builder);
        }
        return new SteamConfiguration(builder);
    }

    /** @return a configuration with every option at its default. */
    public static SteamConfiguration createDefault() {
        return create(null);
    }

    /**
     * Stand-in addition: sets the connection factory used by configurations that were given none.
     * Initially SteamStandIn.fromSetting, which connects only when the setting csno.steam names a
     * loopback address. Null, or a factory that makes no connection, leaves such clients without a
     * connection: connect() then reports a DisconnectedCallback.
     */
    public static void setDefaultConnectionFactory(IConnectionFactory factory) {
        defaultConnectionFactory = factory;
    }

    public static IConnectionFactory getDefaultConnectionFactory() {
        return defaultConnectionFactory;
    }

    /** @return true when the CM list may be fetched from the Steam directory (this stand-in never fetches it). */
    public boolean isAllowDirectoryFetch() {
        return allowDirectoryFetch;
    }

    public IServerListProvider getServerListProvider() {
        return serverListProvider;
    }

    public EnumSet<ProtocolTypes> getProtocolTypes() {
        return EnumSet.copyOf(protocolTypes);
    }

    public int getCellID() {
        return cellID;
    }

    /** @return the connection timeout in milliseconds. */
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getWebAPIKey() {
        return webAPIKey;
    }

    public String getWebAPIBaseAddress() {
        return webAPIBaseAddress;
    }

    public EUniverse getUniverse() {
        return universe;
    }

    /** @return the configured HTTP client, or a default one made on first use. */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /** @return the configured connection factory, else the default one (may be null). */
    public IConnectionFactory getConnectionFactory() {
        return connectionFactory != null ? connectionFactory : defaultConnectionFactory;
    }

    public EnumSet<EClientPersonaStateFlag> getDefaultPersonaStateFlags() {
        return EnumSet.copyOf(defaultPersonaStateFlags);
    }
}
