package app.profile

import app.depot.SteamSession
import `in`.galtano.javasteam.steam.discovery.IServerListProvider
import `in`.galtano.javasteam.steam.discovery.ServerRecord
import java.time.Instant
import java.util.ArrayList
import java.util.Collections

/**
 * Fixed CM server list for JavaSteam; callers pass [mode] 13.
 */
open class FixedServerListProvider(val mode: Int) : IServerListProvider {

    /**
     * Reads the first six WebSocket servers, so SteamSession.CM_SERVERS needs at least six
     * entries. The result is shuffled again on every call.
     */
    override fun fetchServerList(): List<ServerRecord?>? {
        val urls: ArrayList<ServerRecord?> = ArrayList()
        val servers = SteamSession.CM_SERVERS
        for (i in 0 until 6) {
            urls.add(ServerRecord.createWebSocketServer(servers[i]))
        }
        Collections.shuffle(urls)
        return urls
    }

    /**
     * Returns the current time on every call rather than a stored refresh time.
     */
    override fun getLastServerListRefresh(): Instant? {
        return Instant.now()
    }

    override fun updateServerList(servers: List<ServerRecord?>?) {}
}
