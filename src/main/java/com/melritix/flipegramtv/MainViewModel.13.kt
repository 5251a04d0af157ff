package com.melritix.flipegramtv

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.metadata.ManualMetadataOverride
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.poster.PosterManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.PlaybackStartupProfiler
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as TeveFlipeApp
    private val telegramService = app.telegramService

    // Sync tracking
    private val _channelSyncLifecycleStates = MutableStateFlow<Map<Long, ChannelSyncLifecycleState>>(emptyMap())
    fun setChannelSyncLifecycleState(chatId: Long, state: ChannelSyncLifecycleState) {
        _channelSyncLifecycleStates.update { map ->
            if (map.isEmpty()) {
                // An empty map becomes an immutable single-entry map. Later updates copy it into a
                // LinkedHashMap, so the previous map is never mutated and insertion order is kept.
                java.util.Collections.singletonMap(chatId, state)
            } else {
                LinkedHashMap(map).apply { put(chatId, state) }
            }
        }
    }

    // Persistencia del progreso de sincronización
    fun setChannelSyncStatus(chatId: Long, status: ChannelSyncStatus, lastSyncedMsgId: Long) {
        val prefs = app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        // is_fully_synced is derived from status and written in the same edit, so the two keys
        // never disagree after apply.
        val editor = prefs.edit()
            .putString("sync_status_$chatId", status.name)
            .putBoolean("is_fully_synced_$chatId", status == ChannelSyncStatus.COMPLETED)
        // Zero or negative ids leave the stored last_synced_msg_id as it was, so a status-only
        // update does not reset sync progress.
        if (lastSyncedMsgId > 0) {
            editor.putLong("last_synced_msg_id_$chatId", lastSyncedMsgId)
        }
        editor.apply()
        Log.i("MainViewModel", "💾 Canal $chatId sync_status=${status.name}, is_fully_synced=${status == ChannelSyncStatus.COMPLETED}, last_synced_msg_id=$lastSyncedMsgId")
    }

    // Preservación del foco de películas
    private val _lastFocusedMovieIdState = mutableStateOf<String?>(null)
    fun setLastFocusedMovieId(id: String?) {
        _lastFocusedMovieIdState.value = id
    }

    private val _lastFocusedRowKeyState = mutableStateOf<String?>(null)
    fun setLastFocusedRowKey(key: String?) {
        _lastFocusedRowKeyState.value = key
    }

    fun sortCategoriesByOfficialOrder(categories: List<ManagedChannel>): List<ManagedChannel> {
        // Until the official channels are loaded, the fallback list decides the order.
        val current = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        val orderMap = current.mapIndexed { index, channel -> channel.id to index }.toMap()
        // Channels missing from the official list sort last with Int.MAX_VALUE, and the stable
        // sort keeps their input order. For example, official [A, B] and input [X, B, A] give [A,
        // B, X].
        return categories.sortedWith(compareBy { channel -> orderMap[channel.id] ?: Int.MAX_VALUE })
    }

    fun startPlayback(
        fileId: Int,
        title: String,
        mediaId: String,
        source: String,
        isSeries: Boolean,
        topicId: Int,
        chatId: Long,
        messageId: Long,
        groupId: Long,
        progressMs: Long = 0L,
        tmdbId: String = "",
        backdropUrl: String = "",
        posterUrl: String = "",
        logoUrl: String = "",
        startPositionMs: Long = 0L,
        onComplete: ((Boolean) -> Unit)? = null,
        skipPrebuffer: Boolean = false,
        origin: String? = null,
        onReady: (String, String) -> Unit = { _, _ -> },
        isRedirect: Boolean = false
    ) {
        // A redirected call, fileId 0, or a "_topic_" media id always takes the series-selection
        // path instead of playback.
        if (!isRedirect && (fileId != 0) && !mediaId.contains("_topic_")) {
            if (!skipPrebuffer) {
                // The player screen is never recorded as the previous screen, so going back leaves
                // the player even when playback restarts from within it.
                if (_currentScreen.value != AppScreen.PLAYER) {
                    screenBeforePlayer = _currentScreen.value
                }
            }
            
            // The series item is read before the coroutine starts, so later selection changes do
            // not affect this playback.
            val selectedSeriesSnapshot = if (isSeries) _activeSeriesItem.value else null
            // The backdrop falls back to the series backdrop, then the series poster, then an
            // empty string.
            val finalBackdropUrl = backdropUrl.ifEmpty { selectedSeriesSnapshot?.backdropUrl ?: selectedSeriesSnapshot?.posterUrl ?: "" }
            val finalPosterUrl = posterUrl.ifEmpty { selectedSeriesSnapshot?.posterUrl ?: "" }
            val finalLogoUrl = logoUrl.ifEmpty { selectedSeriesSnapshot?.logoUrl ?: "" }

            // With skipPrebuffer set, the prebuffer overlay state and startup profiling are left
            // untouched.
            if (!skipPrebuffer) {
                PlaybackStartupProfiler.markT0(title)
                prebufferingTitle.value = title
                prebufferingBackdropUrl.value = finalBackdropUrl
                prebufferingPosterUrl.value = finalPosterUrl
                prebufferingLogoUrl.value = finalLogoUrl
                prebufferingStartPositionMs.value = startPositionMs
            }
            viewModelScope.launch {
                playbackStartupBlock(skipPrebuffer, this@MainViewModel, finalLogoUrl, finalBackdropUrl, fileId, groupId, messageId, title, origin, chatId, mediaId, tmdbId, onComplete, isSeries, topicId, source, progressMs, finalPosterUrl, startPositionMs, onReady, selectedSeriesSnapshot)
            }
        } else {
            Log.i("MainViewModel", "startPlayback: Ítem es una colección/tema de foro o fileId=0 ('$title', fileId=$fileId, topicId=$topicId, mediaId=$mediaId). Redirigiendo a selectSeries.")
            viewModelScope.launch {
                redirectToSeriesBlock(this@MainViewModel, mediaId, posterUrl, title, backdropUrl, chatId, messageId, topicId, source)
            }
        }
    }

    fun startRoomCatalogObserver() {
        // Cancelling the previous job keeps only one catalog observer collecting at a time.
        roomObserverJob?.cancel()
        roomObserverJob = viewModelScope.launch(Dispatchers.IO) {
            roomCatalogObserverBlock(this@MainViewModel)
        }
    }

    suspend fun syncChannelMemberships(chatId: Long) {
        var currentChannels = _officialChannels.value
        // The channel list is fetched only while the cached list is empty. If the fetch also
        // returns empty, the next call tries again.
        if (currentChannels.isEmpty()) {
            currentChannels = FirebaseTelemetryManager.fetchOfficialChannels()
            _officialChannels.value = currentChannels
        }

        if (currentChannels.isNotEmpty()) {
            telegramService.ensureChannelsLoaded(currentChannels)
        }
    }

    /**
     * Overrides metadata and poster manually selected by the user from a TMDB search.
     */
    fun updateItemFullMetadata(
        item: MediaItem,
        details: TmdbProductionDetails
    ) {
        val override = ManualMetadataOverride(
            originalMediaId = item.id,
            tmdbId = details.tmdbId,
            title = details.title,
            originalTitle = details.originalTitle,
            overview = details.overview,
            posterUrl = details.posterUrl,
            backdropUrl = details.backdropUrl,
            releaseYear = details.releaseYear,
            rating = details.rating,
            genres = details.genres,
            durationText = details.durationText,
            durationMs = details.durationMs,
            isSeries = details.isSeries,
            director = details.director,
            cast = details.cast,
            logoUrl = details.logoUrl,
            updatedAt = System.currentTimeMillis()
        )
        val context = app
        val success = ManualMetadataManager.saveOverride(override, context)
        // If saving fails, the method returns before any UI state changes, so screens never show
        // an override that was not stored.
        if (!success) {
            Log.e("MainViewModel", "Fallo al persistir override en ManualMetadataManager para '${item.id}'")
            return
        }
        if (details.posterUrl.isNotEmpty()) {
            val posterKey = ManualPosterManager.buildKeyForItem(item)
            ManualPosterManager.setManualPoster(posterKey, details.posterUrl, context)
        }
        // Construcción de objeto actualizado
        val finalUrl = if (details.posterUrl.isNotEmpty()) details.posterUrl else item.posterUrl
        val finalBack = if (details.backdropUrl.isNotEmpty()) details.backdropUrl else item.backdropUrl
        val finalYear = if (details.releaseYear.isNotEmpty()) details.releaseYear else item.releaseYear
        val finalRating = if (details.rating > 0.0) details.rating else item.rating
        val finalGenres = if (details.genres.isNotEmpty()) details.genres else item.genres
        val finalDuration = if (details.durationText.isNotEmpty()) details.durationText else item.durationText
        val finalDurationMs = if (details.durationMs > 0) details.durationMs else item.durationMs
        val finalDirector = if (details.director.isNotEmpty()) details.director else item.director
        val finalCast = if (details.cast.isNotEmpty()) details.cast else item.cast

        val updatedItem = item.copy(
            title = details.title,
            overview = details.overview,
            posterUrl = finalUrl,
            backdropUrl = finalBack,
            releaseYear = finalYear,
            rating = finalRating,
            genres = finalGenres,
            durationText = finalDuration,
            isSeries = details.isSeries,
            durationMs = finalDurationMs,
            cast = finalCast,
            director = finalDirector,
            logoUrl = details.logoUrl ?: item.logoUrl,
            isManuallyFixed = true
        )
        val topicId = item.topicId
        // Topic entries use the id "<chatId>_topic_<topicId>", for example chatId 100 and topicId
        // 7 give "100_topic_7". Entries under either id are replaced. A topicId of 0 means there
        // is no topic id.
        val topicItemId = if (topicId != 0) "${item.chatId}_topic_$topicId" else null

        // 1. ACTUALIZAR EL CATÁLOGO EN CASCADA (UI Compose Signals)
        
        // A. Ítem Seleccionado Actual (Película/Serie seleccionada)
        if (_selectedMovieItem.value?.id == item.id || (topicItemId != null && _selectedMovieItem.value?.id == topicItemId)) {
            _selectedMovieItem.value = updatedItem
        }
        
        // B. Serie Activa Expandida
        if (_activeSeriesItem.value?.id == item.id || (topicItemId != null && _activeSeriesItem.value?.id == topicItemId)) {
            _activeSeriesItem.value = updatedItem
        }

        // C. Actualizar todas las listas de categorías que contengan el ítem original o el de topic
        _categories.value = _categories.value.map { category ->
            if (category.items.any { eq -> eq.id == item.id || (topicItemId != null && eq.id == topicItemId) }) {
                category.copy(
                    items = category.items.map { eq ->
                        if (eq.id == item.id || (topicItemId != null && eq.id == topicItemId)) {
                            updatedItem
                        } else {
                            eq
                        }
                    }
                )
            } else {
                category
            }
        }

        // D. Actualizar listas globales del estado del Home Feed
        val state = _homeFeedState.value
        fun matches(eq: com.melritix.flipegramtv.data.model.MediaItem): Boolean {
            return eq.id == item.id || (topicItemId != null && eq.id == topicItemId)
        }

        // Transformador para cada lista del catálogo: reemplaza el ítem coincidente por el actualizado
        fun transformItems(list: List<com.melritix.flipegramtv.data.model.MediaItem>?): List<com.melritix.flipegramtv.data.model.MediaItem> {
            return list.orEmpty().map { eq ->
                if (matches(eq)) updatedItem else eq
            }
        }

        // Lista de películas: si el usuario forzó que es serie, lo mudamos a la lista de series y lo quitamos de películas
        val newAllMovies = if (updatedItem.isSeries) {
            state.allMovies.filterNot { matches(it) }
        } else {
            transformItems(state.allMovies)
        }

        // Lista de series: si es serie se reemplaza o se añade; si NO es serie, lo quitamos de series
        val newAllSeries = if (updatedItem.isSeries) {
            val currentSeries = state.allSeries.orEmpty()
            if (currentSeries.any { matches(it) }) {
                transformItems(currentSeries)
            } else {
                // A series that is not yet listed is appended at the end.
                currentSeries + updatedItem
            }
        } else {
            val currentSeries = state.allSeries.orEmpty()
            // An item that is no longer a series is dropped from the series list.
            currentSeries.filterNot { matches(it) }
        }

        _homeFeedState.value = state.copy(
            allItems = transformItems(state.allItems),
            allMovies = newAllMovies,
            allSeries = newAllSeries,
            allPersonalCollections = transformItems(state.allPersonalCollections),
            allPersonalVideos = transformItems(state.allPersonalVideos),
            topRated = transformItems(state.topRated)
        )

        // 2. ACTUALIZACIÓN EN SEGUNDO PLANO
        if (details.posterUrl.isNotEmpty()) {
            PosterManager.getInstance(context).updatePosterManually(updatedItem, details.posterUrl)
        }

        // Persistir el ítem actualizado en segundo plano
        viewModelScope.launch(Dispatchers.IO) {
            updateItemFullMetadataBlock(updatedItem, this@MainViewModel, item)
        }
    }

}
