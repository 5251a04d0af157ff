/*
 * Loads cached static content for the active channel, looks up a series' episodes and logs the
 * user out, with all I/O work launched in viewModelScope on Dispatchers.IO. loadColdDiskCache
 * reads two key-value cache entries for the channel and hands them to MediaRepository together.
 * loadSeriesEpisodes picks an episode source, then switches to the main dispatcher to publish the
 * result to _activeSeriesEpisodes and store it in the per-series map. logout clears the selector
 * state and cancels sync jobs at once, and only then launches the I/O cleanup and the client
 * logout.
 */
package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.telegram.ChannelSyncJobManager
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * Nothing is preloaded when activeChannelId is 0 or when either cache entry is missing,
         * and any exception is only logged.
         */
        fun loadColdDiskCache() {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val channelId = activeChannelId
                    if (channelId != 0L) {
                        val cachedWelcome = AppPreferences.getKvCache(getApplication(), "last_static_welcome_$channelId")
                        val cachedHero = AppPreferences.getKvCache(getApplication(), "last_static_hero_$channelId")
                        // Both entries must exist, so MediaRepository.preloadColdCache gets a
                        // matching pair or is not called at all.
                        if (cachedWelcome != null && cachedHero != null) {
                            RepositoryProtectionLogger.i("MainViewModel", "Carga en infraestructura diferida de caches estáticos residuales desde SQLite...")
                            MediaRepository.preloadColdCache(
                                String(cachedWelcome, Charsets.UTF_8),
                                String(cachedHero, Charsets.UTF_8)
                            )
                        }
                    }
                } catch (e: Exception) {
                    RepositoryProtectionLogger.e("MainViewModel", "Fallo en carga diferida de recuperación de caches estáticos: ${e.message}")
                }
            }
        }

        // ── Caché de episodios por serie ──
        val activeSeriesEpisodesCacheMap = ConcurrentHashMap<String, MutableList<MediaItem>>()

        fun loadSeriesEpisodes(seriesItem: MediaItem) {
            viewModelScope.launch(Dispatchers.IO) {
                // When FlipelandRoomProvider is not initialized, clientManager is the only source
                // of episodes.
                val isPlusOnly = !FlipelandRoomProvider.isInitialized()
                val seriesId = seriesItem.id
                val title = seriesItem.title
                val chatId = seriesItem.activeChatId

                val episodesList = if (isPlusOnly) {
                    clientManager.getSeriesEpisodes(seriesId, title, chatId)
                } else {
                    // For example, an id such as "a_record_2" counts as a collection even when
                    // isPlusMedia is false.
                    val isCollection = seriesItem.isPlusMedia || seriesId.contains("_record_")
                    
                    if (isCollection) {
                        // Una colección es una película única contenida: no tiene episodios
                        removeEpisodesFromBunker(seriesId, null)
                        emptyList()
                    } else {
                        // 1. Consultar el búnker únicamente con información de la serie
                        val filtered = FlipelandRoomProvider.getSeriesEpisodes(
                            seriesId = seriesId,
                            grouping = seriesItem.grouping,
                            initialTitle = title
                        )
                        
                        // clientManager is queried only when the local lookup returns no episodes.
                        if (filtered.isNotEmpty()) {
                            filtered
                        } else {
                            // 2. Búsqueda desde la API
                            clientManager.getSeriesEpisodes(
                                initialSeriesId = seriesId,
                                initialSeriesTitle = title,
                                channelId = chatId
                            )
                        }
                    }
                }

                // Both branches publish on the main dispatcher; an empty list resets the flow but
                // does not clear the cached entry.
                if (episodesList.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        _activeSeriesEpisodes.value = episodesList
                        activeSeriesEpisodesCacheMap[seriesId] = episodesList.toMutableList()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        _activeSeriesEpisodes.value = emptyList()
                    }
                }
            }
        }

        /**
         * Sync jobs are cancelled synchronously, before the coroutine that clears data is
         * launched.
         */
        fun logout(clearDatabase: Boolean = true) {
            tabBeforeChannelSelector = null
            settingsIndexBeforeChannelSelector = null
            channelSyncJobManager.cancelAll("Usuario cerró sesión")
            viewModelScope.launch(Dispatchers.IO) {
                // With clearDatabase false, the stored data and preferences stay, but the
                // entitlement reset and client logout still run.
                if (clearDatabase) {
                    FlipelandRoomProvider.clearAll()
                    getApplication<Application>().getSharedPreferences(
                        AppPreferences.PREFS_NAME,
                        android.content.Context.MODE_PRIVATE
                    )
                        .edit { clear() }
                }
                // Runs after the optional wipe, so by the time clientManager.logOut is called the
                // local data is already cleared.
                EntitlementManager.resetForLogout("logout")
                clientManager.logOut()
            }
        }
}
