/*
 * Passed to SteamConfiguration.create on each logon attempt, which invokes accept on the builder.
 * A fresh instance per attempt lets SteamSession switch between the fixed and the fetched CM
 * lists.
 */
package app.depot;

import okhttp3.OkHttpClient;

import app.profile.FixedServerListProvider;
import in.galtano.javasteam.networking.steam3.ProtocolTypes;
import in.galtano.javasteam.steam.steamclient.configuration.ISteamConfigurationBuilder;
import in.galtano.javasteam.util.compat.Consumer;

import java.util.EnumSet;

/**
 * SteamConfiguration 配置：WebSocket 协议、15 秒连接超时、可选注入 HttpClient。
 *
 * useFixedServers：关闭目录拉取，改用内置的 CM 服务器列表。
 */
public final class SteamConfigurator implements Consumer<ISteamConfigurationBuilder> {

    public final OkHttpClient httpClient;
    public final boolean useFixedServers;

    public SteamConfigurator(OkHttpClient httpClient, boolean useFixedServers) {
        this.httpClient = httpClient;
        this.useFixedServers = useFixedServers;
    }

    @Override
    public void accept(ISteamConfigurationBuilder builder) {
        builder.withProtocolTypes(EnumSet.of(ProtocolTypes.WEB_SOCKET));
        builder.withConnectionTimeout(15_000L);
        // A null client leaves the HTTP client setting untouched.
        if (httpClient != null) {
            builder.withHttpClient(httpClient);
        }
        if (useFixedServers) {
            // Directory fetching is turned off, so the servers come only from
            // FixedServerListProvider.
            builder.withDirectoryFetch(false);
            builder.withServerListProvider(new FixedServerListProvider(13));
        }
    }
}
