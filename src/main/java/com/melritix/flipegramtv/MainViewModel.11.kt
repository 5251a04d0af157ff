package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.model.MediaType
import com.melritix.flipegramtv.data.telegram.ChannelSyncJobManager
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // === NAVIGATION STACK ===
    val _navStack = MutableStateFlow<List<NavEntry>>(listOf(NavEntry(AppScreen.SPLASH_LOADING)))

    val _currentScreen = MutableStateFlow(AppScreen.SPLASH_LOADING)

    // Screen before navigating to channel selector (for back navigation)
    var screenBeforeChannelSelector: AppScreen? = null

    val _categories = MutableStateFlow<List<MediaCategory>>(emptyList())

    val _selectedChannelIds = MutableStateFlow<Set<Long>>(emptySet())

    val sectionItemsCache = ConcurrentHashMap<Pair<String, String>, List<MediaItem>>()
    val derivedSectionCache = ConcurrentHashMap<String, List<MediaCategory>>()
    val activeEnrichmentIds = ConcurrentHashMap.newKeySet<String>()

    val telegramService = RealTelegramService(application)

    var enrichmentJob: Job? = null
    val pendingEnrichmentItems = mutableListOf<MediaItem>()

    private val db = WatchProgressDatabase.getDatabase(application)
    val channelMediaCacheDao = db.channelMediaCacheDao()
    val watchProgressDao = db.watchProgressDao()
    val favoriteDao = db.favoriteDao()
    
    val channelSyncJobManager = ChannelSyncJobManager(
        context = application,
        telegramService = telegramService
    )

    val _deletionConfirmationDialogState =
        MutableStateFlow<DeletionConfirmationDialogState?>(null)

    /**
     * Returns how many messages were soft-deleted. It returns 0 when Room has no more live rows
     * than Telegram, when there are no live ids, when the sweep trips the half-size guard, or when
     * nothing is missing.
     */
    suspend fun reconcilePlainChannelDeletions(chatId: Long, channelName: String): Int {
        val lowRamDevice = isLowRamDevice(getApplication())
        val telegramCount = telegramService.getChatMessageCount(chatId)
        val roomLiveCount = channelMediaCacheDao.getLiveRawRowsCountForChat(chatId)
        Log.i(
            "MainViewModel",
            "Reconciliación canal plano $channelName ($chatId): TelegramCount=$telegramCount, RoomLiveCount=$roomLiveCount"
        )

        // Room holding no more live rows than Telegram means nothing was deleted remotely
        if (roomLiveCount <= telegramCount) {
            Log.d(
                "MainViewModel",
                "Canal plano $channelName: Room ($roomLiveCount) <= Telegram ($telegramCount). No requiere reconciliación de borrados."
            )
            return 0
        }
        Log.i(
            "MainViewModel",
            "Canal plano $channelName: Room ($roomLiveCount) > Telegram ($telegramCount). Verificando mensajes ausentes por lotes de 100..."
        )

        val liveMessageIds = channelMediaCacheDao.getLiveMessageIdsForChat(chatId)
        if (liveMessageIds.isEmpty()) return 0

        // Low-RAM devices wait 300 ms between batches instead of 100 ms.
        val batchDelayMs = if (lowRamDevice) 300L else 100L
        val deadMsgIds = telegramService.getDeletedMessageIds(chatId, liveMessageIds, batchDelayMs) {
            isNavigating()
        }

        // Safety guard: a sweep that would remove more than half of the live rows is treated as suspicious
        if (deadMsgIds.size > liveMessageIds.size / 2) {
            // Integer division sets the limit: with 10 live ids the limit is 5, so 6 dead ids
            // abort while 5 are still marked.
            Log.w(
                "MainViewModel",
                "[RECONCILIATION_ABORT] Canal plano $channelName: Barrido mayor al 50% (${deadMsgIds.size} de ${liveMessageIds.size}). Borrado abortado por seguridad."
            )
            return 0
        }
        // An empty result also passes the guard above (0 > n/2 is false), so it is handled here.
        if (deadMsgIds.isEmpty()) return 0

        val deletedAt = System.currentTimeMillis()
        Log.i("MainViewModel", "Canal plano $channelName: Marcando ${deadMsgIds.size} mensajes eliminados (soft delete).")
        channelMediaCacheDao.markMessagesDeleted(chatId, deadMsgIds, deletedAt)

        // Favorites and progress rows are removed using keys of the form chatId_messageId, e.g.
        // chat 42, message 7 gives "42_7".
        val itemKeys = deadMsgIds.map { "${chatId}_$it" }
        favoriteDao.deleteFavorites(itemKeys)
        watchProgressDao.deleteProgresses(itemKeys)

        val deletedIds = deadMsgIds.toSet()
        // The catalog flow is changed on the main dispatcher, after the Room writes have finished.
        withContext(Dispatchers.Main) {
            _categories.update { currentCategories ->
                currentCategories.map { category ->
                    category.copy(items = category.items.filterNot { it.chatId == chatId && it.messageId in deletedIds })
                }
            }
        }
        return deadMsgIds.size
    }

    fun reloadCatalogForSelection() {
        val selectedIds = _selectedChannelIds.value
        Log.i("MainViewModel", "reloadCatalogForSelection: Canales seleccionados = $selectedIds")
        
        // An empty stack counts as CATALOG_HOME, so it still goes through the navigation branch
        // below.
        val currentScreen = _navStack.value.lastOrNull()?.screen ?: AppScreen.CATALOG_HOME
        
        if (currentScreen != AppScreen.SPLASH_LOADING) {
            if (_navStack.value.lastOrNull()?.screen == AppScreen.CHANNEL_SELECTOR) {
                if (_navStack.value.size > 1) {
                    popNav()
                } else {
                    // A saved screen that is the selector itself, or null, falls back to
                    // CATALOG_HOME, so a reset stack never reopens the selector.
                    val targetScreen = if (screenBeforeChannelSelector == AppScreen.CHANNEL_SELECTOR) {
                        null
                    } else {
                        screenBeforeChannelSelector
                    } ?: AppScreen.CATALOG_HOME
                    replaceNavStack(listOf(NavEntry(targetScreen)))
                }
            } else {
                navigateTo(screenBeforeChannelSelector)
            }
        }
        
        updateVisibilityFlags(selectedIds)
        // Both caches hold results built for the previous selection, so they are cleared before
        // anything reads them again.
        sectionItemsCache.clear()
        derivedSectionCache.clear()
        
        // Local-first filter of UI state immediately
        val currentCategories = _categories.value
        // A category is kept whole, with all its items, when at least one item belongs to a
        // selected channel. Empty categories, or ones with no selected items, are dropped.
        val filteredCategories = currentCategories.mapNotNull { category ->
            val items = category.items
            if (items.isEmpty()) return@mapNotNull null
            val filtered = items.filter { it.chatId in selectedIds }
            if (filtered.isEmpty()) null else category
        }
        _categories.value = filteredCategories
        
        // Sync jobs for channels that are no longer selected are cancelled before the background
        // resync starts.
        val channelsToCancel = channelSyncJobManager.getActiveChannelIds().filter { it !in selectedIds }
        for (channelId in channelsToCancel) {
            channelSyncJobManager.cancelChannel(channelId, "Canal no seleccionado en reloadCatalogForSelection")
        }
        
        // Trigger background incremental promotion/resync
        viewModelScope.launch(Dispatchers.IO) {
            processSelectedChannelsIncremental(selectedIds)
        }
    }

    fun replaceNavStack(list: List<NavEntry>) {
        // An empty list is replaced by CATALOG_HOME, so last() below always has an element.
        val newStack = if (list.isEmpty()) listOf(NavEntry(AppScreen.CATALOG_HOME)) else list
        _navStack.value = newStack
        _currentScreen.value = newStack.last().screen
        Log.d(
            "MainViewModel",
            "NavStack RESET: [${newStack.joinToString(" > ") { it.screen.name }}]"
        )
    }

    fun requestDeletionConfirmation(
        numToDelete: Int,
        triggeringItemKey: String,
        onConfirm: suspend () -> Unit
    ) {
        _deletionConfirmationDialogState.value = DeletionConfirmationDialogState(
            "Se detectaron $numToDelete temas eliminados en Telegram. ¿Deseas quitarlos del catálogo?",
            {
                _deletionConfirmationDialogState.value = null
                viewModelScope.launch { onConfirm() }
            },
            { _deletionConfirmationDialogState.value = null }
        )
    }

    fun requestEnrichment(items: List<MediaItem>) {
        if (isLowRamDevice(getApplication()) && isNavigating()) return // Defer enrichment while navigating on low-RAM devices
        
        // add() returns false for ids already claimed, so each id is queued once. Because &&
        // short-circuits, items that already have a poster are never added to the set.
        val missingEnrichmentItems = items.filter { 
            it.posterUrl.isEmpty() && activeEnrichmentIds.add(it.id)
        }
        
        // At most 4 items are taken on low-RAM devices and 35 on others.
        val toEnrich = missingEnrichmentItems.take(if (isLowRamDevice(getApplication())) 4 else 35)
        if (toEnrich.isNotEmpty()) {
            Log.i("MainViewModel", "requestEnrichment: iniciando enriquecimiento para ${toEnrich.size} elementos (ej: ${toEnrich.firstOrNull()?.title})")
            val visibleInitialIds = toEnrich.take(12)
            val outsideIds = toEnrich.drop(12)
            // The pending list is replaced under its own lock. The id provider passed below reads
            // it under the same lock.
            synchronized(pendingEnrichmentItems) {
                pendingEnrichmentItems.clear()
                pendingEnrichmentItems.addAll(toEnrich)
            }
            // Only the latest request keeps running, because any earlier enrichment job is
            // cancelled first.
            enrichmentJob?.cancel()
            enrichmentJob = viewModelScope.launch(Dispatchers.IO) {
                val appContext = getApplication<Application>()
                // The generation is read once at launch and passed along with a supplier of the
                // live value.
                val generation = processGeneration.get()
                mediaRepository.enrichMediaItemsBatch(
                    items = toEnrich,
                    visibleInitialIds = toEnrich.take(12),
                    outsideIds = toEnrich.drop(12),
                    currentGeneration = { processGeneration.get() },
                    targetGeneration = generation,
                    targetItemIdsProvider = { synchronized(pendingEnrichmentItems) { pendingEnrichmentItems.map { it.id } } }
                ) { _, enrichedMovement ->
                    if (isLowRamDevice(appContext) && isNavigating()) return@enrichMediaItemsBatch // Defer visual merge during navigation
                    _categories.update { currentCategories ->
                        var categoriesChanged = false
                        val updatedCategories = currentCategories.map { category ->
                            var changed = false
                            // An item is merged only when the enriched copy is not older than it
                            // (item.updatedAt <= enrichedMovement.updatedAt).
                            val updatedItems = category.items.map { item ->
                                if (item.id == enrichedMovement.id && item.updatedAt <= enrichedMovement.updatedAt) {
                                    changed = true
                                    // Only MOVIE categories update mergedMovies, and only
                                    // TV_EPISODE categories update mergedEpisodes.
                                    val mergedMovies = if (category.type == MediaType.MOVIE) {
                                        item.mergedMovies.map {
                                            if (it.id == enrichedMovement.id) enrichedMovement else it
                                        }
                                    } else item.mergedMovies

                                    val mergedEpisodes = if (category.type == MediaType.TV_EPISODE) {
                                        item.mergedEpisodes.map {
                                            if (it.id == enrichedMovement.id) enrichedMovement else it
                                        }
                                    } else item.mergedEpisodes

                                    // Empty texts and non-positive rating or year keep the
                                    // existing value. Duration is taken from the enriched copy
                                    // only when the item's is <= 0, e.g. 0 becomes 5400 but 3600
                                    // stays 3600. The other metadata fields are overwritten.
                                    item.copy(
                                        enrichedDisplayTitle = enrichedMovement.enrichedDisplayTitle,
                                        rawDisplayTitle = enrichedMovement.rawDisplayTitle,
                                        overview = if (enrichedMovement.overview.isNotEmpty()) enrichedMovement.overview else item.overview,
                                        posterUrl = if (enrichedMovement.posterUrl.isNotEmpty()) enrichedMovement.posterUrl else item.posterUrl,
                                        backdropUrl = if (enrichedMovement.backdropUrl.isNotEmpty()) enrichedMovement.backdropUrl else item.backdropUrl,
                                        rating = if (enrichedMovement.rating > 0) enrichedMovement.rating else item.rating,
                                        year = if (enrichedMovement.year > 0) enrichedMovement.year else item.year,
                                        duration = if (item.duration <= 0) enrichedMovement.duration else item.duration,
                                        updatedAt = max(item.updatedAt, enrichedMovement.updatedAt),
                                        tmdbId = enrichedMovement.tmdbId,
                                        imdbId = enrichedMovement.imdbId,
                                        logoUrl = enrichedMovement.logoUrl,
                                        videoKey = enrichedMovement.videoKey,
                                        genreNames = enrichedMovement.genreNames,
                                        director = enrichedMovement.director,
                                        cast = enrichedMovement.cast,
                                        qualityLanguageTags = enrichedMovement.qualityLanguageTags,
                                        isMetadataResolved = true,
                                        isPlaceholder = false,
                                        mergedMovies = mergedMovies,
                                        mergedEpisodes = mergedEpisodes
                                    )
                                } else item
                            }
                            
                            if (changed) {
                                categoriesChanged = true
                                category.copy(items = updatedItems)
                            } else category
                        }
                        
                        // When no item matched, the original list instance is returned unchanged.
                        if (!categoriesChanged) return@update currentCategories
                        updatedCategories
                    }
                }
            }
        }
    }

}
