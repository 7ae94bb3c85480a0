/*
 * Builds and ranks a pool of content servers and downloads size-capped responses from them.
 * fetchServers turns SteamPipe server lists into ServerEndpoint objects and attaches auth tokens
 * to them. selectServers then probes those endpoints concurrently through CdnTask and keeps the
 * top-ranked ones in servers, which callers copy under that list's own lock. download fetches one
 * path from an endpoint. readBounded, which other code also calls directly for unzipped data, caps
 * how many bytes a stream may produce.
 */
package app.depot

import `in`.galtano.javasteam.enums.EResult
import `in`.galtano.javasteam.steam.cdn.Server
import `in`.galtano.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.asCompletableFuture
import okhttp3.OkHttpClient
import okhttp3.Request
import sorting.ChoiceOrder
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Content-server pool for depot 731: lists the SteamPipe servers that may serve
 * App 730, attaches CDN auth tokens, probes them and keeps the best eight.
 */
class CdnClient(
    val client: OkHttpClient,
    @JvmField val logger: ProgressListener,
) {
    /**
     * Shared between the probe step and later readers; storeRankedServers replaces its contents
     * while holding its monitor, so readers should copy it under the same lock.
     */
    @JvmField
    val servers = ArrayList<ServerEndpoint>()
    @JvmField
    val random = Random()

    /**
     * Queries the session's cell and then the fallback cells, keeps SteamCache/CDN
     * servers that allow App 730 and are not proxies (one per host), and requests a
     * `CDN` auth token for each CDN host. Hosts without a token are kept as well.
     */
    fun fetchServers(session: SteamSession): ArrayList<ServerEndpoint> {
        // Keyed by host and filled with putIfAbsent, so the first cell that lists a host wins and
        // later duplicates are dropped.
        val collected = LinkedHashMap<String, Server>()

        // The session's cell comes first, and fallback cells are added only if not already
        // present; a session cell of 64 gives the order 64, 32.
        val cellIds = mutableListOf(session.publicCellId)
        FALLBACK_CELL_IDS.forEach { if (it !in cellIds) cellIds.add(it) }
        for (cellId in cellIds) {
            // A failed or timed-out query (30 seconds) is logged and treated as an empty list, so
            // one bad cell does not stop the others.
            val list: List<Server> = try {
                session.client.getHandler(SteamContent::class.java)!!
                    .getServersForSteamPipe(cellId, MAX_SERVERS, GlobalScope)
                    .asCompletableFuture().get(30L, TimeUnit.SECONDS) as List<Server>
            } catch (e: Exception) {
                session.listener.onMessage("GetServersForSteamPipe(cell $cellId) failed: $e")
                listOf()
            }
            val kept = StringBuilder()
            for (server in list) {
                val type = server.type ?: ""
                val serverType = type == "SteamCache" || type == "CDN"
                val appIds = server.allowedAppIds
                // A null or empty allowed-app list counts as allowing every app; only a non-empty
                // list without 730 excludes the server.
                val allowsApp = appIds == null || appIds.isEmpty() || 730 in appIds
                if (!serverType || !allowsApp || server.useAsProxy) continue
                // The virtual host is preferred when set, and that value is the key for
                // de-duplication and for the token request.
                val host = if (!server.vHost.isNullOrEmpty()) server.vHost else server.host
                collected.putIfAbsent(host, server)
                kept.append(' ').append(host).append('(').append(type).append(')')
            }
            logger.onMessage("cell $cellId:$kept")
        }

        val endpoints = ArrayList<ServerEndpoint>()
        for (server in collected.values) {
            // At most MAX_ENDPOINTS servers become endpoints, taken in the order they were first
            // collected.
            if (endpoints.size >= MAX_ENDPOINTS) break
            val endpoint = ServerEndpoint(server)
            if ("CDN" == endpoint.serverType) {
                val token = session.fetchCdnAuthToken(endpoint.host)
                if (token != null && token.result == EResult.OK && !token.token.isNullOrEmpty()) {
                    val authToken = token.token.orEmpty()
                    // download appends the token directly after the path, so it must start with a
                    // question mark; a token of "abc" becomes "?abc".
                    endpoint.authToken = if (authToken.startsWith("?")) authToken else "?$authToken"
                    val expiration = token.expiration
                    logger.onMessage(
                        "CDN auth token for ${endpoint.host}: OK (${authToken.length} chars, expires ${expiration})",
                    )
                } else {
                    logger.onMessage(
                        "CDN auth token for ${endpoint.host}: " +
                            (if (token == null) "no answer" else token.result),
                    )
                }
            }
            endpoints.add(endpoint)
        }
        endpoints.sortWith(ChoiceOrder(5))
        return endpoints
    }

    /**
     * GETs [path] from [endpoint] (with its auth token) and returns at most [maxBytes]
     * bytes of the body. A positive [timeoutMs] runs the call on a copy of the shared
     * client with that call timeout.
     */
    @Throws(IOException::class)
    fun download(endpoint: ServerEndpoint, path: String, timeoutMs: Int, maxBytes: Long): ByteArray {
        // Responses are capped at 8 MiB (8388608 bytes); a zero or negative cap is rejected before
        // any request is made.
        if (maxBytes < 1L || maxBytes > 8388608L) {
            throw IOException("Invalid bounded CDN response size")
        }
        val request = Request.Builder()
        request.url(endpoint.baseUrl + path + endpoint.authToken)
        request.header("User-Agent", "Valve/Steam HTTP Client 1.0")
        val httpClient: OkHttpClient
        // newBuilder shares the base client's connection pool and dispatcher, so only the call
        // timeout differs; zero or a negative value keeps the base client's settings.
        if (timeoutMs > 0) {
            httpClient = client.newBuilder().callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
        } else {
            httpClient = client
        }
        // use closes the response on every path, including the exceptions thrown inside the block.
        httpClient.newCall(request.build()).execute().use { response ->
            if (response.code != 200) {
                // The X-block-reason header, when the server sends one, is added to the error
                // message to explain the refusal.
                val reason = response.headers["X-block-reason"]
                throw IOException(
                    "HTTP ${response.code}" + (if (reason != null) " ($reason)" else "") + " from ${endpoint.host}",
                )
            }
            val body = response.body ?: throw IOException("empty body from ${endpoint.host}")
            val declaredLength = body.contentLength()
            // A declared length above the cap fails early; an unknown length (-1) passes here, and
            // readBounded enforces the cap while reading.
            if (declaredLength > maxBytes) {
                throw IOException("CDN response exceeds trusted length limit")
            }
            // An unknown length becomes a size hint of 0, which readBounded turns into its
            // 65536-byte default.
            return readBounded(
                body.source().inputStream(),
                max(0L, declaredLength).toInt(),
                maxBytes.toInt(),
            )
        }
    }

    /**
     * Probes every endpoint with the given chunk on eight threads and stores the
     * eight best-ranked endpoints that answered in [servers].
     */
    @Throws(DepotException::class, InterruptedException::class)
    fun selectServers(endpoints: ArrayList<ServerEndpoint>, probeChunkId: String, probeLength: Int) {
        // Handed to every probe task; whatever the tasks add here is what storeRankedServers sorts
        // and keeps.
        val ranked = ArrayList<ServerEndpoint>()
        val pool = Executors.newFixedThreadPool(8)
        try {
            val pending = ArrayList<Future<*>>()
            for (candidate in endpoints) {
                pending.add(pool.submit(CdnTask(this, candidate, probeChunkId, probeLength, ranked)))
            }
            // Waiting on each future makes ranked complete before it is sorted. A probe that threw
            // is ignored through its ExecutionException, while an interruption ends the wait and
            // propagates.
            for (future in pending) {
                try {
                    future.get()
                } catch (ignored: ExecutionException) {
                }
            }
        } finally {
            // shutdownNow in finally releases the eight threads even when the wait is interrupted.
            pool.shutdownNow()
        }
        storeRankedServers(ranked)
    }

    private fun storeRankedServers(ranked: ArrayList<ServerEndpoint>) {
        // No endpoint answered the probe, so nothing can be downloaded and the install fails with
        // code 6.
        if (ranked.isEmpty()) {
            throw DepotException(6, "no content server serves depot 731 to this network")
        }
        ranked.sortWith(ChoiceOrder(6))
        synchronized(servers) {
            servers.clear()
            // Keeps at most eight; with five ranked endpoints, all five are stored.
            servers.addAll(ranked.subList(0, min(8, ranked.size)))
        }
    }

    companion object {
        /** Cells queried after the session's own cell. */
        @JvmField
        val FALLBACK_CELL_IDS = intArrayOf(32, 64)
        /**
         * Passed as the maximum number of servers requested from each cell.
         */
        private const val MAX_SERVERS: Int = 20
        private const val MAX_ENDPOINTS: Int = 24

        /**
         * Reads [stream] to its end into a buffer sized from [sizeHint] that grows up
         * to [limit] bytes; a stream longer than [limit] is rejected.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readBounded(stream: InputStream, sizeHint: Int, limit: Int): ByteArray {
            if (limit < 1 || limit > 16777216) {
                throw IOException("Invalid stream limit")
            }
            // A missing hint becomes 65536, the hint is clamped between 4096 and 1048576, and the
            // result never exceeds limit; a hint of 100 under limit 8388608 gives 4096, and a hint
            // of 0 gives 65536.
            var buffer = ByteArray(min(limit, max(4096, min(if (sizeHint <= 0) 65536 else sizeHint, 1048576))))
            var count = 0
            while (true) {
                // When the buffer is full, one byte is read to tell a finished stream from a
                // longer one, so a stream that exactly fills the buffer returns without growing
                // it.
                if (count == buffer.size) {
                    val next = stream.read()
                    if (next < 0) {
                        break
                    }
                    if (count == limit) {
                        throw IOException("CDN data exceeds trusted response limit")
                    }
                    // Each growth doubles the buffer but never past limit: 65536 becomes 131072,
                    // and a 6000000-byte buffer under an 8388608 limit becomes 8388608.
                    buffer = buffer.copyOf(min(limit.toLong(), max(buffer.size + 1L, buffer.size * 2L)).toInt())
                    buffer[count] = next.toByte()
                    count++
                }
                val read = stream.read(buffer, count, buffer.size - count)
                if (read < 0) {
                    break
                }
                if (read != 0) {
                    count += read
                    continue
                }
                // After a read of 0 bytes, a single-byte read waits for data or end of stream, so
                // the loop does not spin without progress.
                val single = stream.read()
                if (single < 0) {
                    break
                }
                buffer[count] = single.toByte()
                count++
            }
            // An exactly full buffer is returned as is; otherwise it is trimmed to the bytes read.
            return if (count == buffer.size) buffer else buffer.copyOf(count)
        }
    }
}
