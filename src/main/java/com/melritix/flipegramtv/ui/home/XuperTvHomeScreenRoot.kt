package com.melritix.flipegramtv.ui.home

import android.content.Context
import android.util.LruCache
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.HomeFeedState
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.data.updater.AppUpdateManager
import com.melritix.flipegramtv.data.updater.UpdateInfo
import com.melritix.flipegramtv.ui.components.ExitConfirmationDialog
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Time a featured title stays on the Destacados billboard before the next one. */
private const val HERO_ROTATION_MS = 10_000L

/**
 * Home screen: the sidebar of tabs, and the content of the chosen tab (the Destacados feed, a
 * section grid, or the settings), with the card context menu, the resume dialog and the exit,
 * update, privacy and expired-access dialogs. All data comes in as parameters and every action
 * goes out through a callback; the KDoc of each group says which view-model value or
 * MainActivityCallback id the screen switch passes.
 *
 * Data: [categories] channel categories (viewModel.categories, rows while the feed is empty),
 * [feedState] homeFeedState, [profile] userProfile, the eight has* section flags, [seenIds] ids of
 * completed watch progress, [favoriteIds], [isLoadingGrid], [progressById] watch history by
 * mediaId, [cacheSizeBytes], [featuredCategory] (optional first source of billboard titles),
 * [channelNames] the selected channels, [isManualSyncing] / [syncStatusText], [initialTabName]
 * currentHomeTabName, [sectionFilters] sectionFilterStateMap as (chip, letter, query),
 * [sectionItems] fullGridItems of the active section by section key, [gridTotalCount],
 * [drawerMode], [heroCandidates], the grid and list states (kept by the caller so positions
 * survive leaving the screen) and the focus memory (lastFocused*, detailClosedEvent,
 * lastConsumed*Event, hasRequestedInitialHomeFocus, initialSettingIndex).
 *
 * Actions: [onItemClick] 2, [onItemPlay] 3, [onOpenDetails] 23, [onRequestEnrichment] 8,
 * [onSeeAll] 10, [onSectionSelected] 9, [onTabChanged] 15, [onResumeProgress] 6,
 * [onMovieFocused] 12, [onIndexFocused] 13, [onRowKeyFocused] 14, [onConsumeHeroRestoreEvent] 16,
 * [onConsumeFeedScrollEvent] 17, [onConsumeCardRestoreEvent] 18, [onHideIncompleteSeriesChanged] 1;
 * [onPreferenceChanged] gets ("pref_only_personal_content", Boolean) for callback 7 and
 * ("pref_drawer_mode", String) for callback 11; [onSectionFilterChanged] is MainActivityLambda48
 * id 0; [alphabetIndexOf] is getDerivedDataForSection(...).alphabetIndexMap; [onExitApp] is the
 * activity action 27 (cleans the cache when that setting is on, then finishes), [onEditChannels]
 * 24, [onManualSync] 4, [onRefreshProfile] 11, [onHomeComposed] 0; [onPlayExternal],
 * [onToggleFavorite], [onRemoveFromContinueWatching], [onRefreshTmdb], [onLogout],
 * [onOpenSearch], [onNavigateUpFromHero] and [onInitialHomeFocusRequested] are the caller's own.
 */
