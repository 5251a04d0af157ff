/*
 * Routes each UI event of MainActivity to the view model: the constructor's classId fixes which
 * branch of invoke runs, and the single argument is cast to the type that branch expects, so an
 * argument of the wrong type throws when cast. Most branches write view-model flows or fields,
 * save a toggle to the private preferences file, or hand an item to detail, series or playback.
 * The grid branches (9 and 10) bump gridLoadRequestId and cancel currentGridLoadJob before
 * starting a new IO job. Branch 9 passes the id on to getPaginatedGridItems, while branch 10's job
 * publishes only if its id is still current, so the last tap wins over an earlier slow load.
 */
package com.melritix.flipegramtv

import android.content.Context

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single-argument UI callback of [MainActivity]; [classId] selects which action runs.
 */
class MainActivityCallback(private val activity: MainActivity, private val classId: Int) : (Any?) -> Unit {

    /**
     * A getter, not a stored copy, so every call reads whichever view model the activity holds at
     * that moment.
     */
    private val viewModel: MainViewModel
        get() = activity.viewModel

    /**
     * Only branch 14 casts to a nullable type; every other branch throws if o is null.
     */
    override fun invoke(o: Any?) {
        when (classId) {
            0 -> {
                val chatId = o as Long
                // Launched in viewModelScope, so the repair runs on after invoke returns and is
                // cancelled only with the view model.
                viewModel.viewModelScope.launch { viewModel.repairChannel(chatId) }
            }
            1 -> {
                val enabled = o as Boolean
                // The flow is set before the preference write so the UI reacts at once; apply()
                // writes the preference asynchronously.
                viewModel._hideIncompleteSeries.value = enabled
                viewModel.app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_hide_incomplete_series", enabled).apply()
            }
            2 -> {
                val item: MediaItem = o as MediaItem
                val isOfficial = viewModel.isOfficialChannel(item.chatId)
                // The checks run in order and the first match wins. For example, a multipart item
                // with isSeries true opens detail, and a non-multipart series from an unofficial
                // channel with topicId 0 falls through to the last else and also opens detail.
                if (!item.multipartJson.isNullOrBlank()) {
                    viewModel.openMovieDetail(item)
                } else if (item.isForumTopic || (item.isSeries && (isOfficial || item.topicId != 0))) {
                    viewModel.selectSeries(item)
                } else if (isOfficial) {
                    if (viewModel.isSeriesChannel(item.chatId, item.channelName)) viewModel.selectSeries(item) else viewModel.openMovieDetail(item)
                } else {
                    viewModel.openMovieDetail(item)
                }
            }
            3 -> {
                val item: MediaItem = o as MediaItem
                val isOfficial = viewModel.isOfficialChannel(item.chatId)
                val isSingleFile = item.multipartJson.isNullOrBlank()
                // Uses the same series test as branch 2, but any item that fails it plays at once.
                // For example, a multipart item always plays, even when isSeries is true.
                if (isSingleFile && (
                            item.isForumTopic ||
                            (item.isSeries && (isOfficial || item.topicId != 0)) ||
                            (isOfficial && viewModel.isSeriesChannel(item.chatId, item.channelName))
                        )) {
                    viewModel.selectSeries(item)
                } else {
                    // Resume point: an unfinished entry at 45000 ms resumes there; an entry at 900
                    // ms, a completed entry, or no entry at all starts at 0.
                    val resumeMs = viewModel.watchHistory.value.find { prog -> prog.mediaId == item.id }?.let { prog ->
                        if (!prog.isCompleted && prog.lastPositionMs > 1000) prog.lastPositionMs else 0L
                    } ?: 0L
                    // posterUrl falls back to the backdrop when empty, while channelPosterUrl
                    // keeps the raw posterUrl. Multipart items are always passed as non-series.
                    viewModel.startPlayback(
                        fileId = item.fileId,
                        title = item.title,
                        mediaId = item.id,
                        posterUrl = item.posterUrl.ifEmpty { item.backdropUrl },
                        isSeries = if (!item.multipartJson.isNullOrBlank()) false else item.isSeries,
                        topicId = item.topicId,
                        chatId = item.chatId,
                        messageId = item.messageId,
                        fileSize = item.fileSize,
                        durationMs = item.durationMs,
                        fileName = item.rawFileName,
                        backdropUrl = item.backdropUrl,
                        channelPosterUrl = item.posterUrl,
                        logoUrl = item.logoUrl ?: "",
                        startPositionMs = resumeMs,
                        onPlaybackStarted = { isPlaying, err -> },
                        skipPrebuffer = false,
                        multipartJson = item.multipartJson,
                        isForumTopic = item.isForumTopic
                    )
                }
            }
            // Routes exactly like branch 2.
            4 -> {
                val item: MediaItem = o as MediaItem
                val isOfficial = viewModel.isOfficialChannel(item.chatId)
                if (!item.multipartJson.isNullOrBlank()) {
                    viewModel.openMovieDetail(item)
                } else if (item.isForumTopic || (item.isSeries && (isOfficial || item.topicId != 0))) {
                    viewModel.selectSeries(item)
                } else if (isOfficial) {
                    if (viewModel.isSeriesChannel(item.chatId, item.channelName)) viewModel.selectSeries(item) else viewModel.openMovieDetail(item)
                } else {
                    viewModel.openMovieDetail(item)
                }
            }
            5 -> {
                val item: MediaItem = o as MediaItem
                // Same resume rule as branch 3: more than 1000 ms into an unfinished entry,
                // otherwise 0.
                val resumeMs = viewModel.watchHistory.value.find { prog -> prog.mediaId == item.id }?.let { prog ->
                    if (!prog.isCompleted && prog.lastPositionMs > 1000) prog.lastPositionMs else 0L
                } ?: 0L
                // Unlike branch 3, this skips the prebuffer. activity.resumePlayback(resumeMs) is
                // called while the arguments are built, before startPlayback runs, and its result
                // is passed as onReady.
                viewModel.startPlayback(
                    fileId = item.fileId,
                    title = item.title,
                    mediaId = item.id,
                    posterUrl = item.posterUrl.ifEmpty { item.backdropUrl },
                    isSeries = if (!item.multipartJson.isNullOrBlank()) false else item.isSeries,
                    topicId = item.topicId,
                    chatId = item.chatId,
                    messageId = item.messageId,
                    fileSize = item.fileSize,
                    durationMs = item.durationMs,
                    fileName = item.rawFileName,
                    backdropUrl = item.backdropUrl,
                    channelPosterUrl = item.posterUrl,
                    logoUrl = item.logoUrl ?: "",
                    startPositionMs = resumeMs,
                    onPlaybackStarted = { isPlaying, err -> },
                    skipPrebuffer = true,
                    multipartJson = item.multipartJson,
                    onReady = activity.resumePlayback(resumeMs),
                    isForumTopic = item.isForumTopic
                )
            }
            6 -> {
                val progress: WatchProgressEntity = o as WatchProgressEntity
                // The focus targets are set before the suspend call starts, so returning lands on
                // this entry in the continue-watching row.
                viewModel.setLastFocusedRowKey("CONTINUE_WATCHING")
                viewModel.setLastFocusedMovieId(progress.mediaId)
                // Runs in the activity's lifecycle scope, so destroying the activity cancels the
                // resume.
                activity.lifecycleScope.launch {
                    activity.resumeWatchProgress(progress)
                }
            }
            7 -> {
                val enabled = o as Boolean
                viewModel._onlyPersonalContent.value = enabled
                viewModel.app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_only_personal_content", enabled).apply()
                // The catalog is reloaded with the current channel selection, because the toggle
                // changes which items load.
                viewModel.executeLoadCatalog(viewModel._selectedChannelIds.value)
            }
            8 -> {
                val visibleItems: List<MediaItem> = o as List<MediaItem>
                // Passes the visible items through to the view model unchanged.
                viewModel.requestEnrichment(visibleItems)
            }
            9 -> {
                val typeKeyRaw: String = o as String
                // Lowercased so different capitalizations share one default chip and one
                // saved-state key; the raw text is still passed as rootTitle.
                val typeKey = typeKeyRaw.lowercase()
                viewModel.activeSectionType = typeKey
                // The id is bumped before the old job is cancelled, so any earlier load that is
                // still running holds a stale id.
                val requestId = viewModel.gridLoadRequestId.incrementAndGet()
                viewModel.currentGridLoadJob?.cancel()

                // Several section keys share one label, and any key not listed gets the generic
                // last-added chip.
                var defaultChip = when (typeKey) {
                    "conciertos" -> "\uD83D\uDD52 Últimos Conciertos"
                    "musica" -> "\uD83D\uDD52 Últimos Conciertos"
                    "concerts" -> "\uD83D\uDD52 Últimos Conciertos"
                    "kids" -> "\uD83D\uDC76 Todo Infantil"
                    "saga" -> "\uD83E\uDE90 Todas las Sagas"
                    "anime" -> "\uD83D\uDD24 Todo el Anime"
                    "sagas" -> "\uD83E\uDE90 Todas las Sagas"
                    "infantil" -> "\uD83D\uDC76 Todo Infantil"
                    "personal_videos" -> "\uD83D\uDCC1 Todos"
                    "personal_collections" -> "\uD83D\uDCC1 Todas las Colecciones"
                    else -> "\uD83D\uDD52 Últimas añadidas"
                }
                // A saved chip overrides the default. With no saved state, the letter is null and
                // the query is empty.
                val savedState = viewModel._sectionFilterStateMap[typeKey]
                if (savedState?.selectedChip != null) {
                    defaultChip = savedState.selectedChip!!
                }
                val defaultLetter = savedState?.selectedLetter
                val defaultQuery = savedState?.searchQuery ?: ""
                viewModel.activeFilterChip = defaultChip
                viewModel.activeFilterLetter = defaultLetter
                // Only the query is trimmed; the chip and letter are stored as saved.
                viewModel.activeFilterQuery = defaultQuery.trim()

                // Kept in currentGridLoadJob so the next grid open can cancel it.
                viewModel.currentGridLoadJob = viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.getPaginatedGridItems(
                        type = typeKey,
                        rootTitle = typeKeyRaw,
                        complete = true,
                        requestId = requestId
                    )
                }
            }
            10 -> {
                val cat: MediaCategory = o as MediaCategory
                viewModel.gridOriginRowKey = "ROW:" + cat.id
                // The return target is the last-focused movie if this row contains it, otherwise
                // the row's first item, or null for an empty row.
                viewModel.gridOriginMovieId = cat.items.firstOrNull { item -> item.id == viewModel.lastFocusedMovieId }?.id
                    ?: cat.items.firstOrNull()?.id
                // Cleared so the grid does not inherit focus from the home screen.
                viewModel.setLastFocusedMovieId(null)
                viewModel._selectedGridCategory.value = cat
                val requestId = viewModel.gridLoadRequestId.incrementAndGet()
                viewModel.currentGridLoadJob?.cancel()
                // A superseded load no longer clears its loading flag, so it is cleared here.
                viewModel._isLoadingGrid.value = false
                // Only a row of one channel is reloaded from that channel; a row that mixes channels keeps its items.
                val effectiveChatId = cat.items.map { item -> item.chatId }.distinct().singleOrNull()
                // A chat id of 0 is treated like a mixed row, so it gets no priority and no cache
                // lookup.
                if (effectiveChatId != null && effectiveChatId != 0L) {
                    // The field is written and logged only when the channel changes, so reopening
                    // the same row does not log again.
                    if (viewModel.priorityChannelId != effectiveChatId) {
                        viewModel.priorityChannelId = effectiveChatId
                        android.util.Log.i("MainViewModel", "Priorizando canal para sincronización en background: chatId=$effectiveChatId")
                    }
                }
                val cachedFolderItems = if (effectiveChatId != null && effectiveChatId != 0L) {
                    viewModel.folderFullItemsCache[effectiveChatId]
                } else null
                // On a cache hit no IO job is started, and the job cancelled above stays
                // cancelled. An empty cached list counts as a miss.
                if (cachedFolderItems != null && cachedFolderItems.isNotEmpty()) {
                    android.util.Log.i("FOLDER_CACHE", "[FOLDER_CACHE] HIT chatId=$effectiveChatId items=${cachedFolderItems.size}")
                    viewModel._fullGridItems.value = cachedFolderItems
                    viewModel._isLoadingGrid.value = false
                    viewModel.pushNav(com.melritix.flipegramtv.NavEntry(com.melritix.flipegramtv.AppScreen.VERTICAL_GRID, payload = cat, returnFocusRowKey = viewModel.gridOriginRowKey, returnFocusMovieId = viewModel.gridOriginMovieId))
                } else {
                    if (effectiveChatId != null && effectiveChatId != 0L) {
                        android.util.Log.i("FOLDER_CACHE", "[FOLDER_CACHE] MISS chatId=$effectiveChatId")
                    }
                    // The row's own items show at once and stay if no later load replaces them.
                    viewModel._fullGridItems.value = cat.items
                    viewModel.pushNav(com.melritix.flipegramtv.NavEntry(com.melritix.flipegramtv.AppScreen.VERTICAL_GRID, payload = cat, returnFocusRowKey = viewModel.gridOriginRowKey, returnFocusMovieId = viewModel.gridOriginMovieId))
                    viewModel.currentGridLoadJob = viewModel.viewModelScope.launch(Dispatchers.IO) {
                        if (effectiveChatId != null && effectiveChatId != 0L) {
                            // The chat's rows in the channel store replace the grid items; only its forum
                            // topics fold into series, as the global search folds them.
                            viewModel.channelMediaCacheDao.getAllByChatId(effectiveChatId).let { channelMessages ->
                                val items = channelMessages.mapNotNull { msg ->
                                    msg.toMediaItem()
                                }.partition { it.isForumTopic }.let { (topics, films) -> MainViewModel.consolidateSeriesItems(topics) + films }
                                // A load that a newer tap has superseded drops its result instead
                                // of overwriting the newer grid.
                                if (viewModel.gridLoadRequestId.get() == requestId) viewModel._fullGridItems.value = items
                            }
                        } else {
                            // Among mixed or zero-id rows, only titles with this prefix load
                            // anything; any other such row keeps its own items.
                            if (cat.title.startsWith("📁 ")) {
                                // Only the current request clears this flag, below. A superseded
                                // load leaves it for the next branch-10 call to reset.
                                viewModel._isLoadingGrid.value = true
                                withContext(Dispatchers.IO) {
                                    val recs = viewModel.channelMediaCacheDao.getAllItems()
                                    // Everything after the prefix, trimmed and lowercased.
                                    // Example: a rest of " Sagas X " gives "sagas x", which starts
                                    // with "saga".
                                    val folderName = cat.title.removePrefix("📁 ").trim().lowercase()
                                    // Every cached channel item is loaded here, not just one
                                    // chat's. Messages that toMediaItem maps to null are dropped.
                                    val isSagaFolder = folderName.startsWith("saga")
                                    val mappedAll = recs.mapNotNull { msg ->
                                        msg.toMediaItem()
                                    }
                                    // In saga folders, a series or named-file item whose title
                                    // lacks "Saga" (a case-sensitive check) is retitled when its
                                    // channel name plus file name contain one of two fixed series
                                    // names. The second name is matched with or without the ñ, and
                                    // every other item is left as is.
                                    val allForGridItems = if (isSagaFolder) {
                                        mappedAll.map { item ->
                                            if ((item.isSeries || !item.rawFileName.isNullOrBlank()) && !item.title.contains("Saga")) {
                                                val nameLower = item.channelName.lowercase()
                                                val rawLower = item.rawFileName.lowercase()
                                                val combined = "$nameLower $rawLower"
                                                if (combined.contains("harry potter")) item.copy(title = "Harry Potter")
                                                else if (combined.contains("señor de los anillos") || combined.contains("senor de los anillos")) item.copy(title = "El Señor de los Anillos")
                                                else item
                                            } else {
                                                item
                                            }
                                        }
                                    } else mappedAll
                                    // Results are published on the main thread, and only if no
                                    // newer request has started since.
                                    withContext(Dispatchers.Main) {
                                        if (viewModel.gridLoadRequestId.get() == requestId) {
                                            viewModel._fullGridItems.value = allForGridItems
                                            viewModel._isLoadingGrid.value = false
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            11 -> {
                val mode: String = o as String
                // The flow is set first, then the mode is saved as a string under its own
                // preference key.
                viewModel._drawerMode.value = mode
                viewModel.app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE).edit().putString("pref_drawer_mode", mode).apply()
            }
            12 -> {
                val movieId: String = o as String
                // Updates only the focus record; nothing is reloaded.
                viewModel.setLastFocusedMovieId(movieId)
            }
            13 -> {
                val index: Int = o as Int
                // Stored as given, with no bounds check against any list.
                viewModel.lastFocusedIndex = index
            }
            14 -> {
                // The only branch that accepts null; a null row key is passed on as is.
                val rowKey: String? = o as String?
                viewModel.setLastFocusedRowKey(rowKey)
            }
            15 -> {
                val tabName: String = o as String
                // Stores the tab name for the view model; nothing else changes.
                viewModel.currentHomeTabName = tabName
            }
            16 -> {
                val event: Int = o as Int
                // These three branches each record an event number in their own view-model field
                // and change nothing else.
                viewModel.lastConsumedHeroRestoreEvent = event
            }
            17 -> {
                val event: Int = o as Int
                viewModel.lastConsumedFeedScrollEvent = event
            }
            18 -> {
                val event: Int = o as Int
                viewModel.lastConsumedCardRestoreEvent = event
            }
            19 -> {
                // The same playback path as branch 3's else branch, without its routing, so series
                // items also start playback directly.
                val item: MediaItem = o as MediaItem
                val resumeMs = viewModel.watchHistory.value.find { prog -> prog.mediaId == item.id }?.let { prog ->
                    if (!prog.isCompleted && prog.lastPositionMs > 1000) prog.lastPositionMs else 0L
                } ?: 0L
                viewModel.startPlayback(
                    fileId = item.fileId,
                    title = item.title,
                    mediaId = item.id,
                    posterUrl = item.posterUrl.ifEmpty { item.backdropUrl },
                    isSeries = if (!item.multipartJson.isNullOrBlank()) false else item.isSeries,
                    topicId = item.topicId,
                    chatId = item.chatId,
                    messageId = item.messageId,
                    fileSize = item.fileSize,
                    durationMs = item.durationMs,
                    fileName = item.rawFileName,
                    backdropUrl = item.backdropUrl,
                    channelPosterUrl = item.posterUrl,
                    logoUrl = item.logoUrl ?: "",
                    startPositionMs = resumeMs,
                    onPlaybackStarted = { isPlaying, err -> },
                    skipPrebuffer = false,
                    multipartJson = item.multipartJson,
                    isForumTopic = item.isForumTopic
                )
            }
            20 -> {
                val item: MediaItem = o as MediaItem
                // Same as branch 5: the skip-prebuffer start, with onReady taken from
                // resumePlayback(resumeMs).
                val resumeMs = viewModel.watchHistory.value.find { prog -> prog.mediaId == item.id }?.let { prog ->
                    if (!prog.isCompleted && prog.lastPositionMs > 1000) prog.lastPositionMs else 0L
                } ?: 0L
                viewModel.startPlayback(
                    fileId = item.fileId,
                    title = item.title,
                    mediaId = item.id,
                    posterUrl = item.posterUrl.ifEmpty { item.backdropUrl },
                    isSeries = if (!item.multipartJson.isNullOrBlank()) false else item.isSeries,
                    topicId = item.topicId,
                    chatId = item.chatId,
                    messageId = item.messageId,
                    fileSize = item.fileSize,
                    durationMs = item.durationMs,
                    fileName = item.rawFileName,
                    backdropUrl = item.backdropUrl,
                    channelPosterUrl = item.posterUrl,
                    logoUrl = item.logoUrl ?: "",
                    startPositionMs = resumeMs,
                    onPlaybackStarted = { isPlaying, err -> },
                    skipPrebuffer = true,
                    multipartJson = item.multipartJson,
                    onReady = activity.resumePlayback(resumeMs),
                    isForumTopic = item.isForumTopic
                )
            }
            21 -> {
                val item: MediaItem = o as MediaItem
                // Opens detail directly, with none of the series routing.
                viewModel.openMovieDetail(item)
            }
            22 -> {
                val phone: String = o as String
                // The phone text is passed on as typed, without trimming.
                viewModel.telegramService.sendPhoneNumber(phone)
            }
            23 -> {
                val item: MediaItem = o as MediaItem
                // A looser test than branch 2: any series or forum topic goes to series, multipart
                // ones included, whatever the channel.
                if (item.isSeries || item.isForumTopic) {
                    viewModel.selectSeries(item)
                } else {
                    viewModel.openMovieDetail(item)
                }
            }
            24 -> {
                val code: String = o as String
                // The code is forwarded unchanged; whatever follows is left to the service.
                viewModel.telegramService.checkAuthenticationCode(code)
            }
            25 -> {
                val item: MediaItem = o as MediaItem
                // Focus is recorded under the search key before navigating, so going back returns
                // to this result.
                viewModel.setLastFocusedMovieId(item.id)
                viewModel.setLastFocusedRowKey("SEARCH")
                // Only forum topics open the series view here; a plain series item opens detail.
                if (item.isForumTopic) {
                    viewModel.selectSeries(item)
                } else {
                    viewModel.openMovieDetail(item)
                }
            }
            26 -> {
                val query: String = o as String
                // Both the field and the flow are set, so code reading either sees the same query.
                viewModel.globalSearchQuery = query
                viewModel._searchQueryFlow.value = query
            }
            27 -> {
                val filter: String = o as String
                // The filter name is kept in the field and pushed to the flow that collectors
                // observe.
                viewModel.globalSearchFilterName = filter
                viewModel._searchFilterFlow.value = filter
            }
            28 -> {
                val event: Int = o as Int
                // Writes the same field as branch 18.
                viewModel.lastConsumedCardRestoreEvent = event
            }
            else -> {
                // Every classId not listed above, negative values included, lands here and sends
                // the argument as a password.
                val password: String = o as String
                viewModel.telegramService.sendPassword(password)
            }
        }
    }
}
