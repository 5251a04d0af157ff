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
    // ── Navegación reactiva centralizada (StateFlow backend)
    val _currentScreen = MutableStateFlow<AppScreen>(AppScreen.PROFILES)

        /**
         * A saga channel is never reported as a series, even when its name contains "serie" or it
         * is a forum. Unofficial channels and channels with no matching entry also return false.
         */
        fun isSeriesChannel(channelId: Long, channelName: String): Boolean {
            if (!isOfficialChannel(channelId)) return false
            if (isSagasChannel(channelId, channelName)) return false
            val officials = _officialChannels.value.ifEmpty {
                FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
            }
            // Ids match exactly, by absolute value, or after dropping a leading "100" from the
            // absolute value. For example, -1001234 gives "1001234", then "1234", which matches a
            // stored 1234. If nothing matches, the id is looked up in BUNKER_TO_PROD_MAP.
            val entry = officials.find {
                it.id == channelId ||
                Math.abs(it.id) == Math.abs(channelId) ||
                Math.abs(it.id).toString().removePrefix("100") ==
                Math.abs(channelId).toString().removePrefix("100")
            } ?: BUNKER_TO_PROD_MAP[channelId]?.let { prodId -> officials.find { it.id == prodId } }
            ?: return false

            val normCat = entry.category.lowercase().trim()
            // These categories are never series, whatever the channel name says.
            if (normCat in listOf(
                    "pelicula",
                    "peliculas",
                    "clasicos",
                    "cine8090",
                    "general",
                    "sagas",
                    "saga",
                    "musica",
                    "conciertos",
                    "documentales"
                )
            ) return false
            if (entry.name.contains("saga", ignoreCase = true)) return false
            // Reached only for categories outside the list above. "series"/"serie", any forum
            // channel, or a name containing "serie" or "novela" counts as a series.
            return normCat in listOf(
                "series",
                "serie"
            ) || entry.isForum || entry.name.contains(
                "serie",
                ignoreCase = true
            ) || entry.name.contains(
                "novela",
                ignoreCase = true
            )
        }

        // ── Referencia al cliente de Telegram ──
        val clientManager = TelegramClientManager(application)
        val channelSyncJobManager = ChannelSyncJobManager()

        // ── Gestión de Tareas de Segundo Plano para evitar colisiones ──
        var activeSyncJob: Job? = null
        var enrichmentJob: Job? = null
        var fullSyncJob: Job? = null
        var rescheduleEnrichmentJob: Job? = null

        var tabBeforeChannelSelector: String? = null
        var settingsIndexBeforeChannelSelector: Int? = null

        var lastFocusedMovieId by mutableStateOf<String?>(null)

        /**
         * Skipped when activeChannelId is 0. Both the welcome and hero blobs must be cached, or
         * nothing is preloaded. Failures are logged and never rethrown.
         */
        fun loadColdDiskCache() {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val channelId = activeChannelId
                    if (channelId != 0L) {
                        val cachedWelcome = AppPreferences.getKvCache(getApplication(), "last_static_welcome_$channelId")
                        val cachedHero = AppPreferences.getKvCache(getApplication(), "last_static_hero_$channelId")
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
                val isPlusOnly = !FlipelandRoomProvider.isInitialized()
                val seriesId = seriesItem.id
                val title = seriesItem.title
                val chatId = seriesItem.activeChatId

                // Without the Room provider, the API is the only source. Otherwise the local store
                // is tried first, and the API is called only when it returns no episodes.
                val episodesList = if (isPlusOnly) {
                    clientManager.getSeriesEpisodes(seriesId, title, chatId)
                } else {
                    val isCollection = seriesItem.isPlusMedia || seriesId.contains("_record_")
                    
                    // Collections and "_record_" items have their episodes removed from the store
                    // and publish an empty list.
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

                // Only non-empty results are written to activeSeriesEpisodesCacheMap. An empty
                // result clears the visible list but leaves any earlier cache entry for this
                // series untouched.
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
         * Navigation memory and sync jobs are cleared synchronously. Storage wipe, entitlement
         * reset and client logout then run in that order on IO.
         */
        fun logout(clearDatabase: Boolean = true) {
            tabBeforeChannelSelector = null
            settingsIndexBeforeChannelSelector = null
            channelSyncJobManager.cancelAll("Usuario cerró sesión")
            viewModelScope.launch(Dispatchers.IO) {
                if (clearDatabase) {
                    FlipelandRoomProvider.clearAll()
                    getApplication<Application>().getSharedPreferences(
                        AppPreferences.PREFS_NAME,
                        android.content.Context.MODE_PRIVATE
                    )
                        .edit { clear() }
                }
                EntitlementManager.resetForLogout("logout")
                clientManager.logOut()
            }
        }

        fun mapEntitiesToSectionItems(sectionKey: String, entities: List<ChannelMediaCacheEntity>): ArrayList<MediaItem> {
            val officials = _officialChannels.value.ifEmpty {
                FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
            }
            val normKey = sectionKey.lowercase()
            val isSeries = normKey in listOf("series", "serie")
            val isSagas = normKey in listOf("sagas", "saga")
            val isCollection = normKey in listOf("personal_collections", "colecciones")
            val isConcert = normKey in listOf("concerts", "conciertos", "musica")
            // Secciones que agrupan varias piezas bajo un mismo título
            val isGrouped = isSeries || isSagas || isCollection
            // If any real forum topic is present, grouped sections keep only forum topics. This
            // drops topic 1 and "General"/"#General" threads.
            val hasForumTopics = entities.any { it.isForumTopic && it.id.contains("_topic_") }

            val filtered: List<ChannelMediaCacheEntity> = if (isGrouped) {
                if (hasForumTopics) {
                    entities.filter {
                        it.isForumTopic && it.id.contains("_topic_") && it.topicId != 1 &&
                            it.title.trim() != "General" && it.title.trim() != "#General"
                    }
                } else {
                    // Without forum topics, an entry is kept only if it is a forum topic or has
                    // topicId 0. Topic 1 and "General"/"#General" titles are still dropped.
                    entities.filter {
                        !((!it.isForumTopic && it.topicId != 0) || it.topicId == 1 ||
                            it.title.trim() == "General" || it.title.trim() == "#General")
                    }
                }
            } else {
                filterSubsumedMultipartEntities(entities)
            }

            val mapped = filtered.map { entity ->
                val item = entity.toMediaItem()
                val resolvedChannelName = resolveChannelName(item.chatId, item.channelName, officials)
                // A durationText of "Serie" outside grouped sections becomes "Película", so plain
                // sections never label items as series.
                val typeLabel = when {
                    isSeries -> "Serie"
                    isSagas -> "Saga"
                    isCollection -> "Colección"
                    isConcert -> "Concierto"
                    else -> item.durationText.takeIf { it != "Serie" } ?: "Película"
                }
                // Collections are flagged isSeries, so they open like a series even though their
                // label is "Colección".
                item.copy(
                    durationText = typeLabel,
                    isSeries = isSeries || isCollection,
                    channelName = resolvedChannelName,
                    isForumTopic = (isGrouped && hasForumTopics) || item.isForumTopic
                )
            }

            // Fuera de las secciones agrupadas se descartan los archivos sin título propio
            val visible = mapped.filterTo(ArrayList()) {
                // Grouped sections keep untitled "Video " / "Video_" files, because consolidation
                // groups them under a series title.
                isGrouped || (!it.title.startsWith("Video ", ignoreCase = true) &&
                    !it.title.startsWith("Video_", ignoreCase = true))
            }
            if (isGrouped) {
                return consolidateSeriesItems(visible)
            }
            return visible
        }

        val sectionItemsCache = ConcurrentHashMap<String, Any>()
        val derivedSectionCache = ConcurrentHashMap<String, Any>()

    val _navStack = MutableStateFlow(listOf(NavEntry(AppScreen.PROFILES)))

    fun navigateTo(screen: AppScreen) {
        // While SPLASH_LOADING is current, every other target is ignored.
        if (_currentScreen.value == AppScreen.SPLASH_LOADING && screen != AppScreen.SPLASH_LOADING) {
            // SPLASH_LOADING solo puede abandonarse mediante finishIntro(), autorizado por la IntroScreen.
            Log.w("MainViewModel", "navigateTo($screen) bloqueado: la pantalla actual es SPLASH_LOADING (solo la Intro puede autorizar su salida vía finishIntro)")
            return
        }
        when (screen) {
            // Root screens replace the whole stack, so Back cannot return past them.
            AppScreen.PROFILES, AppScreen.LOADING, AppScreen.QR_LOGIN ->
                replaceNavStack(listOf(NavEntry(screen)))
            AppScreen.CATALOG_HOME ->
                replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
            AppScreen.SEARCH -> {
                // Si ya estamos en búsqueda, no duplicar
                if (_navStack.value.lastOrNull()?.screen != AppScreen.SEARCH)
                    pushNav(NavEntry(AppScreen.SEARCH))
            }
            else -> pushNav(NavEntry(screen))
        }
    }

    val _activeSeriesItem = MutableStateFlow<MediaItem?>(null)
    val _selectedMovieItem = MutableStateFlow<MediaItem?>(null)
    @Volatile
    var isPlayerMenuOpen = false

    // Screen restored as context when exiting the player.
    var screenBeforePlayer: AppScreen = AppScreen.CATALOG_HOME

    // Contador one-shot: incrementado cada vez que una DetailScreen se cierra.
    val _detailClosedEvent = MutableStateFlow(0)

    /**
     * A counter instead of a boolean, because StateFlow drops equal values. Each increment is a
     * distinct value that collectors receive.
     */
    fun notifyDetailClosed() {
        _detailClosedEvent.value++
    }

    public override fun onCleared() {
        // Cleared only if it still points to this instance, so a newer ViewModel registered
        // meanwhile is not wiped.
        if (instance === this) {
            instance = null
        }
        channelSyncJobManager.cancelAll("MainViewModel onCleared")
        activeSyncJob?.cancel()
        enrichmentJob?.cancel()
        fullSyncJob?.cancel()
    }

    fun onExitPlayer(toExternalPlayer: Boolean) {
        isPlayerMenuOpen = false
        // Playback counts as external if any of the three sources says so. In that case the
        // download and watchdog are left running.
        val isExternal = toExternalPlayer || MainActivity.isExternalPlayerActive ||
            LocalStreamingServerV2.isExternalPlaybackActive()
        val session = _activePlaybackSession.value
        val fileId = session?.fileId ?: 0
        if (!isExternal) {
            clientManager.stopStorageWatchdog()
            if (fileId != 0) {
                viewModelScope.launch(Dispatchers.IO) {
                    clientManager.cancelDownload(fileId)
                }
            }
        } else {
            // La sesión se conserva para que el reproductor externo siga leyendo los fragmentos
            Log.i("MainViewModel", "onExitPlayer: Salida hacia reproductor externo (VLC). Preservando sesión fid=$fileId y fragmentos V2.")
        }
        // PLAYER is popped before reading the top, so the top is the screen the user returns to.
        if (_navStack.value.lastOrNull()?.screen == AppScreen.PLAYER) {
            popNav()
        }
        val top = _navStack.value.lastOrNull()
        if (top != null) {
            when (top.screen) {
                AppScreen.MOVIE_DETAIL -> {
                    // Detail state is restored from the entry payload only when it was lost, so an
                    // item still held is never overwritten.
                    if (_selectedMovieItem.value == null) {
                        _selectedMovieItem.value = top.payload as? MediaItem
                    }
                    _activeSeriesItem.value = null
                }
                AppScreen.SERIES_DETAIL -> {
                    if (_activeSeriesItem.value == null) {
                        val item = top.payload as? MediaItem
                        _activeSeriesItem.value = item
                        // Episodes are reloaded only when the list is empty, to avoid refetching
                        // on a normal return.
                        if (item != null && _activeSeriesEpisodes.value.isEmpty()) {
                            loadSeriesEpisodes(item)
                        }
                    }
                    _selectedMovieItem.value = null
                }
                else -> {
                    _selectedMovieItem.value = null
                    _activeSeriesItem.value = null
                    // Leaving to a non-detail screen also counts as closing the detail.
                    _detailClosedEvent.value++
                }
            }
            screenBeforePlayer = top.screen
        } else {
            // An empty stack is rebuilt as CATALOG_HOME, so the UI always has a screen to show.
            Log.e("MainViewModel", "onExitPlayer: navStack quedó vacío de forma anómala. Restaurando raíz CATALOG_HOME.")
            replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
            screenBeforePlayer = AppScreen.CATALOG_HOME
            _detailClosedEvent.value++
        }
        _playbackDismissedEvent.value++
        val destination = top?.screen ?: AppScreen.CATALOG_HOME
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "PLAYER_EXIT: destino=$destination mediaId=${session?.mediaId} lastFocusedRowKey=$lastFocusedRowKey lastFocusedMovieId=$lastFocusedMovieId")
        // The session is cleared last, so the log above can still read its mediaId.
        if (!isExternal) {
            _activePlaybackSession.value = null
        }
    }

    fun onTrimMemoryTriggered() {
        Log.w("MainViewModel", "onTrimMemoryTriggered: cancelando enriquecimiento y liberando cachés en memoria...")
        enrichmentJob?.cancel()
        enrichmentJob = null
        sectionItemsCache.clear()
        derivedSectionCache.clear()
        // Any pending restart is cancelled before a new one is launched, so at most one enrichment
        // restart is scheduled.
        rescheduleEnrichmentJob?.cancel()
        rescheduleEnrichmentJob = viewModelScope.launch(Dispatchers.Default) {
            startEnrichment()
        }
    }

    fun performExitCacheCleanup() {
        // Cleanup is skipped during external playback, because the external player may still be
        // reading cached fragments.
        if (!LocalStreamingServerV2.isExternalPlaybackActive() && !MainActivity.isExternalPlayerActive) {
            // Ámbito propio: la limpieza debe completarse aunque el ViewModel se destruya
            CoroutineScope(Dispatchers.IO).launch {
                clientManager.cleanupCacheOnExit()
            }
            return
        }
        Log.i("MainViewModel", "performExitCacheCleanup omitido: reproducción externa (VLC) activa")
    }

    // ── Gestión de Series Activas e Historial de Reproducción ──
    val _activeSeriesEpisodes = MutableStateFlow<List<MediaItem>>(emptyList())
    val _activePlaybackSession = MutableStateFlow<PlaybackSession?>(null)

    // Contador one-shot: incrementado cada vez que PlayerScreen se cierra.
    val _playbackDismissedEvent = MutableStateFlow(0)

    // ── Aislamiento Blindado: Estado y fallback de canales oficiales ──
    val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())

    /**
     * Uses the same id matching as isSeriesChannel. A channel counts as a saga if its category is
     * "saga"/"sagas" or its name contains "saga".
     */
    fun isSagasChannel(channelId: Long, channelName: String): Boolean {
        if (!isOfficialChannel(channelId)) return false

        val officials = _officialChannels.value.ifEmpty { 
            FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS 
        }
        val managedChannel = officials.find { 
            it.id == channelId || 
            Math.abs(it.id) == Math.abs(channelId) ||
            Math.abs(it.id).toString().removePrefix("100") == Math.abs(channelId).toString().removePrefix("100")
        } ?: BUNKER_TO_PROD_MAP[channelId]?.let { prodId -> officials.find { it.id == prodId } }

        if (managedChannel != null) {
            val cat = managedChannel.category.lowercase().trim()
            return cat == "sagas" || cat == "saga" || managedChannel.name.contains("saga", ignoreCase = true)
        }

        return false
    }

    companion object {
        @Volatile
        @JvmField
        var instance: MainViewModel? = null

        // Equivalencias de canales de respaldo (búnker) hacia los canales de producción
        @JvmField
        val BUNKER_TO_PROD_MAP: Map<Long, Long> = emptyMap()
    }
}