@Composable
fun XuperTvHomeScreen(
    categories: List<MediaCategory>,
    feedState: HomeFeedState,
    profile: UserProfile,
    onLogout: () -> Unit,
    hasKids: Boolean,
    hasMovies: Boolean,
    hasSagas: Boolean,
    hasSeries: Boolean,
    hasAnime: Boolean,
    hasConcerts: Boolean,
    hasPersonalVideos: Boolean,
    hasPersonalCollections: Boolean,
    seenIds: Set<String>,
    favoriteIds: Set<String>,
    isLoadingGrid: Boolean,
    progressById: Map<String, WatchProgressEntity>,
    onItemClick: (MediaItem) -> Unit,
    onItemPlay: (MediaItem) -> Unit,
    onPlayExternal: (MediaItem) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onRequestEnrichment: (List<MediaItem>) -> Unit,
    onSeeAll: (MediaCategory) -> Unit,
    cacheSizeBytes: Long,
    onExitApp: () -> Unit,
    onEditChannels: () -> Unit,
    onManualSync: () -> Unit,
    onRefreshProfile: () -> Unit,
    onSectionSelected: (String) -> Unit,
    onRefreshTmdb: () -> Unit,
    onTabChanged: (String) -> Unit,
    onInitialHomeFocusRequested: () -> Unit,
    alphabetIndexOf: (String, List<MediaItem>) -> Map<Char, Int>,
    onResumeProgress: (WatchProgressEntity) -> Unit,
    onPreferenceChanged: (String, Any) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
    featuredCategory: MediaCategory?,
    channelNames: List<String>,
    isManualSyncing: Boolean,
    initialSettingIndex: Int?,
    onClearInitialSettingIndex: () -> Unit,
    syncStatusText: String,
    onRemoveFromContinueWatching: (WatchProgressEntity) -> Unit,
    moviesGridState: LazyGridState,
    seriesGridState: LazyGridState,
    kidsGridState: LazyGridState,
    animeGridState: LazyGridState,
    personalVideosGridState: LazyGridState,
    personalCollectionsGridState: LazyGridState,
    initialTabName: String,
    lastFocusedIndex: Int?,
    lastFocusedRowKey: String?,
    detailClosedEvent: Int,
    onMovieFocused: (String) -> Unit,
    onIndexFocused: (Int) -> Unit,
    onRowKeyFocused: (String?) -> Unit,
    sectionFilters: Map<String, Triple<String?, Char?, String>>,
    categoryRowListStates: MutableMap<String, LazyListState>,
    onSectionFilterChanged: (String, String?, Char?, String) -> Unit,
    drawerMode: String,
    onOpenSearch: () -> Unit,
    gridTotalCount: Int?,
    onHomeComposed: () -> Unit,
    homeListState: LazyListState,
    continueRowListState: LazyListState,
    sectionItems: Map<String, List<MediaItem>>,
    lastFocusedMovieId: String?,
    onConsumeHeroRestoreEvent: (Int) -> Unit,
    hasRequestedInitialHomeFocus: Boolean,
    onNavigateUpFromHero: () -> Unit,
    lastConsumedHeroRestoreEvent: Int,
    onConsumeFeedScrollEvent: (Int) -> Unit,
    lastConsumedFeedScrollEvent: Int,
    onConsumeCardRestoreEvent: (Int) -> Unit,
    lastConsumedCardRestoreEvent: Int,
    onHideIncompleteSeriesChanged: (Boolean) -> Unit,
    isHomeActive: Boolean,
    heroCandidates: List<DynamicHeroCandidate>,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE) }

    // ---- Tabs -----------------------------------------------------------------------------
    val visibleTabs = remember(hasMovies, hasSagas, hasSeries, hasConcerts, hasKids, hasAnime, hasPersonalVideos, hasPersonalCollections) {
        XuperNavTab.entries.filter { tab ->
            when (tab) {
                XuperNavTab.PELICULAS -> hasMovies
                XuperNavTab.SAGAS -> hasSagas
                XuperNavTab.SERIES -> hasSeries
                XuperNavTab.CONCIERTOS -> hasConcerts
                XuperNavTab.KIDS -> hasKids
                XuperNavTab.ANIME -> hasAnime
                XuperNavTab.VIDEOS_PERSONALES -> hasPersonalVideos
                XuperNavTab.COLECCIONES_PERSONALES -> hasPersonalCollections
                else -> true
            }
        }
    }
    val selectedTab: MutableState<XuperNavTab?> = remember {
        mutableStateOf(XuperNavTab.entries.firstOrNull { it.name == initialTabName && it != XuperNavTab.BUSCAR } ?: XuperNavTab.DESTACADOS)
    }
    val currentTab = selectedTab.value ?: XuperNavTab.DESTACADOS
    LaunchedEffect(visibleTabs) {
        CategoryTabSelector(
            visibleTabs, hasKids, hasMovies, hasSagas, hasSeries, hasAnime, hasConcerts, hasPersonalVideos,
            hasPersonalCollections, selectedTab
        ).invoke(this)
    }
    LaunchedEffect(currentTab) {
        onTabChanged(currentTab.name)
        currentTab.sectionKey?.let { key ->
            DpadStressDiagnostics.log(0, "CONTENT_PREPARE_START", "section=$key tab=${currentTab.name}")
            onSectionSelected(key)
        }
    }

    // ---- Focus ----------------------------------------------------------------------------
    val tabRequesters = remember { XuperNavTab.entries.associateWith { FocusRequester() } }
    val playFocusRequester = remember { FocusRequester() }
    val infoFocusRequester = remember { FocusRequester() }
    val gridFirstItemRequester = remember { FocusRequester() }
    val gridContentRequester = remember { FocusRequester() }
    val settingsContentRequester = remember { FocusRequester() }
    val isSidebarFocused = remember { mutableStateOf(false) }
    val focusedSidebarTab = remember { mutableStateOf<XuperNavTab?>(null) }
    val hasContentFocus = remember { mutableStateOf(false) }
    val hasGlobalFocus = remember { mutableStateOf(false) }
    val pendingFocusTargetTab = remember { mutableStateOf<XuperNavTab?>(null) }
    val hasRequestedInitialFocus = remember { mutableStateOf(false) }
    val sidebarRestoreEvent = remember { mutableIntStateOf(0) }
    val sidebarActiveTabRequester = tabRequesters.getValue(currentTab)
    val sectionKey = currentTab.sectionKey
    val sectionList = sectionKey?.let { key ->
        sectionItems[key]?.takeIf { it.isNotEmpty() } ?: when (key) {
            "movies" -> feedState.allMovies
            "series" -> feedState.allSeries
            "kids" -> feedState.allKids
            "anime" -> feedState.allAnime
            "personal_videos" -> feedState.allPersonalVideos
            "personal_collections" -> feedState.allPersonalCollections
            else -> emptyList()
        }
    }.orEmpty()
    val activeContentRequester = when {
        currentTab == XuperNavTab.SETTINGS -> settingsContentRequester
        sectionKey == null -> playFocusRequester
        sectionList.isNotEmpty() -> gridFirstItemRequester
        else -> gridContentRequester
    }

    /** Hands focus from the sidebar to the tab's content. */
    fun enterContent(tab: XuperNavTab) {
        if (tab == XuperNavTab.BUSCAR) {
            onOpenSearch()
            return
        }
        selectedTab.value = tab
        isSidebarFocused.value = false
        focusedSidebarTab.value = null
        if (tab == XuperNavTab.DESTACADOS) {
            sidebarRestoreEvent.intValue++
        } else {
            pendingFocusTargetTab.value = tab
        }
    }

    fun focusSidebar() {
        runCatching { sidebarActiveTabRequester.requestFocus() }
        isSidebarFocused.value = true
    }

    LaunchedEffect(pendingFocusTargetTab.value, currentTab, isLoadingGrid, sectionList.isEmpty()) {
        resolveContentFocus(
            isHomeActive, currentTab, isLoadingGrid, activeContentRequester, sidebarActiveTabRequester,
            pendingFocusTargetTab, isSidebarFocused, focusedSidebarTab
        )
    }
    LaunchedEffect(isHomeActive) {
        XuperTvHomeInitialFocusEffect(
            isHomeActive, hasRequestedInitialHomeFocus, onInitialHomeFocusRequested, detailClosedEvent,
            lastFocusedMovieId, hasRequestedInitialFocus, playFocusRequester, activeContentRequester
        )
        guardianFocusRecovery(
            isHomeActive, currentTab, false, sidebarActiveTabRequester, playFocusRequester, gridFirstItemRequester,
            activeContentRequester, hasGlobalFocus, isSidebarFocused
        )
        onHomeComposed()
    }

    // ---- Billboard ------------------------------------------------------------------------
    val rows = feedState.homeCategories.ifEmpty { categories.filter { it.items.isNotEmpty() } }
    val candidates = remember(heroCandidates, featuredCategory, rows) {
        heroCandidates.ifEmpty {
            val featured = featuredCategory?.items.orEmpty().take(5).map { DynamicHeroCandidate(it, featuredCategory!!.title) }
            featured + rows.mapNotNull { cat -> cat.items.firstOrNull()?.let { DynamicHeroCandidate(it, cat.title) } }
        }
    }
    val activeHeroItem = remember { mutableStateOf<MediaItem?>(null) }
    val activeHeroBadgeLabel = remember { mutableStateOf<String?>(null) }
    val dynamicCandidateIndex = remember { mutableIntStateOf(0) }
    val isUserInteractingWithRows = remember { mutableStateOf(false) }
    val dominantColor = remember { mutableStateOf<Color?>(null) }
    val colorCache = remember { LruCache<String, Color>(64) }
    LaunchedEffect(currentTab, candidates) {
        XuperTvHeroSelectionEffect(
            currentTab, candidates, rows, feedState.allItems, feedState.allMovies, feedState.allSeries, feedState.allKids,
            feedState.allAnime, feedState.allPersonalVideos, feedState.allPersonalCollections, isUserInteractingWithRows,
            dynamicCandidateIndex, activeHeroItem, activeHeroBadgeLabel
        )
        // Featured titles rotate until the user starts moving through the rows.
        while (currentTab == XuperNavTab.DESTACADOS && candidates.size > 1) {
            delay(HERO_ROTATION_MS)
            if (isUserInteractingWithRows.value) break
            dynamicCandidateIndex.intValue = (dynamicCandidateIndex.intValue + 1) % candidates.size
            val next = candidates.getOrNull(dynamicCandidateIndex.intValue) ?: candidates.first()
            activeHeroItem.value = next.item
            activeHeroBadgeLabel.value = next.categoryLabel
        }
    }
    val heroItem = activeHeroItem.value
    LaunchedEffect(heroItem?.id) {
        val hero = heroItem ?: return@LaunchedEffect
        val cached = colorCache.get(hero.id)
        if (cached != null) {
            dominantColor.value = cached
        } else {
            val url = hero.backdropUrl.ifEmpty { hero.posterUrl }
            if (url.isNotEmpty()) XuperTvHeroPaletteEffect(context, url, colorCache, hero, dominantColor)
        }
    }

    // ---- Dialogs and preferences held by the home screen ----------------------------------
    val contextMenuItem = remember { mutableStateOf<MediaItem?>(null) }
    val contextMenuProgress = remember { mutableStateOf<WatchProgressEntity?>(null) }
    val resumeEntry = remember { mutableStateOf<WatchProgressEntity?>(null) }
    var showExit by remember { mutableStateOf(false) }
    var showPrivacy by remember { mutableStateOf(false) }
    val availableUpdate = remember { mutableStateOf<UpdateInfo?>(null) }
    var updateProgress by remember { mutableFloatStateOf(-1f) }
    var updateError by remember { mutableStateOf<String?>(null) }
    @Suppress("UNCHECKED_CAST")
    val focusGlow = remember { mutableStateOf<Any?>(prefs.getString("pref_focus_glow", "white")) }
    val oledBlack = remember { mutableStateOf<Any?>(prefs.getBoolean("pref_oled_black", false)) }
    val hideIncomplete = remember { prefs.getBoolean("pref_hide_incomplete_series", true) }

    // The silent check runs once per start of the app, on the first home screen.
    LaunchedEffect(Unit) {
        if (!hasRequestedInitialHomeFocus) checkForUpdatesSilently(context, availableUpdate)
    }

    val openContextMenu: (MediaItem) -> Unit = { item ->
        contextMenuProgress.value = null
        contextMenuItem.value = item
    }
    val openContinueMenu: (WatchProgressEntity) -> Unit = { entry ->
        contextMenuProgress.value = entry
        contextMenuItem.value = feedState.allItems.firstOrNull { it.id == entry.mediaId } ?: MediaItem(
            id = entry.mediaId, title = entry.title, overview = "", posterUrl = entry.thumbnailPath, backdropUrl = "",
            isSeries = entry.isSeries, chatId = entry.chatId, messageId = entry.messageId, fileId = entry.fileId,
            topicId = entry.topicId
        )
    }
    val resumeOrAsk: (WatchProgressEntity) -> Unit = { entry ->
        if (entry.lastPositionMs > 1000L && !entry.isCompleted) resumeEntry.value = entry else onResumeProgress(entry)
    }
    val rememberItem: (MediaItem) -> Unit = { item ->
        isUserInteractingWithRows.value = true
        onMovieFocused(item.id)
    }

    val history = remember(progressById) {
        progressById.values.filter { !it.isCompleted && it.lastPositionMs > 0L }.sortedByDescending { it.updatedAt }.take(20)
    }
    SideEffect {
        XuperTvHomeScreenLambda88(currentTab, isHomeActive, rows, history, homeListState, isSidebarFocused).invoke()
    }
    // A focused card that leaves with the rows takes the focus with it, and the window gives it to
    // the first sidebar tab: the feed takes it back, as from the sidebar.
    val contentHadFocus = hasContentFocus.value
    LaunchedEffect(rows, history) {
        if (contentHadFocus && isSidebarFocused.value && isHomeActive && currentTab == XuperNavTab.DESTACADOS) enterContent(currentTab)
    }

    BackHandler(enabled = isHomeActive && !showExit) {
        if (isSidebarFocused.value) showExit = true else focusSidebar()
    }

    val background = if (oledBlack.value == true) Color.Black else TeveBackground
    val sidebarExpanded = drawerMode == "expanded" || (drawerMode != "collapsed" && isSidebarFocused.value)
    CompositionLocalProvider(LocalFocusGlowColor provides focusGlowColorFor(focusGlow.value as String?)) {
        Row(
            modifier = modifier
                .fillMaxSize()
                .background(background)
                .onFocusChanged { hasGlobalFocus.value = it.hasFocus }
                .onPreviewKeyEvent(
                    FocusRescueKeyHandler(
                        isHomeActive, sidebarActiveTabRequester, currentTab, playFocusRequester, gridFirstItemRequester,
                        activeContentRequester, hasContentFocus, isSidebarFocused, focusedSidebarTab, hasGlobalFocus
                    )
                )
        ) {
            // ---- Sidebar ----
            Column(
                modifier = Modifier
                    .width(if (sidebarExpanded) 210.dp else 76.dp)
                    .fillMaxHeight()
                    .background(TeveSurface.copy(alpha = 0.92f))
                    .onFocusChanged { isSidebarFocused.value = it.hasFocus }
                    .padding(horizontal = 10.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = if (sidebarExpanded) "TeveFlipe" else "TF",
                    color = TevePurplePrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(start = 8.dp, bottom = 12.dp)
                )
                visibleTabs.forEach { tab ->
                    XuperSidebarTabItem(
                        tab = tab,
                        isSelected = tab == currentTab,
                        isFocused = focusedSidebarTab.value == tab,
                        onClick = { enterContent(tab) },
                        onFocused = {
                            val sequenceId = DpadStressDiagnostics.sequenceCounter.incrementAndGet()
                            DpadStressDiagnostics.activeSequenceId = sequenceId
                            DpadStressDiagnostics.log(sequenceId, "TAB_FOCUS", "from=${currentTab.name} to=${tab.name}")
                            focusedSidebarTab.value = tab
                            // Moving through the sidebar switches the content; search is only opened with OK.
                            if (tab != XuperNavTab.BUSCAR) selectedTab.value = tab
                        },
                        onUnfocused = { if (focusedSidebarTab.value == tab) focusedSidebarTab.value = null },
                        focusRequester = tabRequesters.getValue(tab),
                        onNavigateRight = { enterContent(if (tab == XuperNavTab.BUSCAR) currentTab else tab) },
                        onBack = { showExit = true },
                        isExpanded = sidebarExpanded
                    )
                }
            }
            // ---- Content ----
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .onFocusChanged { hasContentFocus.value = it.hasFocus }
            ) {
                when {
                    currentTab == XuperNavTab.SETTINGS -> XuperSettingsTwoColumnScreen(
                        profile = profile,
                        cacheSizeBytes = cacheSizeBytes,
                        hideIncompleteSeries = hideIncomplete,
                        onHideIncompleteSeriesChanged = onHideIncompleteSeriesChanged,
                        drawerMode = drawerMode,
                        onDrawerModeChanged = { onPreferenceChanged("pref_drawer_mode", it) },
                        focusGlow = focusGlow.value as String? ?: "white",
                        onOnlyPersonalContentChanged = { onPreferenceChanged("pref_only_personal_content", it) },
                        oledBlack = oledBlack.value == true,
                        onFocusGlowChanged = { XuperTvHomeScreenKtExternalSyntheticLambda56(prefs, focusGlow, 0).invoke(it) },
                        channelNames = channelNames,
                        onEditChannels = onEditChannels,
                        onOledBlackChanged = { XuperTvHomeScreenKtExternalSyntheticLambda56(prefs, oledBlack, 1).invoke(it) },
                        onManualSync = onManualSync,
                        onRefreshTmdb = onRefreshTmdb,
                        onSettingIndexSelected = { },
                        onLogout = onLogout,
                        onNavigateToSidebar = { focusSidebar() },
                        onCheckUpdates = {
                            scope.launch {
                                try {
                                    checkForUpdatesWithToast(context, availableUpdate)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "⚠️ No se pudo comprobar: ${e.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                        },
                        onOpenPrivacy = { showPrivacy = true },
                        sidebarFocusRequester = sidebarActiveTabRequester,
                        contentFocusRequester = settingsContentRequester,
                        initialSettingIndex = initialSettingIndex,
                        onClearInitialSettingIndex = onClearInitialSettingIndex,
                        isHomeActive = isHomeActive
                    )
                    sectionKey != null -> {
                        val gridState = when (sectionKey) {
                            "movies" -> moviesGridState
                            "series" -> seriesGridState
                            "kids" -> kidsGridState
                            "anime" -> animeGridState
                            "personal_videos" -> personalVideosGridState
                            "personal_collections" -> personalCollectionsGridState
                            else -> rememberLazyGridState()
                        }
                        XuperVerticalGridScreen(
                            title = "${currentTab.icon} ${currentTab.label}",
                            items = sectionList,
                            sectionType = sectionKey,
                            favoriteIds = favoriteIds,
                            seenIds = seenIds,
                            sidebarFocusRequester = sidebarActiveTabRequester,
                            contentFocusRequester = gridContentRequester,
                            firstGridItemRequester = gridFirstItemRequester,
                            gridState = gridState,
                            lastFocusedRowKey = lastFocusedRowKey,
                            lastFocusedIndex = lastFocusedIndex,
                            lastFocusedMovieId = lastFocusedMovieId,
                            onItemClick = onItemClick,
                            onItemLongClick = openContextMenu,
                            progressById = progressById,
                            onBack = { focusSidebar() },
                            onRequestEnrichment = { if (it.isNotEmpty()) onRequestEnrichment(it) },
                            onFocusSidebar = { isSidebarFocused.value = true },
                            onItemFocused = { },
                            onMovieFocused = onMovieFocused,
                            onRowKeyFocused = onRowKeyFocused,
                            onIndexFocused = onIndexFocused,
                            initialFilter = sectionFilters[sectionKey],
                            onFilterChanged = { chip, letter, query -> onSectionFilterChanged(sectionKey, chip, letter, query) },
                            alphabetIndexOf = alphabetIndexOf,
                            detailClosedEvent = detailClosedEvent,
                            lastConsumedFeedScrollEvent = lastConsumedFeedScrollEvent,
                            onConsumeFeedScrollEvent = onConsumeFeedScrollEvent,
                            lastConsumedCardRestoreEvent = lastConsumedCardRestoreEvent,
                            onConsumeCardRestoreEvent = onConsumeCardRestoreEvent,
                            isHomeActive = isHomeActive,
                            totalCount = gridTotalCount,
                            isLoading = isLoadingGrid
                        )
                    }
                    else -> XuperContentFeed(
                        categories = rows,
                        watchHistory = history,
                        onItemClick = onItemClick,
                        heroItem = heroItem,
                        heroColor = dominantColor.value ?: TevePurplePrimary,
                        favoriteIds = favoriteIds,
                        playFocusRequester = playFocusRequester,
                        infoFocusRequester = infoFocusRequester,
                        sidebarFocusRequester = sidebarActiveTabRequester,
                        onRequestEnrichment = { onRequestEnrichment(listOf(it)) },
                        getItemProgress = { progressById[it.id] },
                        onItemLongClick = openContextMenu,
                        onPlayHero = onItemPlay,
                        onHeroDetails = onOpenDetails,
                        onToggleFavorite = { item ->
                            scope.launch { MyListToggleFeedback(context, item, if (favoriteIds.contains(item.id)) 1 else 2).invoke(this) }
                            onToggleFavorite(item)
                        },
                        onResumeProgress = resumeOrAsk,
                        onContinueLongPress = openContinueMenu,
                        onSeeAll = onSeeAll,
                        onRowFocused = onRowKeyFocused,
                        onMovieFocused = rememberItem,
                        onItemFocused = { id -> if (id != null) onMovieFocused(id) },
                        heroBadgeLabel = activeHeroBadgeLabel.value,
                        onNavigateUp = onNavigateUpFromHero,
                        lastFocusedRowKey = lastFocusedRowKey,
                        lastFocusedMovieId = lastFocusedMovieId,
                        onConsumeHeroRestoreEvent = onConsumeHeroRestoreEvent,
                        onConsumeFeedScrollEvent = onConsumeFeedScrollEvent,
                        onConsumeCardRestoreEvent = onConsumeCardRestoreEvent,
                        detailClosedEvent = detailClosedEvent,
                        sidebarRestoreEvent = sidebarRestoreEvent.intValue,
                        homeListState = homeListState,
                        continueRowListState = continueRowListState,
                        categoryRowListStates = categoryRowListStates,
                        lastConsumedHeroRestoreEvent = lastConsumedHeroRestoreEvent,
                        lastConsumedFeedScrollEvent = lastConsumedFeedScrollEvent,
                        lastConsumedCardRestoreEvent = lastConsumedCardRestoreEvent,
                        isHomeActive = isHomeActive
                    )
                }
                if (isManualSyncing) {
                    Text(
                        text = "🔄 ${syncStatusText.ifBlank { "Sincronizando…" }}",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.6f))
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    )
                }
            }
        }

        // ---- Dialogs ----
        val menuItem = contextMenuItem.value
        if (menuItem != null) {
            val entry = contextMenuProgress.value
            val close = { contextMenuItem.value = null; contextMenuProgress.value = null }
            XuperContextMenuDialog(
                item = menuItem,
                isFavorite = favoriteIds.contains(menuItem.id),
                canRemove = entry != null,
                onPlay = {
                    close()
                    when {
                        entry != null -> resumeOrAsk(entry)
                        menuItem.isForumTopic -> onItemClick(menuItem)
                        else -> onItemPlay(menuItem)
                    }
                },
                onVlc = { close(); onPlayExternal(menuItem) },
                onDetails = { close(); onOpenDetails(menuItem) },
                onFavorite = {
                    close()
                    scope.launch { MyListToggleFeedback(context, menuItem, if (favoriteIds.contains(menuItem.id)) 1 else 2).invoke(this) }
                    onToggleFavorite(menuItem)
                },
                onRemove = entry?.let { e ->
                    {
                        close()
                        scope.launch { MyListToggleFeedback(context, menuItem, 0).invoke(this) }
                        onRemoveFromContinueWatching(e)
                    }
                },
                onDismiss = close
            )
        }
        val resume = resumeEntry.value
        if (resume != null) {
            XuperResumeDialog(
                entry = resume,
                onResume = { resumeEntry.value = null; onResumeProgress(resume) },
                onRestart = { resumeEntry.value = null; onResumeProgress(resume.copy(lastPositionMs = 0L)) },
                onDismiss = { resumeEntry.value = null }
            )
        }
        if (showExit) {
            Dialog(onDismissRequest = { showExit = false }) {
                ExitConfirmationDialog(onConfirm = { showExit = false; onExitApp() }, onDismiss = { showExit = false })
            }
        }
        if (showPrivacy) {
            Dialog(onDismissRequest = { showPrivacy = false }) { PrivacyDialog(onDismiss = { showPrivacy = false }) }
        }
        val update = availableUpdate.value
        if (update != null) {
            Dialog(onDismissRequest = { if (updateProgress < 0f) availableUpdate.value = null }) {
                AppUpdateDialogContent(
                    info = update,
                    downloadProgress = updateProgress,
                    errorMessage = updateError,
                    onUpdate = {
                        updateError = null
                        updateProgress = 0f
                        scope.launch {
                            try {
                                AppUpdateManager.downloadAndInstall(context, update) { p -> updateProgress = p }
                                // The installer has the APK; the dialog offers its buttons again.
                                updateProgress = -1f
                            } catch (e: Exception) {
                                updateError = "No se pudo descargar la actualización: ${e.message}"
                                updateProgress = -1f
                            }
                        }
                    },
                    onDismiss = { availableUpdate.value = null; updateProgress = -1f }
                )
            }
        }
        // Expired access blocks the catalogue; the dialog cannot be dismissed, only left.
        if (profile.isExpired) {
            Dialog(onDismissRequest = { }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
                ExpiredAccessDialog(profile = profile, onDismiss = onExitApp, onRetry = onRefreshProfile)
            }
        }
    }
}

/** Asks whether a partly watched title resumes at its position or starts again. */
@Composable
private fun XuperResumeDialog(
    entry: WatchProgressEntity,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onDismiss: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestDialogFocusAfterDelay(focusRequester, 0) }
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF14141E))
                .padding(24.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(text = entry.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                Spacer(Modifier.height(6.dp))
                val totalSeconds = entry.lastPositionMs / 1000L
                val position = if (totalSeconds >= 3600) {
                    "%d:%02d:%02d".format(totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60)
                } else "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
                XuperContextMenuOption(
                    icon = "▶",
                    label = "Continuar desde $position",
                    onClick = onResume,
                    modifier = Modifier.focusRequester(focusRequester)
                )
                XuperContextMenuOption(icon = "⟲", label = "Ver desde el principio", onClick = onRestart)
            }
        }
    }
}
