package in.galtano.javasteam.steam.steamclient.configuration;

import okhttp3.OkHttpClient;

import in.galtano.javasteam.enums.EClientPersonaStateFlag;
import in.galtano.javasteam.enums.EUniverse;
import in.galtano.javasteam.networking.steam3.IConnectionFactory;
import in.galtano.javasteam.networking.steam3.ProtocolTypes;
import in.galtano.javasteam.steam.discovery.IServerListProvider;

import java.util.EnumSet;

/**
 * Provides a contract for setting optional configuration parameters on SteamConfiguration, using the Builder Pattern.
 */
@SuppressWarnings({"unused"})
public interface ISteamConfigurationBuilder {
    /**
     * If true, the latest list of CM endpoints will be fetched from Steam at the first connection attempt.
     * @param flag True to fetch Steam endpoints at start, otherwise false.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withDirectoryFetch(boolean flag);

    /**
     * Sets the implementation of {@link IServerListProvider} that is used to store and retrieve the list of Steam servers.
     * @param serverListProvider An implementation of {@link IServerListProvider} to manage the list of Steam servers.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withServerListProvider(IServerListProvider serverListProvider);

    /**
     * Sets the network protocols used for connecting to Steam servers.
     * @param protocolTypes The desired low-level network protocol, taken from {@link ProtocolTypes}.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withProtocolTypes(EnumSet<ProtocolTypes> protocolTypes);

    /**
     * Sets the network protocol used for connecting to Steam servers.
     * @param protocolType The desired low-level network protocol, taken from {@link ProtocolTypes}.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withProtocolTypes(ProtocolTypes protocolType);

    /**
     * Sets the cell ID to use for the initial connection.
     * @param cellID The Steam cell ID for connection.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withCellID(int cellID);

    /**
     * Sets the connection timeout used when connection to the Steam servers.
     * @param connectionTimeout The connection timeout value used
     * when connecting to the Steam servers.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withConnectionTimeout(long connectionTimeout);

    /**
     * Sets the Steam Web API key associated with the user account.
     * @param webAPIKey The Steam Web API key.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withWebAPIKey(String webAPIKey);

    /**
     * Sets the base address of the Steam Web API.
     * @param webAPIBaseAddress The base address of the Steam Web API.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withWebAPIBaseAddress(String webAPIBaseAddress);

    /**
     * Sets the universe that this client will connect to.
     * @param universe The {@link EUniverse} value indicating the desired Steam universe.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withUniverse(EUniverse universe);

    /**
     * Sets the HTTP client for the SteamConfiguration to use.
     * @param httpClient The HTTP client to use.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withHttpClient(OkHttpClient httpClient);

    /**
     * Sets the connection factory to use when open connections.
     * @param value The factory.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withConnectionFactory(IConnectionFactory value);

    /**
     * Sets the default persona state flags.
     * @param value The persona flags.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withDefaultPersonaStateFlags(EClientPersonaStateFlag value);

    /**
     * Sets the default persona state flags.
     * @param value The persona flags.
     * @return The existing builder.
     */
    ISteamConfigurationBuilder withDefaultPersonaStateFlags(EnumSet<EClientPersonaStateFlag> value);
}
