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
import com.melritix.flipegramtv.data.telegram.ChannelSyncJobManager
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app: TeveFlipeApp
    private val telegramService: RealTelegramService
    private val clientManager: com.melritix.flipegramtv.data.telegram.TelegramClientManager

    // ===== PERSISTENT GRID SCROLL STATES =====
    val seriesGridState: LazyGridState = LazyGridState(0, 0)
    /**
     * Like seriesGridState, these scroll states live in the ViewModel rather than in a
     * composition. Leaving and re-entering a grid therefore keeps its position. Each one starts at
     * item 0 with offset 0.
     */
    val moviesGridState: LazyGridState = LazyGridState(0, 0)
    val sagasGridState: androidx.compose.foundation.lazy.grid.LazyGridState = LazyGridState(0, 0)
    val kidsGridState: androidx.compose.foundation.lazy.grid.LazyGridState = LazyGridState(0, 0)
    val animeGridState: androidx.compose.foundation.lazy.grid.LazyGridState = LazyGridState(0, 0)
    val customGridState: androidx.compose.foundation.lazy.grid.LazyGridState = LazyGridState(0, 0)

    /**
     * The home feed and continue-watching rows keep their positions across screen changes for the
     * same reason.
     */
    val homeFeedListState: androidx.compose.foundation.lazy.LazyListState = LazyListState(0, 0)
    val continueWatchingListState: androidx.compose.foundation.lazy.LazyListState = LazyListState(0, 0)
    /**
     * Plain map, not snapshot state, so adding or replacing an entry does not trigger
     * recomposition. Holds one scroll state per row key.
     */
    val categoryRowListStates = mutableMapOf<String, androidx.compose.foundation.lazy.LazyListState>()

    var currentHomeTabName by mutableStateOf("Para mim")

    // ===== GLOBAL SEARCH SYSTEM =====
    var globalSearchQuery by mutableStateOf("")
    var globalSearchFilterName by mutableStateOf("Todos")
    private val _searchQueryFlow = MutableStateFlow("")
    private val _searchFilterFlow = MutableStateFlow("Todos")
    
    private val _globalSearchResults = MutableStateFlow<List<MovieItem>>(emptyList())
    val globalSearchResults = _globalSearchResults.asStateFlow()
    
    private val _isGlobalSearching = MutableStateFlow(false)
    val isGlobalSearching = _isGlobalSearching.asStateFlow()

    // ===== SMOOTH BACK NAVIGATION & HERO ALPHA RESTORE SYSTEM =====
    var hasRequestedInitialHomeFocus by mutableStateOf(false)
    /**
     * All three start at 0L, the same value the event flows below start with, so nothing compares
     * as unconsumed before the first event is emitted.
     */
    var lastConsumedHeroRestoreEvent by mutableStateOf(0L)
    var lastConsumedFeedScrollEvent by mutableStateOf(0L)
    var lastConsumedCardRestoreEvent by mutableStateOf(0L)
    
    var lastFocusedMovieId by mutableStateOf<String?>(null)
    /**
     * -1 means no index has been recorded yet; valid indices start at 0.
     */
    var lastFocusedIndex by mutableStateOf(-1)
    var lastFocusedRowKey by mutableStateOf<String?>(null)

    // ===== SISTEMA DE FILTROS DE SEÇÕES COM ESTADO PERSISTENTE =====
    private val _sectionFilterStateMap = mutableStateMapOf<String, Pair<String, Char?>>()
    var activeFilterQuery: String = ""
    var activeFilterChip: String = "Todos"
    var activeFilterLetter: Char? = null
    /**
     * Volatile because it may be written and read from different threads; only visibility is
     * guaranteed, not atomic read-modify-write.
     */
    @Volatile private var activeSectionType: String? = null

    // ===== FULL COLLECTION FETCH PERFORMANCE CACHES =====
    private val sectionItemsCache = java.util.concurrent.ConcurrentHashMap<String, List<MovieItem>>()
    private val derivedSectionCache = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.flow.StateFlow<List<MovieItem>>>()
    private val alphabetIndexMap: StateFlow<Map<Char, Int>> = MutableStateFlow<Map<Char, Int>>(emptyMap()).asStateFlow()
    val cacheManager: com.melritix.flipegramtv.data.catalog.CatalogCacheManager = com.melritix.flipegramtv.data.catalog.CatalogCacheManager()
    private val db: com.melritix.flipegramtv.data.db.WatchProgressDatabase
    private val channelMediaCacheDao: com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
    private val watchProgressDao: com.melritix.flipegramtv.data.db.WatchProgressDao
    private val favoriteDao: com.melritix.flipegramtv.data.db.FavoriteDao
    private val tmdbRepo = com.melritix.flipegramtv.data.tmdb.TmdbRepository(com.melritix.flipegramtv.BuildConfig.TMDB_BEARER_TOKEN)
    /**
     * Allows at most 4 holders at once; a fifth acquire suspends until a permit is released.
     */
    private val tmdbSemaphore = kotlinx.coroutines.sync.Semaphore(4)
    /**
     * kotlinx Mutex is not reentrant. Code already holding it that calls lock() again suspends
     * forever.
     */
    private val syncCoordinatorMutex = kotlinx.coroutines.sync.Mutex()
    private val syncGeneration = java.util.concurrent.atomic.AtomicLong(0L)
    private val channelSyncJobManager = ChannelSyncJobManager()
    /**
     * Concurrent key set, so coroutines on different threads can add and remove ids without extra
     * locking. add() returns false when the id is already present, which is how a second claim on
     * the same id can be refused.
     */
    private val activeEnrichmentIds = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>() // Anti-duplicação
    private var fullSyncJob: kotlinx.coroutines.Job? = null
    private val incomingTelegramMessagesJob: kotlinx.coroutines.Job

    // ===== NAVIGATION SYSTEM (STACK-BASED) =====
    private val _navStack = MutableStateFlow<List<AppScreen>>(listOf(AppScreen.Home))
    val navStack: StateFlow<List<AppScreen>> = _navStack.asStateFlow()

    /**
     * Starts at Home, matching the only entry _navStack holds initially. The two need to agree so
     * the top of the stack and the current screen describe the same place.
     */
    private val _currentScreen = MutableStateFlow<AppScreen>(AppScreen.Home)
    val currentScreen: StateFlow<AppScreen> = _currentScreen.asStateFlow()

    // ===== LIVE SYNC CONFIGURATION STATES =====
    private val _categories = MutableStateFlow<List<ChannelCategory>>(emptyList())
    val categories: StateFlow<List<ChannelCategory>> = _categories.asStateFlow()

    // ===== ROOM WATCH HISTORY =====
    val watchHistory: StateFlow<List<WatchProgress>> = flowOf(emptyList<WatchProgress>())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _homeFeedState = MutableStateFlow<com.melritix.flipegramtv.data.catalog.HomeFeedState>(com.melritix.flipegramtv.data.catalog.HomeFeedState.Empty())
    val homeFeedState: StateFlow<com.melritix.flipegramtv.data.catalog.HomeFeedState> = _homeFeedState.asStateFlow()

    /**
     * Becomes true once homeFeedState holds anything other than Empty. If a later update sets
     * Empty again, this goes back to false. Eagerly started, so the value is correct before the UI
     * subscribes.
     */
    val isInitialCatalogLoaded: StateFlow<Boolean> = _homeFeedState.map { it !is com.melritix.flipegramtv.data.catalog.HomeFeedState.Empty }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, false)
    private var hasTriggeredCatalogLoad: Boolean = false

    private val _selectedChannelIds = MutableStateFlow<List<Long>>(emptyList())
    val selectedChannelIds: StateFlow<List<Long>> = _selectedChannelIds.asStateFlow()

    private val _draftChannelIds = MutableStateFlow<List<Long>>(emptyList())
    val draftChannelIds: StateFlow<List<Long>> = _draftChannelIds.asStateFlow()

    private val _isManualSyncing = MutableStateFlow(false)
    val isManualSyncing: StateFlow<Boolean> = _isManualSyncing.asStateFlow()

    private val _manualSyncStatusText = MutableStateFlow("")
    val manualSyncStatusText: StateFlow<String> = _manualSyncStatusText.asStateFlow()

    private val _isLoadingCatalog = MutableStateFlow(false)
    val isLoadingCatalog: StateFlow<Boolean> = _isLoadingCatalog.asStateFlow()

    // ===== DEEP PREBUFFERING STATE MACHINE =====
    private val _isPrebufferingVideo = MutableStateFlow(false)
    val isPrebufferingVideo: StateFlow<Boolean> = _isPrebufferingVideo.asStateFlow()

    val prebufferingTitle = MutableStateFlow("")
    val prebufferingBackdropUrl = MutableStateFlow<String?>(null)
    val prebufferingPosterUrl = MutableStateFlow<String?>(null)
    val prebufferingLogoUrl = MutableStateFlow<String?>(null)
    val prebufferingStartPositionMs = MutableStateFlow(0L)

    private val _loadingMessage = MutableStateFlow("Conectando ao servidor Telegram...")
    val loadingMessage: StateFlow<String> = _loadingMessage.asStateFlow()

    // Cache Size Tracking
    private val _cacheSizeBytes = MutableStateFlow(0L)
    val cacheSizeBytes: StateFlow<Long> = _cacheSizeBytes.asStateFlow()

    // Autenticação (Domínio/Senha)
    val passwordHint = MutableStateFlow("PASSWORD_HINT_PLACEHOLDER")

    // ===== QUICK SERIES ACCESS PANEL & STORAGE STATES =====
    private val _activeSeriesItem = MutableStateFlow<MovieItem?>(null)
    val activeSeriesItem: StateFlow<MovieItem?> = _activeSeriesItem.asStateFlow()

    private val _insufficientStorageState = MutableStateFlow<String?>(null)
    val insufficientStorageState: StateFlow<String?> = _insufficientStorageState.asStateFlow()

    private val _deletionConfirmationDialogState = MutableStateFlow<MovieItem?>(null)
    val deletionConfirmationDialogState: StateFlow<MovieItem?> = _deletionConfirmationDialogState.asStateFlow()

    // Details Screen Item
    private val _selectedMovieItem = MutableStateFlow<MovieItem?>(null)
    val selectedMovieItem: StateFlow<MovieItem?> = _selectedMovieItem.asStateFlow()

    private var screenBeforeDetail: AppScreen? = null
    private var screenBeforePlayer: AppScreen? = null

    /**
     * Starts at 0L. A subscriber that reacts to changes therefore sees nothing to act on until a
     * different value is set.
     */
    private val _detailClosedEvent = MutableStateFlow<Long>(0L)
    val detailClosedEvent: StateFlow<Long> = _detailClosedEvent.asStateFlow()

    private val _playbackDismissedEvent = MutableStateFlow<Long>(0L)
    val playbackDismissedEvent: StateFlow<Long> = _playbackDismissedEvent.asStateFlow()

    // ===== STREAMING CACHE OPTIMIZATIONS (STATES, LOCKS, CACHES) =====
    private val channelCountsCache = java.util.concurrent.ConcurrentHashMap<Long, Pair<Int, Int>>()

    private val _selectedGridCategory = MutableStateFlow<String?>(null)
    val selectedGridCategory: StateFlow<String?> = _selectedGridCategory.asStateFlow()

    private val _fullGridItems = MutableStateFlow<List<MovieItem>>(emptyList())
    val fullGridItems: StateFlow<List<MovieItem>> = _fullGridItems.asStateFlow()

    private val _gridHeaderTotalCount = MutableStateFlow(0)
    val gridHeaderTotalCount: StateFlow<Int> = _gridHeaderTotalCount.asStateFlow()

    private val _isLoadingGrid = MutableStateFlow(false)
    val isLoadingGrid: StateFlow<Boolean> = _isLoadingGrid.asStateFlow()

    private var currentGridLoadJob: kotlinx.coroutines.Job? = null
    private val gridLoadRequestId = java.util.concurrent.atomic.AtomicLong(0L)

    // Origin of the grid opening (card and row) for focus restoration
    private var gridOriginMovieId: String? = null
    private var gridOriginRowKey: String? = null

    // Cache de coleções manuais (pastas) — mapa de ID -> Lista de MovieItem
    private val folderFullItemsCache = java.util.concurrent.ConcurrentHashMap<Long, List<MovieItem>>()

    // Drawer Mode for State Restoration under Back Navigation
    private val _drawerMode = MutableStateFlow("MAIN")
    val drawerMode: StateFlow<String> = _drawerMode.asStateFlow()

    private val _newChannelAnnouncement = MutableStateFlow<Pair<String, Long>?>(null)
    val newChannelAnnouncement: StateFlow<Pair<String, Long>?> = _newChannelAnnouncement.asStateFlow()

    // Aviso Global
    private val _activeGlobalAnnouncement = MutableStateFlow<Announcement?>(null)
    val activeGlobalAnnouncement: StateFlow<Announcement?> = _activeGlobalAnnouncement.asStateFlow()

    private val _showChannelLimitDialog = MutableStateFlow(false)
    val showChannelLimitDialog: StateFlow<Boolean> = _showChannelLimitDialog.asStateFlow()

    // ===== SERIES EPISODE NAVIGATION STATES =====
    private val _activeSeriesEpisodes = MutableStateFlow<List<EpisodeItem>>(emptyList())
    val activeSeriesEpisodes: StateFlow<List<EpisodeItem>> = _activeSeriesEpisodes.asStateFlow()

    private val _isLoadingEpisodes = MutableStateFlow(false)
    val isLoadingEpisodes: StateFlow<Boolean> = _isLoadingEpisodes.asStateFlow()

    private val _loadingEpisodesCount = MutableStateFlow(0)
    val loadingEpisodesCount: StateFlow<Int> = _loadingEpisodesCount.asStateFlow()

    private val _activePlaybackSession = MutableStateFlow<com.melritix.flipegramtv.ui.player.PlaybackSession?>(null)
    val activePlaybackSession: StateFlow<com.melritix.flipegramtv.ui.player.PlaybackSession?> = _activePlaybackSession.asStateFlow()

    // ===== NOVAS REGRAS DE SINCRONIZAÇÃO, FILTROS E ABA DE FILMES =====
    private val _hideIncompleteSeries = MutableStateFlow(true)
    /**
     * Defaults to true, so incomplete series are hidden until the setting is switched off.
     */
    val hideIncompleteSeries: StateFlow<Boolean> = _hideIncompleteSeries.asStateFlow()

    private val _seriesPilotStatus = MutableStateFlow<Map<Long, Boolean>>(emptyMap())
    val seriesPilotStatus: StateFlow<Map<Long, Boolean>> = _seriesPilotStatus.asStateFlow()

    /**
     * Uses id "default" until a real profile value replaces it.
     */
    private val _userProfile = MutableStateFlow(com.melritix.flipegramtv.data.model.UserProfileSettings(id = "default"))
    val userProfile: StateFlow<com.melritix.flipegramtv.data.model.UserProfileSettings> = _userProfile.asStateFlow()

    private val _officialChannels = MutableStateFlow<List<com.melritix.flipegramtv.data.model.OfficialChannel>>(emptyList())
    val officialChannels: StateFlow<List<com.melritix.flipegramtv.data.model.OfficialChannel>> = _officialChannels.asStateFlow()

    /**
     * Holds the selected channels minus any whose chatId belongs to an official channel. Official
     * ids are put in a set first, so each category check is a single lookup. Output order follows
     * _categories, not the order of the selected ids. A selected id with no matching category is
     * dropped, and a repeated id still yields one entry.
     */
    val filteredUserChannels: StateFlow<List<TelegramChatInfo>> = combine(_categories, _selectedChannelIds, _officialChannels) { categories, ids, official ->
        val offSets = official.map { it.chatId }.toSet()
        categories.filter { cat ->
            cat.chatId in ids && cat.chatId !in offSets
        }.map { cat ->
            TelegramChatInfo(
                id = cat.chatId,
                title = cat.title,
                type = if (cat.isMegagroup) "supergroupTypeMegagroup" else "supergroupTypeChannel",
                isChannel = true,
                username = cat.username
            )
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Same mapping as filteredUserChannels but without the official-channel exclusion, so that
     * list is always a subset of this one. Eagerly started, so the value is kept current even with
     * no collectors.
     */
    val selectedChannels: StateFlow<List<TelegramChatInfo>> = combine(_categories, _selectedChannelIds) { categories, ids ->
        categories.filter { cat ->
            cat.chatId in ids
        }.map { cat ->
            TelegramChatInfo(
                id = cat.chatId,
                title = cat.title,
                type = if (cat.isMegagroup) "supergroupTypeMegagroup" else "supergroupTypeChannel",
                isChannel = true,
                username = cat.username
            )
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Contadores Quentes (Hot Section Indicators)
    private val _hasMovies = MutableStateFlow(false)
    val hasMovies: StateFlow<Boolean> = _hasMovies.asStateFlow()
    private val _hasSeries = MutableStateFlow(false)
    val hasSeries: StateFlow<Boolean> = _hasSeries.asStateFlow()
    private val _hasKids = MutableStateFlow(false)
    val hasKids: StateFlow<Boolean> = _hasKids.asStateFlow()
    private val _hasAnime = MutableStateFlow(false)
    val hasAnime: StateFlow<Boolean> = _hasAnime.asStateFlow()
    private val _hasConcerts = MutableStateFlow(false)
    val hasConcerts: StateFlow<Boolean> = _hasConcerts.asStateFlow()
    private val _hasSagas = MutableStateFlow(false)
    val hasSagas: StateFlow<Boolean> = _hasSagas.asStateFlow()
    private val _hasPersonalVideos = MutableStateFlow(false)
    val hasPersonalVideos: StateFlow<Boolean> = _hasPersonalVideos.asStateFlow()
    private val _hasPersonalCollections = MutableStateFlow(false)
    val hasPersonalCollections: StateFlow<Boolean> = _hasPersonalCollections.asStateFlow()

    // TMDB Enrichment Batch Queue
    private val pendingEnrichmentItems = mutableListOf<MovieItem>()

    private var tabBeforeChannelSelector: String? = null
    private var settingsIndexBeforeChannelSelector: Int? = null

    // Fila de Prioridade Absoluta para Minirádios
    @Volatile private var priorityChannelId: Long? = null

    private var lastTargetChannels: List<Pair<Long, Boolean>>? = null

    // ===== SYNC MODE DEBOUNCE & SNAPSHOT CONTROLS =====
    private val _channelSyncLifecycleStates = kotlinx.coroutines.flow.MutableStateFlow<Map<Long, ChannelSyncStatus>>(emptyMap())
    /**
     * Volatile, so a snapshot set on one thread is visible when another thread reads it.
     */
    @Volatile private var _channelEditSnapshot: Set<Long>? = null
    private var roomObserverJob: kotlinx.coroutines.Job? = null
    private var roomDebounceJob: kotlinx.coroutines.Job? = null
    private var enrichmentJob: kotlinx.coroutines.Job? = null
    private var rescheduleEnrichmentJob: kotlinx.coroutines.Job? = null

    private var screenBeforeChannelSelector: AppScreen? = null

    // ===== PAGINAÇÃO INFINITA INCREMENTAL PERSISTENTE =====
    private val sectionPagingOffset = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private val sectionHasMore = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    /**
     * AtomicBoolean so the flag can be read and changed from several threads without a lock.
     */
    private val isPagingInProgress = java.util.concurrent.atomic.AtomicBoolean(false)

    // ===== SISTEMA DE INATIVIDADE E MENU DO PLAYER =====
    @Volatile private var lastUserInteractionTime: Long = 0L
    @Volatile private var isPlayerMenuOpen: Boolean = false
    private var activeSyncJob: kotlinx.coroutines.Job? = null
    private var homeFeedJob: kotlinx.coroutines.Job? = null
    private var filterJob: kotlinx.coroutines.Job? = null

    companion object {
        /**
         * Volatile so a write from one thread is seen by reads on any other thread without extra
         * locking.
         */
        @Volatile var instance: MainViewModel? = null

        // ===== ALGORITMO EAGER MAPPING PARA NORMALIZAÇÃO SOBERANA =====
        private val BUNKER_TO_PROD_MAP = mapOf(
            -1002097175258L to -1004331019870L,
            -1002160549536L to -1004419790119L,
            -1003971365582L to -1003865750796L,
            -1004488255668L to -1004341160346L,
            -1004433726485L to -1004415457188L,
            -1002146236969L to -1003763464899L,
            -1004388643765L to -1003886841797L,
            -1004316187715L to -1004467288762L,
            -1004383923903L to -1004326583216L,
            -1004385066808L to -1004343712699L,
            -1004440781202L to -1004300040143L,
            -1004445508015L to -1004445508015L,
            -1004445501873L to -1004445508015L,
            -1001905652210L to -1004390222354L,
            -1003567099600L to -1004296746003L
        )
    }
}
