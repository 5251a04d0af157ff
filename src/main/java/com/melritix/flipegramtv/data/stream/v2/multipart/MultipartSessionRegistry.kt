/*
 * Holds process-wide registries, keyed by manifest id, of manifests, optional per-manifest fetcher
 * factories and segment-size overrides, and builds at most one live MultipartSession per id on
 * demand. A manifest must be registered before getOrCreateSession is called, or that call returns
 * null. The stored overrides take precedence over the defaults passed at session creation.
 * unregisterManifest tears down one id, and closeAll tears down every id.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart

import android.content.Context
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal object MultipartSessionRegistry {

    /**
     * All four maps share the manifest id as key, and registerManifest, unregisterManifest and
     * closeAll keep them in step.
     */
    private val manifests = ConcurrentHashMap<String, MultipartManifest>()
    private val sessions = ConcurrentHashMap<String, MultipartSession>()
    private val customFetchers = ConcurrentHashMap<String, (MultipartManifest) -> TelegramPartRangeFetcher>()
    private val customSegmentSizes = ConcurrentHashMap<String, Long>()

    fun registerManifest(
        manifest: MultipartManifest,
        customFetcherFactory: ((MultipartManifest) -> TelegramPartRangeFetcher)? = null,
        customSegmentSize: Long? = null
    ) {
        // Re-registering replaces the manifest and drops any earlier override passed as null, but
        // an already open session is left untouched and keeps its old manifest and fetcher.
        manifests[manifest.manifestId] = manifest
        if (customFetcherFactory != null) {
            customFetchers[manifest.manifestId] = customFetcherFactory
        } else {
            customFetchers.remove(manifest.manifestId)
        }
        if (customSegmentSize != null) {
            customSegmentSizes[manifest.manifestId] = customSegmentSize
        } else {
            customSegmentSizes.remove(manifest.manifestId)
        }
    }

    fun unregisterManifest(manifestId: String) {
        manifests.remove(manifestId)
        customFetchers.remove(manifestId)
        customSegmentSizes.remove(manifestId)
        closeSession(manifestId)
    }

    fun getManifest(manifestId: String): MultipartManifest? {
        return manifests[manifestId]
    }

    fun getOrCreateSession(
        manifestId: String,
        context: Context,
        maxBytes: Long = 8L * 1024L * 1024L,
        onAccessIntent: ((Int, Int) -> Unit)? = null,
        onPlaybackProgress: ((Int, Int) -> Unit)? = null,
        defaultFetcherFactory: (MultipartManifest) -> TelegramPartRangeFetcher
    ): MultipartSession? {
        // Puts the cache in a fixed subfolder of the app cache directory and delegates to the File
        // overload.
        val cacheDir = File(context.cacheDir, "stream_v2_multipart_cache")
        return getOrCreateSession(
            manifestId,
            cacheDir,
            maxBytes,
            onAccessIntent,
            onPlaybackProgress,
            defaultFetcherFactory = defaultFetcherFactory
        )
    }

    fun getOrCreateSession(
        manifestId: String,
        cacheDirectory: File,
        maxBytes: Long = 8L * 1024L * 1024L,
        onAccessIntent: ((Int, Int) -> Unit)? = null,
        onPlaybackProgress: ((Int, Int) -> Unit)? = null,
        defaultFetcherFactory: (MultipartManifest) -> TelegramPartRangeFetcher
    ): MultipartSession? {
        val manifest = manifests[manifestId] ?: return null
        val fetcherFactory = customFetchers[manifestId] ?: defaultFetcherFactory
        // A registered segment size beats maxBytes; for example, a 2 MB override wins over the 8
        // MB default.
        val customSize = customSegmentSizes[manifestId] ?: maxBytes

        // compute runs atomically per key, so concurrent callers for one id share a single
        // session, and a closed one is replaced. When an open session already exists, this
        // caller's callbacks, size and fetcher are ignored.
        return sessions.compute(manifestId) { _, existingSession ->
            if (existingSession == null || existingSession.isSessionClosed()) {
                val cache = MultipartSegmentCache(cacheDirectory)
                val fetcher = fetcherFactory(manifest)
                val rangeReader = MultipartRangeReader(manifest, fetcher)
                MultipartSession(
                    manifest,
                    rangeReader,
                    cache,
                    customSize,
                    onAccessIntent,
                    onPlaybackProgress
                )
            } else {
                existingSession
            }
        }
    }

    fun closeSession(manifestId: String) {
        // Removing first means a concurrent getOrCreateSession builds a fresh session rather than
        // returning the one being closed.
        sessions.remove(manifestId)?.close()
    }

    fun closeAll() {
        // Sessions are closed before the maps are cleared, so after this call no id resolves until
        // it is registered again.
        sessions.values.forEach { it.close() }
        sessions.clear()
        manifests.clear()
        customFetchers.clear()
        customSegmentSizes.clear()
    }

    fun getActiveSession(manifestId: String): MultipartSession? {
        return sessions[manifestId]
    }

    fun getAllManifestIds(): List<String> {
        // Returns a snapshot list, so later registrations do not change it.
        return Collections.list(manifests.keys())
    }
}
