package kotlinx.coroutines

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$5$1`
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.`GapWorker$1`
import androidx.room.coroutines.PooledConnectionImpl
import androidx.room.coroutines.RawConnectionAccessor
import androidx.sqlite.SQLiteConnection
import com.melritix.flipegramtv.AppScreen
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.MainViewModel
import com.melritix.flipegramtv.MainViewModel.ComputeInputs
import com.melritix.flipegramtv.`MainViewModel$logout$1$2`
import com.melritix.flipegramtv.NewChannelAnnouncement
import com.melritix.flipegramtv.data.catalog.CatalogCache
import com.melritix.flipegramtv.data.model.HomeFeedState
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.ui.home.DpadStressDiagnostics
import com.melritix.flipegramtv.ui.home.XuperNavTab
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.coroutines.ContinuationInterceptor

private fun CoroutineScope.launchCursorAnimation(state: CursorAnimationState): Boolean {
    val previousJob = state.animationJob.getAndSet(null)
    val animationJob = state.animationJob
    val job = launch(
        block = `AndroidPopup_androidKt$Popup$5$1`(previousJob, state, null, 12) as suspend CoroutineScope.() -> Unit
    )
    // Publish the new job unless another one was installed in the meantime.
    while (true) {
        // The slot was emptied above, so null means no other launch has published since. If
        // another job is already there, this one stays launched but unpublished, and false is
        // returned. If the slot is null again, the loop retries.
        if (animationJob.compareAndSet(null, job)) {
            return true
        }
        if (animationJob.get() != null) {
            return false
        }
    }
}

private fun CoroutineScope.registerLifecycleObserver(scopeImpl: LifecycleCoroutineScopeImpl) {
    val lifecycle = scopeImpl.lifecycle
    // DESTROYED is the only state below INITIALIZED, so a destroyed lifecycle cancels the scope
    // instead of being observed.
    if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
        lifecycle.addObserver(scopeImpl)
    } else {
        coroutineContext.cancel(null)
    }
}

/**
 * Starts the block UNDISPATCHED, so it runs on the calling thread until its first suspension. If
 * it finishes without suspending, the wait loop is skipped entirely.
 */
private fun <T> CoroutineScope.runBlockingOnDispatcher(block: suspend CoroutineScope.() -> T): T {
    val dispatcher = coroutineContext[ContinuationInterceptor] as CoroutineDispatcher
    val currentBlock: suspend CoroutineScope.() -> T = block
    val future = CompletableDeferred<T>()
    GlobalScope.launch(context = dispatcher, start = CoroutineStart.UNDISPATCHED) {
        try {
            future.complete(currentBlock())
        } catch (e: Throwable) {
            future.completeExceptionally(e)
        }
    }
    // Interrupts are swallowed, and the wait is retried until the deferred completes. A failure
    // inside the block is stored in the deferred and rethrown by await or getCompleted.
    while (!future.isCompleted) {
        try {
            return runBlocking(dispatcher) {
                future.await()
            }
        } catch (e: InterruptedException) {
            // Interrupted while waiting; keep waiting until the result is ready.
        }
    }
    // Returns the value, or rethrows the block's exception if it failed before the loop was
    // entered.
    return future.getCompleted()
}

private fun <R> PooledConnectionImpl.TransactionImpl.runOnRawConnection(block: (SQLiteConnection) -> R): R =
    block((this as RawConnectionAccessor).rawConnection)

private fun <T> CoroutineScope.runBlockWithInterrupt(block: () -> T): T {
    val coroutineContext = coroutineContext
    return try {
        val threadState = ThreadState()
        // onCancelling is true, so the handler fires as soon as the parent job starts cancelling,
        // not only when it completes.
        threadState.cancelHandle = coroutineContext.job.invokeOnCompletion(true, threadState)
        // 0 = working, 2 = interrupt pending, 3 = interrupted
        while (true) {
            when (val state = threadState._state.value) {
                0 -> if (threadState._state.compareAndSet(state, 0)) break
                // A cancellation that arrived before the block started still lets the block run;
                // any other state value is rejected.
                2, 3 -> break
                else -> threadState.invalidState(state)
            }
        }
        try {
            block()
        } finally {
            // Runs whether the block returns or throws, so the interrupt handling is reset before
            // the thread is reused.
            threadState.clearInterrupt()
        }
    } catch (e: InterruptedException) {
        // The interrupt surfaces as a CancellationException with the InterruptedException as its
        // cause, so callers see ordinary cancellation.
        throw CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e)
    }
}

private fun AppScreen.logoutNavigate(mainActivity: MainActivity) {
    // Only CATALOG_HOME starts the logout work, and it runs on the IO dispatcher.
    if (this == AppScreen.CATALOG_HOME) {
        val model = mainActivity.viewModel
        model.viewModelScope.launch(
            Dispatchers.IO,
            block = `MainViewModel$logout$1$2`(model, null, 7) as suspend CoroutineScope.() -> Unit
        )
    }
}

private fun MainViewModel.saveKnownOfficialChannels(announcement: NewChannelAnnouncement) {
    val sharedPreferences = app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
    val emptyChannels = emptySet<String>()
    // The stored set is copied into a mutable set because the set returned by getStringSet must
    // not be modified. Ids are only ever added, never removed.
    val knownChannels =
        (sharedPreferences.getStringSet("known_official_channels", emptyChannels) ?: emptyChannels).toMutableSet()
    knownChannels.addAll(announcement.newChannels.map { it.id.toString() })
    sharedPreferences.edit()
        .putStringSet("known_official_channels", knownChannels)
        .apply()
}

private fun UserProfile.showProfileUpdated(viewModel: MainViewModel) {
    // Precedence is VIP, then app-only, then rol "cliente"; anything else is labelled as a demo
    // tester.
    val profileLabel = if (isVip) "VIP / PREMIUM" else if (isAppOnly) "LICENCIA APP (PERSONAL)" else if (rol == "cliente") "CLIENTE SUSCRIPTOR" else "TESTER DEMO"
    Toast.makeText(viewModel.app, "\ud83d\udd04 Perfil actualizado a [$profileLabel]. Sincronizando cat\u00e1logo...", Toast.LENGTH_LONG).show()
}

private fun MainViewModel.applyCatalogCache(catalogCache: CatalogCache) {
    _categories.value = catalogCache.categories
    // Applying the cache also ends the catalog loading state.
    _isLoadingCatalog.value = false
}

private fun MainViewModel.applyNewChannelAnnouncement(newChannels: ArrayList<ManagedChannel>) {
    _newChannelAnnouncement.value = NewChannelAnnouncement(newChannels)
}

private fun MainViewModel.computeHomeFeedState(inputs: ComputeInputs) {
    fun isOfficialItem(item: MediaItem): Boolean = MainViewModel.`computeHomeFeedState$isOfficialItem`(this, item)
    fun isAnimeItem(item: MediaItem): Boolean = MainViewModel.`computeHomeFeedState$isAnimeItem`(item)

    // Series and forum topics are deduplicated by normalized title, everything else by id.
    fun dedupKey(item: MediaItem): String =
        if (!item.isSeries && !item.isForumTopic) item.id else item.title.trim().lowercase(Locale.ROOT)

    val categories = inputs.categories
    var officialChannels: List<ManagedChannel> = inputs.officialChannels
    val hideIncomplete = inputs.hideIncomplete
    val seriesPilotStatus = inputs.seriesPilotStatus
    val rawFavorites = inputs.rawFavorites

    // The first occurrence of each id wins, in category order.
    val allItems = categories.flatMap { it.items }.distinctBy { it.id }
    if (officialChannels.isEmpty()) {
        officialChannels = FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
    }

    val animeItems = allItems
        .filter { isOfficialItem(it) && isAnimeItem(it) }
        .filter { item ->
            when {
                // Anime entries inside a topic are dropped unless they are the forum topic itself.
                item.topicId != 0 && !item.isForumTopic -> false
                // With hideIncomplete on, a series is kept only if its pilot status is true; a
                // topic missing from the map is kept.
                hideIncomplete && item.topicId != 0 && (item.isSeries || item.isForumTopic) ->
                    seriesPilotStatus[item.topicId] ?: true
                else -> true
            }
        }
        .distinctBy { dedupKey(it) }
    val bestAnime = computeBalancedLatestItems(animeItems.size, animeItems)

    val movieItems = allItems
        .filter { item ->
            isOfficialItem(item) && !item.isSeries && !item.isForumTopic && item.topicId == 0 &&
                !isAnimeItem(item) &&
                !item.title.startsWith("Video ", ignoreCase = true) &&
                !item.title.startsWith("Video_", ignoreCase = true)
        }
        .distinctBy { it.id }
    // Parts are folded before balancing, so a multipart movie counts as one item.
    val foldedMovies = TeVeMultipartGrouper.foldMultipartItems(movieItems)
    val latestMovies = computeBalancedLatestItems(foldedMovies.size, foldedMovies)

    val seriesItems = allItems
        .filter { item ->
            isOfficialItem(item) && (item.isSeries || item.isForumTopic) &&
                (item.isForumTopic || item.topicId == 0) && !isAnimeItem(item)
        }
        .filter { item ->
            if (hideIncomplete && item.topicId != 0) seriesPilotStatus[item.topicId] ?: true else true
        }
    val consolidatedSeries = MainViewModel.consolidateSeriesItems(seriesItems)
    val latestSeries = computeBalancedLatestItems(consolidatedSeries.size, consolidatedSeries)

    // Flags stand-alone titles that look like episodes, e.g. "S02", "Temporada", "Capítulo",
    // "cap12" or "1x05".
    val episodePattern = Pattern.compile("(?i)(?:s\\d+|temporada|cap[\u00edi]tulo|cap\\d+|\\d+x\\d+)")
    // Chats whose content counts as kids content without checking the channel.
    val kidsChatIds = setOf(-1004383923903L, -1004385066808L, -1004326583216L, -1004343712699L)
    // Chats never shown in the kids feed.
    val excludedChatIds = setOf(
        -1004316187715L, -1004467288762L, -1003886841797L, -1002146236969L, -1003763464899L, -1002097175258L,
        -1004331019870L, -1004419790119L, -1004433726485L, -1004415457188L, -1004488255668L, -1004341160346L,
        -1004440781202L, -1004300040143L, -1004445501873L, -1004445508015L, -1003971365582L, -1003865750796L
    )
    val kidsItems = ArrayList<MediaItem>()
    for (item in allItems) {
        val eligible = isOfficialItem(item) && !isAnimeItem(item) &&
            !excludedChatIds.contains(item.chatId) &&
            (item.topicId == 0 || item.isForumTopic) &&
            (!hideIncomplete || item.topicId == 0 || (!item.isSeries && !item.isForumTopic) ||
                seriesPilotStatus[item.topicId] != false) &&
            !item.title.startsWith("Video ", ignoreCase = true) &&
            !item.title.startsWith("Video_", ignoreCase = true)
        if (!eligible) continue
        // Episode-like titles are excluded only when the item is neither a series nor a forum
        // topic.
        if (!item.isSeries && !item.isForumTopic && episodePattern.matcher(item.title).find()) continue
        if (!kidsChatIds.contains(item.chatId)) {
            var channel = officialChannels.firstOrNull { it.id == item.chatId }
            if (channel == null) {
                // A chat not in the official list is looked up again through its mapped production
                // chat id.
                val prodChatId = MainViewModel.BUNKER_TO_PROD_MAP[item.chatId]
                channel = if (prodChatId != null) officialChannels.firstOrNull { it.id == prodChatId } else null
            }
            // The category must equal "kids" or "infantil" exactly, while the channel name is
            // matched case-insensitively.
            val isKidsChannel = channel != null &&
                (listOf("kids", "infantil").contains(channel.category) ||
                    channel.name.contains("infantil", ignoreCase = true) ||
                    channel.name.contains("kids", ignoreCase = true))
            // The item's own channel name can qualify it even when no official channel is found.
            val hasKidsChannelName = item.channelName.contains("infantil", ignoreCase = true) ||
                item.channelName.contains("kids", ignoreCase = true)
            if (!isKidsChannel && !hasKidsChannelName) continue
        }
        kidsItems.add(item)
    }
    // Series and forum topics with the same trimmed, lowercased title collapse to the first one
    // found.
    val uniqueKidsItems = kidsItems.distinctBy { dedupKey(it) }
    val latestKids = computeBalancedLatestItems(uniqueKidsItems.size, uniqueKidsItems)

    // isSeries is forced to false both before and after folding, so folded results are never
    // treated as series.
    val personalVideos = TeVeMultipartGrouper.foldMultipartItems(
        allItems
            .filter { !isOfficialItem(it) && !it.isForumTopic && it.topicId == 0 }
            .sortedWith(`GapWorker$1`(9))
            .map { it.copy(isSeries = false) }
    ).map { it.copy(isSeries = false) }

    val personalCollections = MainViewModel.consolidateSeriesItems(
        allItems
            .filter { !isOfficialItem(it) && it.isForumTopic && it.id.contains("_topic_") }
            .sortedWith(`GapWorker$1`(8))
    )

    val favorites = rawFavorites.map { entity ->
        MediaItem(
            entity.mediaId,
            entity.title,
            entity.overview,
            entity.posterUrl,
            entity.backdropUrl,
            entity.year,
            entity.voteAverage,
            if (entity.genre.isNotEmpty()) listOf(entity.genre) else emptyList(),
            isSeries = entity.isSeries,
            chatId = entity.chatId,
            messageId = entity.messageId,
            fileId = entity.fileId.toInt(),
            durationMs = entity.durationSeconds * 1000L
        )
    }

    // The flags are read once, so every row in this pass uses the same set of flags.
    val hasMovies = _hasMovies.value
    val hasSeries = _hasSeries.value
    val hasKids = _hasKids.value
    val hasAnime = _hasAnime.value
    val hasPersonalVideos = _hasPersonalVideos.value
    val hasPersonalCollections = _hasPersonalCollections.value

    val rows = ArrayList<MediaCategory>()
    // Kids-only mode applies when kids is the only section enabled; every row is capped at 30
    // items.
    if (hasKids && !hasMovies && !hasSeries && !hasAnime && !hasPersonalVideos && !hasPersonalCollections) {
        if (favorites.isNotEmpty()) {
            val kidsFavorites = favorites.filter { !isAnimeItem(it) }
            if (kidsFavorites.isNotEmpty()) {
                rows.add(MediaCategory("\u2b50 Mi Lista Infantil", kidsFavorites.take(30), "kids_fav_list"))
            }
        }
        if (latestKids.isNotEmpty()) {
            val kidsMovies = latestKids.filter { !it.isSeries && !it.isForumTopic }
            val kidsSeries = latestKids.filter { it.isSeries || it.isForumTopic }
            if (kidsMovies.isNotEmpty()) {
                rows.add(MediaCategory("\ud83c\udf1f Pel\u00edculas Infantiles", kidsMovies.take(30), "kids_movies"))
            }
            if (kidsSeries.isNotEmpty()) {
                rows.add(MediaCategory("\ud83c\udf88 Dibujos y Series", kidsSeries.take(30), "kids_series"))
            }
            // Added whenever kids items exist, even if the movie and series rows already cover
            // them.
            rows.add(MediaCategory("\u2728 Todo Infantil", latestKids.take(30), "kids_all"))
        }
    } else {
        // Favorites and the acclaimed row ignore the section flags.
        if (favorites.isNotEmpty()) {
            rows.add(MediaCategory("\u2b50 Mi Lista", favorites.take(30), "fav_list"))
        }
        if (latestMovies.isNotEmpty() && hasMovies) {
            rows.add(MediaCategory("\ud83d\udd25 \u00daltimas Pel\u00edculas A\u00f1adidas", latestMovies.take(30), "latest_movies"))
        }
        if (latestSeries.isNotEmpty() && hasSeries) {
            rows.add(MediaCategory("\ud83d\udcfa \u00daltimas Series A\u00f1adidas", latestSeries.take(30), "latest_series"))
        }
        if (bestAnime.isNotEmpty() && hasAnime) {
            rows.add(MediaCategory("\ud83c\udf8c Lo Mejor del Anime", bestAnime.take(30), "best_anime"))
        }
        if (personalVideos.isNotEmpty() && hasPersonalVideos) {
            rows.add(MediaCategory("\ud83d\udcf9 V\u00eddeos Personales Recientes", personalVideos.take(30), "personal_videos"))
        }
        if (personalCollections.isNotEmpty() && hasPersonalCollections) {
            rows.add(MediaCategory("\ud83d\udcc1 Colecciones y Temas", personalCollections.take(30), "personal_collections"))
        }
        val acclaimed = allItems
            .filter { isOfficialItem(it) && it.rating >= 6.5 }
            .sortedWith(`GapWorker$1`(10))
        if (acclaimed.isNotEmpty()) {
            rows.add(MediaCategory("\u2b50 Aclamadas por la Cr\u00edtica", acclaimed.take(30), "top_rated"))
        }
        for (category in categories) {
            if (category.items.isEmpty()) continue
            val firstItem = category.items.firstOrNull()
            // Whether a category is official is judged only by its first item.
            if (firstItem != null && !isOfficialChannel(firstItem.chatId)) continue
            // Falls back to "chat_<chatId>" when the id is empty or just repeats the title.
            val rowId = if (category.id.isNotEmpty() && category.id != category.title) {
                category.id
            } else {
                "chat_${firstItem?.chatId ?: category.title}"
            }
            rows.add(MediaCategory(category.title, category.items.take(30), rowId))
        }
    }

    // Computed in every mode, including kids-only, and independently of the rows above.
    val topRated = allItems
        .filter { isOfficialItem(it) && it.rating >= 6.5 }
        .sortedWith(`GapWorker$1`(11))
    _homeFeedState.value = HomeFeedState(
        allItems,
        latestMovies,
        latestSeries,
        latestKids,
        bestAnime,
        personalVideos,
        personalCollections,
        topRated,
        rows
    )
}

private fun MainViewModel.restartHomeFeed(computeInputs: ComputeInputs) {
    // Cancels any earlier pending computation, so a newer input set replaces the older one.
    homeFeedJob?.cancel(null)
    homeFeedJob = viewModelScope.launch(Dispatchers.Default) {
        computeHomeFeedState(computeInputs)
    }
}

private fun MainViewModel.selectSeriesItem(series: MediaItem) {
    selectSeries(series)
}

private inline fun TelegramAuthState.runIfAuthenticated(block: () -> Unit) {
    if (this is TelegramAuthState.Authenticated) {
        block()
    }
}

private fun notifySelectedTab(onTabSelected: ((String) -> Unit)?, selectedTab: MutableState<XuperNavTab>) {
    onTabSelected?.invoke(selectedTab.value.name)
}

private fun State<Boolean>.resetFlagWhenSet(flag: MutableState<Boolean>) {
    if (value) {
        flag.value = false
    }
}

private fun logContentPrepare(safeTab: XuperNavTab, onContentPrepare: ((String) -> Unit)?) {
    // Content sections keyed by the tab's position in XuperNavTab.
    val prepareSection = when (safeTab.ordinal) {
        2 -> "movies"
        3 -> "sagas"
        4 -> "series"
        5 -> "concerts"
        6 -> "kids"
        7 -> "anime"
        8 -> "personal_videos"
        9 -> "personal_collections"
        else -> null
    }
    prepareSection?.let { currentSectionKey ->
        DpadStressDiagnostics.log(0, "CONTENT_PREPARE_START", "section=$currentSectionKey tab=${safeTab.name}")
        onContentPrepare?.invoke(currentSectionKey)
    }
}

private fun List<MediaItem>.notifyBlankPosters(onMissingPosters: ((List<MediaItem>) -> Unit)?) {
    // isBlank also matches whitespace-only URLs. At most 12 items are reported, and the callback
    // is skipped when none qualify.
    filter { item: MediaItem -> item.posterUrl.isBlank() }
        .take(12)
        .takeIf { it.isNotEmpty() }
        ?.let { currentTargets: List<MediaItem> ->
            onMissingPosters?.invoke(currentTargets)
        }
}
