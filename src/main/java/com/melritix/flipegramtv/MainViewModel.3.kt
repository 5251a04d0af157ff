package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telemetry.UserProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var screenBeforeDetail: AppScreen? = null
    private val _currentScreen = MutableStateFlow(AppScreen.AUTH)
    private val _isManualSyncing = MutableStateFlow(false)
    private val _manualSyncStatusText = MutableStateFlow("Buscando novedades en Telegram...")
    private val _navStack = MutableStateFlow<List<NavEntry>>(listOf(NavEntry(AppScreen.AUTH)))
    private val _selectedMovieItem = MutableStateFlow<MediaItem?>(null)
    private val _activeSeriesItem = MutableStateFlow<MediaItem?>(null)
    private val syncGeneration = AtomicLong()
    private var activeSyncJob: Job? = null
    private var fullSyncJob: Job? = null

    var lastFocusedIndex: Int? by mutableStateOf(null)

    private fun isAnimeItem(item: MediaItem): Boolean {
        // An item counts as anime if either its channel name or any of its genres contains
        // "anime", in any case.
        if (item.channelName.contains("anime", ignoreCase = true)) {
            return true
        }
        return item.genres.any { it.contains("anime", ignoreCase = true) }
    }

    private fun isOfficialItem(item: MediaItem): Boolean = isOfficialChannel(item.chatId)

    suspend fun getFullCatalogForSection(section: String): List<MediaItem> = withContext(Dispatchers.IO) {
        repository.getFullCatalogForSection(section)
    }

    fun openMovieDetail(item: MediaItem, previousScreen: AppScreen = _currentScreen.value) {
        val idx = lastFocusedIndex
        val rowKey = lastFocusedRowKey
        val id = item.id
        lastFocusedMovieId = item.id
        if (idx != null) {
            lastFocusedIndex = idx
        }
        // The return target is only recorded from non-detail screens, so opening one detail from
        // another still returns to the original list.
        if (previousScreen != AppScreen.MOVIE_DETAIL &&
            previousScreen != AppScreen.SERIES_DETAIL &&
            previousScreen != AppScreen.PLAYER
        ) {
            screenBeforeDetail = previousScreen
        }
        // Clearing the series keeps only one detail item selected at a time.
        _activeSeriesItem.value = null
        _selectedMovieItem.value = item

        // Re-check the opened item in the background
        val visibleItems = listOf(item)
        if (visibleItems.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.verifyItems(visibleItems)
            }
        }
        pushNav(NavEntry(AppScreen.MOVIE_DETAIL, item, rowKey, id, idx ?: lastFocusedIndex))
    }

    fun selectSeries(
        item: MediaItem,
        previousScreen: AppScreen = _navStack.value.lastOrNull()?.screen ?: AppScreen.CATALOG_HOME
    ) {
        val idx = lastFocusedIndex
        val rowKey = lastFocusedRowKey
        val id = item.id
        lastFocusedMovieId = item.id
        if (idx != null) {
            lastFocusedIndex = idx
        }
        if (previousScreen != AppScreen.MOVIE_DETAIL &&
            previousScreen != AppScreen.SERIES_DETAIL &&
            previousScreen != AppScreen.PLAYER
        ) {
            screenBeforeDetail = previousScreen
        }
        _selectedMovieItem.value = null
        _activeSeriesItem.value = item
        pushNav(NavEntry(AppScreen.SERIES_DETAIL, item, rowKey, id, idx ?: lastFocusedIndex))
        loadSeriesEpisodes(item)
    }

    fun triggerManualSync() {
        // While a manual sync runs, repeated requests are dropped rather than restarting it.
        if (_isManualSyncing.value) {
            Log.d(
                "MainViewModel",
                "triggerManualSync: ya existe una sincronizaci\u00f3n manual activa, ignorando petici\u00f3n duplicada."
            )
            return
        }
        // Each manual sync takes a new generation number. Older jobs compare against it so they
        // stop early and never reset state that belongs to a newer sync.
        val generation = syncGeneration.incrementAndGet()
        val previousJob = activeSyncJob
        activeSyncJob = null
        fullSyncJob?.cancel()
        _isManualSyncing.value = true
        _manualSyncStatusText.value = "Buscando novedades en Telegram..."

        val job = viewModelScope.launch(Dispatchers.IO) {
            try {
                // The previous job is cancelled and awaited inside the new job, so two syncs never
                // read chats at the same time and the caller never blocks.
                previousJob?.cancelAndJoin()

                // An early return still runs the finally block, so the syncing flag is cleared.
                if (!repository.isTdLibReady.value) {
                    Log.w("MainViewModel", "⚠ Sync manual omitido: TDLib aún no está listo")
                    return@launch
                }

                _manualSyncStatusText.value = "Buscando novedades en Telegram..."

                // The linked map keeps the entries' order, so chats are read in the order they
                // were listed.
                val syncTargets = linkedMapOf<Long, String>()
                syncTargets.putAll(_ownOfficialChatEntries.value)

                if (syncTargets.isEmpty()) {
                    return@launch
                }

                // The set is cleared before the loop and filled one chat at a time, so it only
                // holds chats finished in this run.
                synchronized(syncedChatIds) {
                    syncedChatIds.clear()
                }

                var completed = 0
                for ((chatId, title) in syncTargets) {
                    // A newer sync has started, so the remaining chats are left for it.
                    if (syncGeneration.get() != generation) {
                        break
                    }
                    _manualSyncStatusText.value = "Leyendo $title..."

                    repository.syncChatExhaustively(chatId = chatId)
                    synchronized(syncedChatIds) {
                        syncedChatIds.add(chatId)
                    }
                    completed++
                }
                // The cache is refreshed once after the loop, even when the loop stopped early.
                forceCacheRefresh()
                Log.i("MainViewModel", "Sincronizacion manual finalizada — canales procesados: $completed")
            } catch (error: CancellationException) {
                Log.w("MainViewModel", "⚠ Sync manual cancelado")
                // Rethrown so cancellation still propagates; otherwise the Throwable catch below
                // would swallow it.
                throw error
            } catch (throwable: Throwable) {
                Log.e("MainViewModel", "✗ Error en sync manual: ${throwable.message}", throwable)
            } finally {
                // Only the job whose generation is still current clears the flag and job
                // references. A superseded job ending late leaves the newer sync's state alone.
                if (syncGeneration.get() == generation) {
                    _isManualSyncing.value = false
                    activeSyncJob = null
                    fullSyncJob = null
                }
            }
        }
        activeSyncJob = job
        fullSyncJob = job
    }

    companion object {
        @JvmStatic
        fun consolidateSeriesItems(items: List<MediaItem>): List<MediaItem> {
            // Topic 1 and topics titled "General" or "#General" are never treated as series.
            val filtered = items.filter {
                it.topicId != 1 &&
                    !it.id.endsWith("_topic_1") &&
                    it.title.trim() != "General" &&
                    it.title.trim() != "#General"
            }

            val forumTopics = filtered.filter { it.isForumTopic }
            // When any forum topic exists, only forum topics are returned and all other items are
            // dropped.
            if (forumTopics.isNotEmpty()) {
                return forumTopics
                    .groupBy { TitleParser.extractCleanSeriesTitle(it.title).lowercase(Locale.ROOT).trim() }
                    .map { (_, group) ->
                        if (group.size != 1) {
                            val representative = group.firstOrNull { it.posterUrl.isNotEmpty() } ?: group.first()
                            var cleanTitle = TitleParser.extractCleanSeriesTitle(representative.title)
                            // Topic ids 0 and 1 are excluded, and duplicates are removed in
                            // first-seen order. For example, ids 5, 0, 5, 7 become [5, 7].
                            val topicIds = group.map { it.topicId }
                                .filter { it != 0 && it != 1 }
                                .toMutableSet()
                                .toList()
                            if (cleanTitle.isBlank()) {
                                cleanTitle = representative.title
                            }
                            var overview = representative.overview
                            if (overview.isBlank()) {
                                // For two distinct topic ids the overview reads "Serie completa (2
                                // temas/temporadas)".
                                overview = "Serie completa (${topicIds.size} temas/temporadas)"
                            }
                            representative.copy(
                                title = cleanTitle,
                                overview = overview,
                                isSeries = true,
                                isForumTopic = true,
                                topicIds = topicIds
                            )
                        } else {
                            val single = group.first()
                            var cleanTitle = TitleParser.extractCleanSeriesTitle(single.title)
                            if (cleanTitle.isBlank()) {
                                cleanTitle = single.title
                            }
                            single.copy(
                                title = cleanTitle,
                                isSeries = true,
                                isForumTopic = true,
                                topicIds = if (single.topicId != 0) listOf(single.topicId) else emptyList()
                            )
                        }
                    }
            }

            return filtered
                .groupBy { item ->
                    var key = TitleParser.extractCleanSeriesTitle(item.title).lowercase(Locale.ROOT).trim()
                    // Very short clean titles group by the full title instead
                    if (key.length <= 2) {
                        key = item.title.lowercase(Locale.ROOT).trim()
                    }
                    key
                }
                .map { (_, group) ->
                    if (group.size != 1) {
                        // The first item with a poster stands for the group, falling back to the
                        // first item.
                        val representative = group.firstOrNull { it.posterUrl.isNotEmpty() } ?: group.first()
                        var cleanTitle = TitleParser.extractCleanSeriesTitle(representative.title)
                        if (cleanTitle.isBlank()) {
                            cleanTitle = representative.title
                        }
                        var overview = representative.overview
                        if (overview.isBlank()) {
                            overview = "Serie (${group.size} episodios)"
                        }
                        representative.copy(title = cleanTitle, overview = overview, isSeries = true)
                    } else {
                        group.first().copy(isSeries = true)
                    }
                }
        }

        @JvmStatic
        fun normalizeForMatch(name: String): String {
            // Only leading characters are stripped. Letters, including accented Spanish vowels and
            // ñ, and digits stop the match, so "## Dune" becomes "Dune" before lowercasing.
            val pattern = Pattern.compile("^[^a-zA-Z0-9\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da\u00f1\u00d1]+")
            val stripped = pattern.matcher(name).replaceAll("")
            // The fixed suffix is removed case-insensitively before trimming and lowercasing.
            return stripped.replace(" - TeVeDEMO", "", ignoreCase = true).trim().lowercase(Locale.ROOT)
        }

        @JvmStatic
        fun isCategoryAllowedForProfile(category: String, profile: UserProfile) {
        }

        @JvmStatic
        fun logSyncTrace(chatId: Long, stage: String, detail: String) {
            Log.i("SYNC_CYCLE", "[$stage] chatId=$chatId $detail")
        }
    }
}
