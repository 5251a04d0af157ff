package com.melritix.flipegramtv

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.catalog.CatalogCacheManager
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.HomeFeedState
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.telegram.ChannelSyncJobManager
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        @Volatile
        var instance: MainViewModel? = null
    }

    private val _channelSyncLifecycleStates = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    /**
     * Throws ClassCastException if the Application is not TeveFlipeApp. The services below are
     * taken from that app object rather than created here.
     */
    private val app = application as com.melritix.flipegramtv.TeveFlipeApp
    val telegramService: RealTelegramService = app.telegramService
    val clientManager: TelegramClientManager = app.clientManager

    // Saved States for Grids
    val seriesGridState = LazyGridState()
    val moviesGridState = LazyGridState()
    val sagasGridState = LazyGridState()
    val kidsGridState = LazyGridState()
    val animeGridState = LazyGridState()
    val customGridState = LazyGridState()

    // Saved States for TV Home List & Row horizontal offsets
    val homeFeedListState = LazyListState()
    val continueWatchingListState = LazyListState()
    /**
     * This is a plain map, not snapshot state, so adding a row's state does not trigger
     * recomposition. Entries keep each row's horizontal offset for as long as the view model
     * lives.
     */
    val categoryRowListStates = mutableMapOf<String, LazyListState>()
    
    var currentHomeTabName by mutableStateOf("DESTACADOS")

    // Global Search Query
    var globalSearchQuery by mutableStateOf("")
    private var globalSearchFilterName by mutableStateOf("ALL")

    private val _searchQueryFlow = MutableStateFlow("")
    private val _searchFilterFlow = MutableStateFlow("ALL")

    private val _globalSearchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    val globalSearchResults = _globalSearchResults.asStateFlow()

    private val _isGlobalSearching = MutableStateFlow(false)
    val isGlobalSearching = _isGlobalSearching.asStateFlow()

    // TV Focus Coordination Memory
    var hasRequestedInitialHomeFocus by mutableStateOf(false)
    var lastConsumedHeroRestoreEvent by mutableStateOf(0)
    var lastConsumedFeedScrollEvent by mutableStateOf(0)
    var lastConsumedCardRestoreEvent by mutableStateOf(0)
    var lastFocusedMovieId by mutableStateOf<Long?>(null)
    var lastFocusedIndex by mutableStateOf<Int?>(null)
    var lastFocusedRowKey by mutableStateOf<String?>(null)

    
    private val _sectionFilterStateMap = mutableStateMapOf<AppScreen, LetterFilterState>()
    private var activeFilterQuery = ""

    
    // Calculated section caches
    private val sectionItemsCache = ConcurrentHashMap<Pair<AppScreen, Boolean>, List<MediaItem>>()
    /**
     * Keyed by screen, flag and letter filter, so each filter combination caches its own derived
     * items, sagas and index.
     */
    private val derivedSectionCache = ConcurrentHashMap<Triple<AppScreen, Boolean, LetterFilterState>, DerivedSectionData>()
    val alphabetIndexMap = MutableStateFlow(emptyMap<Char, Int>()).asStateFlow()

    private val cacheManager = CatalogCacheManager(app)

    private val db = WatchProgressDatabase.getDatabase(application)
    private val channelMediaCacheDao = db.channelMediaCacheDao()
    private val watchProgressDao = db.watchProgressDao()
    private val favoriteDao = db.favoriteDao()
    
    private val tmdbRepo = TmdbRepository(tmdbDao = db.tmdbCacheDao())
    // Limits concurrent TMDB calls
    private val tmdbSemaphore = Semaphore(6)
    // Guards the sync coordinator against overlapping runs
    private val syncCoordinatorMutex = Mutex()
    // Generation counter for sync coordinator runs
    private val syncGeneration = java.util.concurrent.atomic.AtomicLong(0L)

    /**
     * Items, sagas and the letter-to-position index are derived together and cached as one entry.
     */
    private class DerivedSectionData(
        val items: List<MediaItem>,
        val sagas: List<MediaSaga>,
        val index: Map<Char, Int>
    )

    private val channelSyncJobManager = ChannelSyncJobManager()
    private val activeEnrichmentIds = ConcurrentHashMap.newKeySet<Long>()

    // Dynamic Catalog & Navigation state
    private val _navStack = MutableStateFlow<List<NavEntry>>(listOf(NavEntry(AppScreen.SPLASH_LOADING)))
    val navStack = _navStack.asStateFlow()

    private val _currentScreen = MutableStateFlow(AppScreen.SPLASH_LOADING)
    val currentScreen = _currentScreen.asStateFlow()

    private val _categories = MutableStateFlow<List<MediaCategory>>(emptyList())
    val categories = _categories.asStateFlow()

    /**
     * Eagerly starts collecting as soon as the view model is built. Until the database first
     * emits, readers see an empty list.
     */
    val watchHistory = db.watchProgressDao().getAllProgress()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    private val _homeFeedState = MutableStateFlow(HomeFeedState())

    val homeFeedState = _homeFeedState.asStateFlow()

    // True once any category has items
    val isInitialCatalogLoaded = _categories
        .map { cats -> cats.any { it.items.isNotEmpty() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _categories.value.any { it.items.isNotEmpty() })

    /**
     * Initialized before init runs, so the first updateVisibilityFlags call in init already sees
     * these ids.
     */
    val _selectedChannelIds = MutableStateFlow(getInitialChannelIds())
    val selectedChannelIds = _selectedChannelIds.asStateFlow()

    // Staging (draft) selection: isolates channels selected in Settings preview from committed feed state
    private val _draftChannelIds = MutableStateFlow<Set<String>?>(null)
    val draftChannelIds = _draftChannelIds.asStateFlow()

    // Manual sync state
    private val _isManualSyncing = MutableStateFlow(false)
    val isManualSyncing = _isManualSyncing.asStateFlow()

    private val _manualSyncStatusText = MutableStateFlow<String?>(null)
    val manualSyncStatusText = _manualSyncStatusText.asStateFlow()

    private val _isLoadingCatalog = MutableStateFlow(false)
    val isLoadingCatalog = _isLoadingCatalog.asStateFlow()

    private val _isPrebufferingVideo = MutableStateFlow(false)
    val isPrebufferingVideo = _isPrebufferingVideo.asStateFlow()

    val prebufferingTitle = MutableStateFlow("")
    val prebufferingBackdropUrl = MutableStateFlow("")
    val prebufferingPosterUrl = MutableStateFlow("")
    val prebufferingLogoUrl = MutableStateFlow("")
    val prebufferingStartPositionMs = MutableStateFlow(0L)

    private val _loadingMessage = MutableStateFlow("Iniciando TeveFlipe...")
    val loadingMessage = _loadingMessage.asStateFlow()

    private val _cacheSizeBytes = MutableStateFlow(0L)
    val cacheSizeBytes = _cacheSizeBytes.asStateFlow()

    val passwordHint = MutableStateFlow<Pair<String, String>?>(null) // Pair(username, hint)

    private val _activeSeriesItem = MutableStateFlow<MediaItem?>(null)
    val activeSeriesItem = _activeSeriesItem.asStateFlow()

    private val _insufficientStorageState = MutableStateFlow<InsufficientStorageState?>(null)
    val insufficientStorageState = _insufficientStorageState.asStateFlow()
    
    private val _deletionConfirmationDialogState = MutableStateFlow<List<MediaItem>?>(null)
    val deletionConfirmationDialogState = _deletionConfirmationDialogState.asStateFlow()
    
    // Player Selection
    private val _selectedMovieItem = MutableStateFlow<MediaItem?>(null)
    val selectedMovieItem = _selectedMovieItem.asStateFlow()

    private val _detailClosedEvent = MutableStateFlow(0)
    val detailClosedEvent = _detailClosedEvent.asStateFlow()

    // Playback dismissed event counter
    private val _playbackDismissedEvent = MutableStateFlow(0)
    val playbackDismissedEvent = _playbackDismissedEvent.asStateFlow()

    // ── Full Category Grid ────────────────────
    
    // Cached item counts per category
    private val channelCountsCache = ConcurrentHashMap<String, Int>()

    private val _selectedGridCategory = MutableStateFlow<MediaCategory?>(null)
    val selectedGridCategory = _selectedGridCategory.asStateFlow()

    private val _fullGridItems = MutableStateFlow<List<MediaItem>>(emptyList())
    val fullGridItems = _fullGridItems.asStateFlow()
    
    private val _gridHeaderTotalCount = MutableStateFlow<Int?>(null)
    val gridHeaderTotalCount = _gridHeaderTotalCount.asStateFlow()

    private val _isLoadingGrid = MutableStateFlow(false)
    val isLoadingGrid = _isLoadingGrid.asStateFlow()

    // Request counter for full-grid loads
    private val gridLoadRequestId = AtomicLong(0L)
    // Full-grid results cached per categoryId
    private val folderFullItemsCache = ConcurrentHashMap<String, FullGridResult>()

    /**
     * Read synchronously from preferences during construction, falling back to "auto" when the key
     * is missing.
     */
    val _drawerMode = MutableStateFlow(
        app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getString("pref_drawer_mode", "auto") ?: "auto"
    )
    val drawerMode = _drawerMode.asStateFlow()

    // New Channel Announcement
    private val _newChannelAnnouncement = MutableStateFlow<String?>(null)
    val newChannelAnnouncement = _newChannelAnnouncement.asStateFlow()

    val _activeGlobalAnnouncement = MutableStateFlow<Any?>(null)
    val activeGlobalAnnouncement = _activeGlobalAnnouncement.asStateFlow()

    // Channel limit dialog
    private val _showChannelLimitDialog = MutableStateFlow(false)
    val showChannelLimitDialog = _showChannelLimitDialog.asStateFlow()
    // Episodes of the series currently being viewed
    val _activeSeriesEpisodes = MutableStateFlow<List<MediaItem>>(emptyList())
    val activeSeriesEpisodes = _activeSeriesEpisodes.asStateFlow()

    val _isLoadingEpisodes = MutableStateFlow(false)
    val isLoadingEpisodes = _isLoadingEpisodes.asStateFlow()

    // Number of episode loads in flight
    private val _loadingEpisodesCount = MutableStateFlow(0)

    val loadingEpisodesCount = _loadingEpisodesCount.asStateFlow()

    // Current playback session
    private val _activePlaybackSession = MutableStateFlow<ActivePlaybackSession?>(null)
    val activePlaybackSession = _activePlaybackSession.asStateFlow()

    /**
     * Defaults to hiding incomplete series when the preference has never been written.
     */
    private val _hideIncompleteSeries = MutableStateFlow(
        app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getBoolean("pref_hide_incomplete_series", true)
    )
    val hideIncompleteSeries = _hideIncompleteSeries.asStateFlow()

    // Pilot status per series
    private val _seriesPilotStatus = MutableStateFlow<Map<String, Int>>(emptyMap())
    val seriesPilotStatus = _seriesPilotStatus.asStateFlow()

    private val _userProfile = MutableStateFlow(UserProfile())
    val userProfile = _userProfile.asStateFlow()

    private val _officialChannels = MutableStateFlow<List<TelegramChannel>>(emptyList())
    val officialChannels = _officialChannels.asStateFlow()

    // User channels that are not official channels
    val filteredUserChannels = combine(telegramService.userChannels, _userProfile, _officialChannels) { userChannels, _, officialChannels ->
        userChannels.filter { channel -> officialChannels.none { it.id == channel.id } }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Official and user channels that are currently selected
    val selectedChannels = combine(_officialChannels, telegramService.userChannels, _selectedChannelIds) { officialChannels, userChannels, selectedIds ->
        (officialChannels + userChannels).filter { it.id.toString() in selectedIds }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _hasMovies = MutableStateFlow(true)
    val hasMovies = _hasMovies.asStateFlow()

    private val _hasSeries = MutableStateFlow(true)
    val hasSeries = _hasSeries.asStateFlow()

    private val _hasKids = MutableStateFlow(false)
    val hasKids = _hasKids.asStateFlow()

    private val _hasAnime = MutableStateFlow(false)
    val hasAnime = _hasAnime.asStateFlow()

    private val _hasConcerts = MutableStateFlow(false)
    val hasConcerts = _hasConcerts.asStateFlow()

    private val _hasSagas = MutableStateFlow(false)
    val hasSagas = _hasSagas.asStateFlow()

    private val _hasPersonalVideos = MutableStateFlow(false)
    val hasPersonalVideos = _hasPersonalVideos.asStateFlow()

    private val _hasPersonalCollections = MutableStateFlow(false)
    val hasPersonalCollections = _hasPersonalCollections.asStateFlow()

    // Items awaiting metadata enrichment
    private val pendingEnrichmentItems = Collections.synchronizedList(ArrayList<MediaItem>())

    private var incomingTelegramMessagesJob: Job? = null

    private var lastTargetChannels: List<String> = emptyList()

        // Track screen before opening detail
        var screenBeforeDetail: AppScreen = AppScreen.CATALOG_HOME
        var screenBeforePlayer: AppScreen = AppScreen.CATALOG_HOME
    
    // Initialize context instance
    init {
        instance = this
        
        updateVisibilityFlags(_selectedChannelIds.value)
    // Bind global sync listeners before any tasks launch
    clientManager.setOnMessagesDeletedListener { ids ->
        viewModelScope.launch {
            // Deleted message ids may match nothing in the catalog. Deduplication is recomputed
            // only when at least one item was actually removed.
            val removedCount = performNeutralCatalogDeletion(ids)

            if (removedCount > 0) {
                recomputeGlobalDeduplication(updateUi = true, changedChannels = emptyList())
            }
        }
    }

    viewModelScope.launch(Dispatchers.IO) {
        runMigraciones()
    }

    viewModelScope.launch { observeAuthState() }

    // Load cold start cached data
    loadColdDiskCache()

    scheduleSilentSortKeyAndYearBackfill()

    // Fallback to unlock the UI if the splash screen is still showing
    viewModelScope.launch {
        // 15000 ms is 15 seconds. The screen check makes this a no-op once any navigation has
        // already left the splash screen.
        delay(15000)
        if (_currentScreen.value == AppScreen.SPLASH_LOADING) {
            navigateTo(AppScreen.CATALOG_HOME, replace = true)
        }
    }

    // Background room streaming observer
    viewModelScope.launch(Dispatchers.IO) {
        // collectLatest cancels an unfinished rebuildWatchPaths when newer progress arrives, so
        // only the rebuild for the latest snapshot runs to completion.
        watchProgressDao.getAllProgress().collectLatest {
            rebuildWatchPaths()
        }
    }

    // Assigning an equal set to a StateFlow emits nothing, so collectors are only notified if the
    // stored selection changed since the field initializer read it. Visibility flags are
    // recomputed either way.
    val initialChannelIds = getInitialChannelIds()
    _selectedChannelIds.value = initialChannelIds
    updateVisibilityFlags(initialChannelIds)

    viewModelScope.launch { observeChannelIdsChanges() }
    viewModelScope.launch { observeKidsChannelDefinitions() }

    startProfileSyncLoop()

    viewModelScope.launch(Dispatchers.IO) { loadOfficialChannels() }

    checkGlobalAnnouncement()

    val favoritesDao = db.favoriteDao()
    viewModelScope.launch { observeFavorites(favoritesDao) }

    viewModelScope.launch(Dispatchers.IO) { refreshUserProfile() }

    // Routes incoming TDLib messages; only one collector runs at a time
    incomingTelegramMessagesJob?.cancel()
    incomingTelegramMessagesJob = viewModelScope.launch(Dispatchers.IO) {
        collectIncomingTelegramMessages()
    }

    startRoomCatalogObserver()

    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these four fields
     * are still null while the init block above runs. Nothing reached synchronously from init may
     * read them, including a coroutine started on viewModelScope's immediate main dispatcher
     * before its first suspension.
     */
    private var screenBeforeChannelSelector: AppScreen = AppScreen.CATALOG_HOME
    private val sectionPagingOffset = ConcurrentHashMap<String, Int>()
    private val sectionHasMore = ConcurrentHashMap<String, Boolean>()
    private val isPagingInProgress = AtomicBoolean(false)

}
