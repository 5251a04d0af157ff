package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _navStack = MutableStateFlow(listOf(NavEntry(AppScreen.CATALOG_HOME)))
    val _categories  = MutableStateFlow<List<MediaCategory>>(emptyList())
    private val _selectedChannelIds = MutableStateFlow<Set<Long>>(emptySet())
    private val _draftChannelIds = MutableStateFlow<Set<Long>?>(null)
    @Volatile
    private var _channelEditSnapshot: Set<Long>? = null
    private val _activeSeriesItem = MutableStateFlow<MediaItem?>(null)
    private val _selectedMovieItem = MutableStateFlow<MediaItem?>(null)
    private var screenBeforeDetail  = AppScreen.CATALOG_HOME
    private val _detailClosedEvent = MutableStateFlow(0)
    private val _selectedGridCategory = MutableStateFlow<MediaCategory?>(null)
    private val _fullGridItems  = MutableStateFlow<List<MediaItem>>(emptyList())
    private var gridOriginMovieId: String? = null
    private var gridOriginRowKey: String? = null
    private val _activeSeriesEpisodes  = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())
    private val app = getApplication<TeveFlipeApp>()
    var lastFocusedIndex by mutableStateOf<Int?>(null)
    private val channelMediaCacheDao: ChannelMediaCacheDao = app.database.channelMediaCacheDao()

    fun applyEnrichedItems(items: List<MediaItem>) {
        Log.i("MainViewModel",
            "applyEnrichedItems: aplicando ${items.size} carátulas/títulos enriquecidos...")

        // If the same id appears twice in items, the last one wins.
        val enrichedMap = items.associateBy { it.id }

        // Aplica los metadatos enriquecidos a una lista; devuelve null si ningún item cambió
        fun applyToList(list: List<MediaItem>): List<MediaItem>? {
            var changed = false
            val result = list.map { item ->
                val meta = enrichedMap[item.id] ?: return@map item
                changed = true
                // Display fields always take the enriched values. A multipart item keeps its own
                // duration, an existing multipartJson is never replaced, and a multipart item
                // keeps its fileSize when it is larger. For example, a local size of 3 GB against
                // an enriched 1.5 GB keeps 3 GB. A non-multipart item always takes the enriched
                // size.
                item.copy(
                    title = meta.title,
                    overview = meta.overview,
                    posterUrl = meta.posterUrl,
                    backdropUrl = meta.backdropUrl,
                    releaseYear = meta.releaseYear,
                    rating = meta.rating,
                    genres = meta.genres,
                    director = meta.director,
                    cast = meta.cast,
                    isSeries = meta.isSeries,
                    durationText = if (!item.multipartJson.isNullOrBlank()) item.durationText else meta.durationText,
                    multipartJson = item.multipartJson ?: meta.multipartJson,
                    fileSize = if (item.multipartJson != null && item.fileSize > meta.fileSize) item.fileSize else meta.fileSize
                )
            }
            // Returning null when nothing matched lets callers keep the existing category or list
            // object.
            return if (changed) result else null
        }

        // Actualizar categorías (sólo se copian las que cambiaron)
        val updatedCategories = _categories.value.map { category ->
            applyToList(category.items)?.let { category.copy(items = it) } ?: category
        }
        _categories.value = updatedCategories

        // Actualizar grilla completa si tiene items
        val currentGrid = _fullGridItems.value
        if (currentGrid.isNotEmpty()) {
            // The grid is replaced only when at least one of its items was enriched.
            applyToList(currentGrid)?.let { _fullGridItems.value = it }
        }

        // Actualizar detalle abierto de película
        val currentMovie = _selectedMovieItem.value
        // The open movie detail gets the same merge rules, so the screen updates without reopening
        // it.
        if (currentMovie != null && enrichedMap.containsKey(currentMovie.id)) {
            val meta = enrichedMap[currentMovie.id]!!
            _selectedMovieItem.value = currentMovie.copy(
                title = meta.title,
                overview = meta.overview,
                posterUrl = meta.posterUrl,
                backdropUrl = meta.backdropUrl,
                releaseYear = meta.releaseYear,
                rating = meta.rating,
                genres = meta.genres,
                director = meta.director,
                cast = meta.cast,
                isSeries = meta.isSeries,
                durationText = if (!currentMovie.multipartJson.isNullOrBlank()) currentMovie.durationText else meta.durationText,
                multipartJson = currentMovie.multipartJson ?: meta.multipartJson,
                fileSize = if (currentMovie.multipartJson != null && currentMovie.fileSize > meta.fileSize) currentMovie.fileSize else meta.fileSize
            )
        }

        // Persistir en Room en segundo plano sin bloquear la UI
        viewModelScope.launch(Dispatchers.IO) {
            // UI state is already updated at this point. The Room write runs afterwards on IO and
            // is cancelled if the ViewModel is cleared.
            persistEnrichedItems(items)
        }
    }

    /**
     * Only rows already cached under the same id are updated; unknown ids are skipped, never
     * inserted. Lookups run concurrently, and awaitAll fails the whole batch if one throws. Unlike
     * the in-memory merge, fileSize is not touched here.
     */
    private suspend fun persistEnrichedItems(items: List<MediaItem>) {
        coroutineScope {
            items.map { meta ->
                async {
                    val existing = channelMediaCacheDao.getByTelegramId(meta.id)
                    if (existing != null) {
                        channelMediaCacheDao.updateCache(
                            existing.copy(
                                title = meta.title,
                                overview = meta.overview,
                                posterUrl = meta.posterUrl,
                                backdropUrl = meta.backdropUrl,
                                releaseYear = meta.releaseYear,
                                rating = meta.rating,
                                genres = meta.genres,
                                director = meta.director,
                                cast = meta.cast,
                                durationText = if (!existing.multipartJson.isNullOrBlank()) existing.durationText else meta.durationText,
                                isSeries = meta.isSeries,
                                multipartJson = existing.multipartJson ?: meta.multipartJson
                            )
                        )
                    }
                }
            }.awaitAll()
        }
    }

    fun buildCategoryTitle(chatId: Long, realTitle: String, isSeries: Boolean): String {
        // An empty live list falls back to the built-in official channel list.
        val liveChannels = _officialChannels.value.ifEmpty {
            FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
        }
        // Se prioriza el nombre del canal oficial; si no, el título real o un nombre genérico.
        val resolvedName = liveChannels.firstOrNull { it.id == chatId }?.name
            ?: realTitle.ifBlank { "Canal $chatId" }

        return when {
            // The Sagas check comes first, so a Sagas channel flagged as series still gets the
            // Sagas label. The emoji prefix is never added twice.
            isSagasChannel(chatId, resolvedName) ->
                if (resolvedName.startsWith("🪐")) resolvedName else "🪐 Sagas: $resolvedName"
            isSeries -> when {
                // This is reachable only when a matching official channel has a blank name,
                // because a blank realTitle already became "Canal <id>".
                resolvedName.isBlank() -> "Series"
                resolvedName.startsWith("📺") -> resolvedName
                else -> "📺 Series: $resolvedName"
            }
            else -> resolvedName
        }
    }

    fun cancelChannelEdit() {
        // The volatile field is read once, so both the check and the restore use the same
        // snapshot.
        val snapshot = _channelEditSnapshot
        if (snapshot != null) {
            _selectedChannelIds.value = snapshot
            updateVisibilityFlags(snapshot)
            Log.i("MainViewModel", "cancelChannelEdit: restaurado snapshot=$snapshot")
        } else {
            // Sin snapshot: reconstruir desde disco y actualizar _selectedChannelIds
            val restored = getInitialChannelIds()
            _selectedChannelIds.value = restored
            updateVisibilityFlags(restored)
            Log.w("MainViewModel", "cancelChannelEdit: sin snapshot, restaurado desde disco=$restored")
        }
        // Both branches end the edit session by clearing the snapshot and the draft.
        _channelEditSnapshot = null
        _draftChannelIds.value = null
    }

    suspend fun checkAndSeedSyncState(chatId: Long): Boolean {
        val sharedPrefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        val statusName = sharedPrefs.getString("sync_status_$chatId", null)
        val syncStatus = if (statusName != null) {
            // A stored name that matches no enum constant counts as NOT_STARTED instead of
            // throwing.
            try { ChannelSyncStatus.valueOf(statusName) } catch (e: Throwable) { ChannelSyncStatus.NOT_STARTED }
        } else {
            val isFullySynced = sharedPrefs.getBoolean("is_fully_synced_$chatId", false)
            val cursor = getChannelCursor(chatId)
            when {
                // When no status name is stored, status is derived from the is_fully_synced flag
                // and the cursor. With the flag set, a cursor of 1 to 1048576 means COMPLETED and
                // anything above means INTERRUPTED. For example, flag true with cursor 500 gives
                // COMPLETED, and flag true with cursor 2000000 gives INTERRUPTED. Without the
                // flag, or with cursor 0, the status is NOT_STARTED.
                isFullySynced && cursor >= 1L && cursor <= 1048576L -> ChannelSyncStatus.COMPLETED
                isFullySynced && cursor > 1048576L -> ChannelSyncStatus.INTERRUPTED
                else -> ChannelSyncStatus.NOT_STARTED
            }
        }

        if (syncStatus == ChannelSyncStatus.COMPLETED) {
            // 1. Validación de integridad: si el estado dice COMPLETED pero Room está vacío,
            // se invalida el estado para reescanear.
            val cachedCount = channelMediaCacheDao.getCountByChatId(chatId)
            // A COMPLETED status backed by zero cached rows is reset to NOT_STARTED with cursor 0,
            // so the caller rescans the channel.
            if (cachedCount == 0) {
                Log.w("MainViewModel", "checkAndSeedSyncState: canal $chatId marcado como COMPLETED pero con 0 registros en Room. Invalidando estado para reescaneo.")
                setChannelSyncStatus(chatId, ChannelSyncStatus.NOT_STARTED, 0L)
                return false
            }
            // 2. Validación de cursor: si quedó truncado (> 1048576), se relanza un barrido de recuperación
            val savedCursor = getChannelCursor(chatId)
            // Even when COMPLETED, a cursor above 1048576 is set back to IN_PROGRESS with cursor
            // 0, so a recovery sweep runs.
            if (savedCursor > 1048576L) {
                Log.w("MainViewModel", "checkAndSeedSyncState: canal $chatId marcado como COMPLETED pero cursor quedó truncado en msgId=$savedCursor (> 1048576). Relanzando para barrido de recuperación.")
                setChannelSyncStatus(chatId, ChannelSyncStatus.IN_PROGRESS, 0L)
                return false
            }
            // This returns true only for COMPLETED with a non-empty cache and a cursor of at most
            // 1048576. Every other path returns false.
            return true
        }
        return false
    }

    fun checkGlobalAnnouncement() {
        viewModelScope.launch(Dispatchers.IO) {
            checkAnnouncementOnce(app)
        }
    }

    /**
     * Cierra el detalle de película y restaura la pantalla y el foco según la entrada
     * que queda en la cima de la pila de navegación.
     */
    fun closeMovieDetail() {
        // The stack is popped only when movie detail is on top. Otherwise closingEntry is null and
        // no focus is restored.
        val closingEntry = if (_navStack.value.lastOrNull()?.screen == AppScreen.MOVIE_DETAIL) popNav() else null

        val topEntry = _navStack.value.lastOrNull()
        when {
            // An emptied stack is rebuilt from the screen recorded before detail opened.
            topEntry == null -> {
                _selectedMovieItem.value = null
                _activeSeriesItem.value = null
                replaceNavStack(listOf(NavEntry(screenBeforeDetail)))
            }
            topEntry.screen == AppScreen.MOVIE_DETAIL -> {
                _selectedMovieItem.value = topEntry.payload as? MediaItem
                _activeSeriesItem.value = null
            }
            topEntry.screen == AppScreen.SERIES_DETAIL -> {
                _selectedMovieItem.value = null
                val series = topEntry.payload as? MediaItem
                _activeSeriesItem.value = series
                // Episodes are reloaded only when none are loaded yet.
                if (series != null && _activeSeriesEpisodes.value.isEmpty()) {
                    loadSeriesEpisodes(series)
                }
            }
            else -> {
                _selectedMovieItem.value = null
                _activeSeriesItem.value = null
            }
        }

        // Focus coordinates are applied only when an entry remains on the stack.
        if (topEntry != null) {
            closingEntry?.returnFocusRowKey?.let { setLastFocusedRowKey(it) }
            closingEntry?.returnFocusMovieId?.let { setLastFocusedMovieId(it) }
            closingEntry?.returnFocusIndex?.let { lastFocusedIndex = it }
        }

        // This increments a counter instead of setting a flag, because StateFlow drops equal
        // values and every close must reach observers.
        _detailClosedEvent.value += 1
    }

    /**
     * This mirrors closeMovieDetail with the movie and series roles swapped.
     */
    fun closeSeriesDetail() {
        // Hacemos pop sólo si el entry actual es SERIES_DETAIL.
        // El payload del entry inferior nos dice qué casillero poblar (MOVIE_DETAIL o SERIES_DETAIL).
        val closingEntry = if (_navStack.value.lastOrNull()?.screen == AppScreen.SERIES_DETAIL) popNav() else null

        val topEntry = _navStack.value.lastOrNull()
        when {
            topEntry == null -> {
                _activeSeriesItem.value = null
                _selectedMovieItem.value = null
                replaceNavStack(listOf(NavEntry(screenBeforeDetail)))
            }
            topEntry.screen == AppScreen.SERIES_DETAIL -> {
                _activeSeriesItem.value = topEntry.payload as? MediaItem
                _selectedMovieItem.value = null
                val series = topEntry.payload as? MediaItem
                if (series != null && _activeSeriesEpisodes.value.isEmpty()) {
                    loadSeriesEpisodes(series)
                }
            }
            topEntry.screen == AppScreen.MOVIE_DETAIL -> {
                _selectedMovieItem.value = topEntry.payload as? MediaItem
                _activeSeriesItem.value = null
            }
            else -> {
                _activeSeriesItem.value = null
                _selectedMovieItem.value = null
            }
        }

        // Se restauran las coordenadas de foco guardadas en la entrada cerrada.
        if (topEntry != null) {
            closingEntry?.returnFocusRowKey?.let { setLastFocusedRowKey(it) }
            closingEntry?.returnFocusMovieId?.let { setLastFocusedMovieId(it) }
            closingEntry?.returnFocusIndex?.let { lastFocusedIndex = it }
        }

        _detailClosedEvent.value += 1
    }

    fun closeVerticalGrid() {
        // The category is captured before it is cleared, so the focus fallback below can still use
        // it.
        val gridToClose = _selectedGridCategory.value
        _selectedGridCategory.value = null
        _fullGridItems.value = emptyList()

        val closingEntry = if (_navStack.value.lastOrNull()?.screen == AppScreen.VERTICAL_GRID) {
            // The last stack entry is never popped. A lone grid is replaced by catalog home, which
            // leaves closingEntry null.
            if (_navStack.value.size > 1) {
                popNav()
            } else {
                replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
                null
            }
        } else {
            null
        }

        // El foco vuelve a la entrada cerrada, al origen de la grilla o a la fila de la categoría.
        val fallbackRowKey = closingEntry?.returnFocusRowKey
            ?: gridOriginRowKey
            ?: gridToClose?.let { "ROW:${it.id}" }
        val fallbackMovieId = closingEntry?.returnFocusMovieId
            ?: gridOriginMovieId
            ?: gridToClose?.items?.firstOrNull()?.id

        // For example, with no closing entry, no grid origin and category id 7, focus goes to
        // "ROW:7" and the first item of that category.
        if (fallbackRowKey != null) setLastFocusedRowKey(fallbackRowKey)
        if (fallbackMovieId != null) setLastFocusedMovieId(fallbackMovieId)

        _detailClosedEvent.value += 1
    }

}
