/*
 * Runs a full install of depot 731. It logs on a SteamSession, gets the depot key, and builds the
 * CDN server list. It then loads or fetches the manifest and checks it against
 * ResourceStore.trustedIndex, probes servers with the smallest chunk, and downloads chunks through
 * ChunkDownloader. Post-install and resource checks run before a completion record is written. One
 * OkHttpClient built at construction is shared with CdnClient, the session field is live only
 * during install, and failures surface as DepotException with numeric codes.
 */
package app.depot

import callbacks.CallbackRouter
import com.zennoro.csgo.AssetSource
import `in`.galtano.javasteam.enums.EDepotFileFlag
import `in`.galtano.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.galtano.javasteam.types.ChunkData
import `in`.galtano.javasteam.types.DepotManifest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.asCompletableFuture
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import sorting.ChoiceOrder
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * Downloads depot 731 at manifest 8472803367147551147 into [installDir] and checks
 * the manifest and the installed files against the trusted resource index.
 */
class DepotDownloader(
    val installDir: File,
    val cacheDir: File,
    val assets: AssetSource,
    val config: TaskLimits,
    val listener: ProgressListener,
) {
    /**
     * Set only while install runs and cleared in its finally block; volatile so other threads see
     * the current session or null.
     */
    @Volatile
    @JvmField
    var session: SteamSession? = null
    @JvmField
    val client: OkHttpClient

    /**
     * One client serves every content request; the pool keeps up to 24 idle connections for two
     * minutes, and CdnClient.download derives per-call timeout variants from it.
     */
    init {
        client = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(24, 2L, TimeUnit.MINUTES))
            .build()
    }

    /**
     * Returns the manifest from the cache file when it is usable, else fetches it
     * from up to eight content servers and caches the unzipped payload.
     */
    fun fetchManifest(
        session: SteamSession,
        endpoints: ArrayList<ServerEndpoint>,
        cdn: CdnClient,
        depotKey: ByteArray,
    ): DepotManifest {
        // The cache holds the unzipped manifest bytes from before name decryption, so file names
        // are decrypted again on every cached load.
        val file = File(cacheDir, "731_8472803367147551147.manifest")
        if (file.isFile) {
            try {
                val manifest = DepotManifest.deserialize(Files.readAllBytes(file.toPath()))
                // A cached file is used only if it deserializes to the expected GID with at least
                // one file and then passes verifyManifest; any exception, a failed verification
                // included, falls back to fetching.
                if (manifest != null && manifest.manifestGID == MANIFEST_GID && !manifest.files.isEmpty()) {
                    ResourceStore.decryptManifestNames(manifest, depotKey)
                    verifyManifest(manifest)
                    listener.onMessage("manifest from cache: " + manifest.files.size + " files")
                    return manifest
                }
            } catch (e: Exception) {
                listener.onMessage("cached manifest unusable ($e), fetching again")
            }
        }
        // The request code fetch is not retried here: a failed request gives code 1, which the
        // callers retry as a whole install; a missing or zero code aborts the install with code 4.
        val requestCode: Long = try {
            val code = session.client.getHandler(SteamContent::class.java)!!
                .getManifestRequestCode(DEPOT_ID, APP_ID, MANIFEST_GID, "public", null, GlobalScope)
                .asCompletableFuture().get(30L, TimeUnit.SECONDS) as Long?
            if (code == null || code == 0L) {
                throw DepotException(4, "manifest request code = 0")
            }
            code
        } catch (e: DepotException) {
            throw e
        } catch (e: Exception) {
            throw DepotException(1, "manifest request code: $e", e)
        }
        listener.onMessage("manifest request code: OK")
        // The request code is printed as unsigned, so a negative Long such as -1 appears as
        // 18446744073709551615.
        val path = "/depot/731/manifest/8472803367147551147/5/" + java.lang.Long.toUnsignedString(requestCode)
        // Sorted on a copy so the caller's endpoint list, later used for probing, keeps its order.
        val ordered = ArrayList(endpoints)
        ordered.sortWith(ChoiceOrder(7))
        var lastError: IOException? = null
        var attempts = 0
        for (endpoint in ordered) {
            // Only IOException failures count toward the eight attempts; any other exception
            // leaves the method directly.
            if (attempts >= 8) {
                break
            }
            try {
                // The zipped response gets a 60-second call timeout and an 8 MiB cap; only the
                // first zip entry is read, up to 16 MiB, as the manifest.
                val raw = cdn.download(endpoint, path, 60000, 8388608L)
                val payload = ZipInputStream(ByteArrayInputStream(raw)).use { zip ->
                    if (zip.nextEntry == null) {
                        throw IOException("manifest: empty zip")
                    }
                    CdnClient.readBounded(zip, 65536, 16777216)
                }
                val manifest = DepotManifest.deserialize(payload)
                ResourceStore.decryptManifestNames(manifest, depotKey)
                verifyManifest(manifest)
                listener.onMessage(
                    "manifest " + manifest.manifestGID + " from " + endpoint.host + ": " + manifest.files.size +
                        " files, created " + manifest.creationTime,
                )
                // A failed cache write is only logged and does not fail the fetch.
                try {
                    Files.write(file.toPath(), payload)
                } catch (e: IOException) {
                    listener.onMessage("could not cache manifest: $e")
                }
                return manifest
            } catch (e: IOException) {
                lastError = e
                listener.onMessage("manifest from " + endpoint.host + " failed: " + e.message)
                attempts++
            }
        }
        // When no endpoint was tried, the message says no server and the exception has no cause.
        val message = "manifest 8472803367147551147: " + (if (lastError != null) lastError.message else "no server")
        throw DepotException(5, message, lastError)
    }

    /** Runs the whole install: session, depot key, servers, manifest, chunks and post-install checks. */
    @Throws(DepotException::class, InterruptedException::class)
    fun install() {
        val progress = DownloadProgress()
        // The listener gets a copy each time, so later changes to progress do not alter snapshots
        // it already received.
        progress.phase = 1
        // totalBytes is a fixed estimate of the depot size, used for progress only.
        progress.totalBytes = 8885000000L
        listener.onProgress(progress.copy())
        // An existing directory or a successful mkdirs passes; otherwise the install fails with
        // code 10 before logging on.
        if (!installDir.isDirectory && !installDir.mkdirs()) {
            throw DepotException(10, "cannot create $installDir")
        }
        cacheDir.mkdirs()
        val session = SteamSession(CallbackRouter(2, this), listener)
        this.session = session
        try {
            session.logOn()
            val depotKey = session.fetchDepotKey()
            listener.onMessage("depot key for 731: OK")
            progress.phase = 2
            listener.onProgress(progress.copy())
            val cdn = CdnClient(client, listener)
            val endpoints = cdn.fetchServers(session)
            val manifest = fetchManifest(session, endpoints, cdn, depotKey)
            // A verification failure at this point is reported with code 11.
            try {
                verifyManifest(manifest)
            } catch (e: IOException) {
                throw DepotException(11, e.message, e)
            }
            // The smallest chunk serves as the probe payload for ranking servers.
            var smallest: ChunkData? = null
            // The strict smaller-than test keeps the first of several equally small chunks.
            for (fileData in manifest.files) {
                for (chunk in fileData.chunks) {
                    if (smallest != null && chunk.compressedLength >= smallest.compressedLength) {
                        continue
                    }
                    smallest = chunk
                }
            }
            // The probe chunk is passed as its hex ID together with its compressed length.
            cdn.selectServers(endpoints, ChunkDownloader.toHex(smallest!!.chunkID), smallest.compressedLength)
            // Copied under the same lock that storeRankedServers holds while replacing the list.
            val snapshot = synchronized(cdn.servers) { ArrayList(cdn.servers) }
            listener.onMessage("content servers: $snapshot")
            val chunks = ChunkDownloader(installDir, cacheDir, cdn, depotKey, session, listener, config)
            chunks.download(manifest)
            listener.onMessage("chunk containers: " + chunks.depotChunks)
            progress.phase = 6
            // Marks the fixed estimate as complete once all chunks are downloaded, whatever the
            // real depot size.
            progress.bytesDone = progress.totalBytes
            listener.onProgress(progress.copy())
            try {
                ResourceStore.runPostInstall(installDir, assets, listener)
                // A failed resource check becomes an IOException, so it reports code 10 like
                // post-install I/O errors.
                if (!ResourceStore.verifyResources(installDir, assets, listener)) {
                    throw IOException("Trusted resource verification requires repair")
                }
            } catch (e: IOException) {
                throw DepotException(10, "post-install: " + e.message, e)
            }
            // The completion record is written only after every check above has succeeded.
            writeInstallRecord(manifest)
            progress.phase = 7
            listener.onProgress(progress.copy())
        } finally {
            // The session is closed and the field cleared even when a step fails.
            session.close()
            this.session = null
        }
    }

    /**
     * Requires the expected manifest and that every regular file in it matches the
     * trusted index by size and hash, with each index entry covered exactly once.
     */
    @Throws(IOException::class)
    fun verifyManifest(manifest: DepotManifest) {
        // Any other manifest GID is rejected before the index is consulted.
        if (manifest.manifestGID != MANIFEST_GID) {
            throw IOException("Unexpected Steam manifest")
        }
        val index = ResourceStore.trustedIndex ?: throw IOException("Trusted resource index not loaded")
        val seen = HashSet<String>()
        for (fileData in manifest.files) {
            val path = ResourceStore.normalizeDepotPath(fileData.fileName)
            if (!ResourceStore.isSafeRelativePath(path)) {
                throw IOException("Unsafe manifest entry")
            }
            if (!ResourceStore.isExcludedFile(path) && !fileData.flags.contains(EDepotFileFlag.Directory)) {
                // code.pbin, matched case-insensitively, is checked under the index key with a
                // .depot suffix.
                val key = if (path.equals("csgo/panorama/code.pbin", ignoreCase = true)) {
                    "csgo/panorama/code.pbin.depot"
                } else {
                    path
                }
                val entry = index[key]
                // An entry must exist, be seen for the first time and match in size; a second
                // manifest entry for the same key fails because seen.add returns false.
                if (entry != null && seen.add(key) && entry.size == fileData.totalSize) {
                    val hash = ChunkDownloader.toHex(fileData.fileHash)
                    if (entry.hash == hash) {
                        continue
                    }
                }
                throw IOException("Manifest disagrees with trusted APK index: $path")
            }
        }
        // Each checked file matched a distinct index entry, so a smaller count means indexed files
        // are missing from the manifest; with 3 index entries and 2 matched, this throws.
        if (seen.size != index.size) {
            throw IOException("Incomplete Steam manifest")
        }
        listener.onMessage("CSNO_RESOURCE trusted manifest: " + seen.size + " files")
    }

    /** Records file count, total size and per-file sizes of the installed depot. */
    @Throws(DepotException::class)
    fun writeInstallRecord(manifest: DepotManifest) {
        // criticalSizes holds only files named in ResourceStore.requiredFiles; sizes holds every
        // counted file.
        val criticalSizes = LinkedHashMap<String, Long>()
        val sizes = LinkedHashMap<String, Long>()
        var totalBytes = 0L
        var fileCount = 0
        for (fileData in manifest.files) {
            val path = ResourceStore.normalizeDepotPath(fileData.fileName)
            // Counts the same files that verifyManifest checks: files that are not excluded and
            // are not directories.
            if (!ResourceStore.isExcludedFile(path) && !fileData.flags.contains(EDepotFileFlag.Directory)) {
                fileCount++
                totalBytes += fileData.totalSize
                sizes[if (path.equals("csgo/panorama/code.pbin", ignoreCase = true)) "csgo/panorama/code.pbin.depot" else path] =
                    fileData.totalSize
                for (name in ResourceStore.requiredFiles) {
                    // Matching is case-insensitive against the depot path, and the size is stored
                    // under the same remapped key used in sizes.
                    if (name.equals(path, ignoreCase = true)) {
                        criticalSizes[if (path.equals("csgo/panorama/code.pbin", ignoreCase = true)) "csgo/panorama/code.pbin.depot" else path] =
                            fileData.totalSize
                    }
                }
            }
        }
        try {
            ResourceStore.writeCompletionMarker(installDir, fileCount, totalBytes, criticalSizes, sizes)
        } catch (e: IOException) {
            // Write failures map to code 10, like the post-install errors.
            throw DepotException(10, e.message, e)
        }
    }

    /**
     * Depot, app and manifest identifiers used in requests and checks; MANIFEST_GID matches the
     * number in the cache file name and the manifest path.
     */
    private companion object {
        const val DEPOT_ID: Int = 731
        const val APP_ID: Int = 730
        const val MANIFEST_GID: Long = 8472803367147551147L
    }
}
