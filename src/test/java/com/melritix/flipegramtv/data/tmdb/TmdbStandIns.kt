package com.melritix.flipegramtv.data.tmdb

import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.BuildConfig
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.poster.PosterManager
import com.melritix.flipegramtv.data.stream.openTestDatabase
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.stubs.remote.RemoteStoreServer
import com.melritix.stubs.tmdb.TmdbServer
import java.io.File

/**
 * The TMDB stand-in and the remote store (master metadata) for one test, with the app pointed at
 * them. The TMDB singletons outlive Robolectric's per-test application, so they start and end
 * empty.
 */
class TmdbStandIns {
    val tmdb = TmdbServer(File("stubs/tmdb/tmdb.json")).startServer()
    private val store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()

    init {
        TmdbRepository.apiBase = tmdb.apiBase
        TmdbRepository.imageBase = tmdb.imageBase
        FirebaseTelemetryManager.baseUrl = store.url
        forgetManagers()
        // Opened again on this test's application, as its start does.
        ManualPosterManager.init(ApplicationProvider.getApplicationContext())
        ManualMetadataManager.init(ApplicationProvider.getApplicationContext())
        openTestDatabase()
    }

    /** What a restart of the app keeps: the database and the preference files, nothing in memory. */
    fun forgetManagers() {
        static(PosterManager::class.java, "INSTANCE", null)
        static(ManualPosterManager::class.java, "prefs", null)
        static(ManualMetadataManager::class.java, "prefs", null)
        (field(ManualMetadataManager::class.java, "memoryCache").get(null) as MutableMap<*, *>).clear()
    }

    fun stop() {
        forgetManagers()
        stopTmdb(tmdb)
        store.stop()
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    private fun static(owner: Class<*>, name: String, value: Any?) = field(owner, name).set(null, value)
}

/**
 * Stops [tmdb] and points the app back at TMDB's defaults: a keep-alive connection to the stopped
 * stand-in can outlive it, and the next test's app would still get its titles.
 */
fun stopTmdb(tmdb: TmdbServer) {
    tmdb.stop()
    TmdbRepository.apiBase = BuildConfig.TMDB_API_BASE
    TmdbRepository.imageBase = BuildConfig.TMDB_IMAGE_BASE
}
