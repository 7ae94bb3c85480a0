// Stand-in for JavaSteam's IConnectionFactory (the app's JavaSteam version is not served): makes the
// Connection a SteamClient talks through. Set one with ISteamConfigurationBuilder.withConnectionFactory
// or SteamConfiguration.setDefaultConnectionFactory; without one, SteamClient.connect() fails.
package in.galtano.javasteam.networking.steam3;

import in.galtano.javasteam.steam.steamclient.configuration.SteamConfiguration;

@FunctionalInterface
public interface IConnectionFactory {

    /**
     * @param configuration the client's configuration
     * @param protocol      the protocol picked from the configuration's protocol types
     * @return a new, unconnected connection, or null when none can be made
     */
    Connection createConnection(SteamConfiguration configuration, ProtocolTypes protocol);
}
