/*
 * Holds the whole app state for a TV catalogue built from Telegram chats: the navigation stack,
 * the home feed, section grids, the open film or series, the playback session, the channel
 * selection and the per-channel sync bookkeeping, exposed as StateFlows or Compose state. The init
 * block starts the long-running observers in viewModelScope: auth state, the chat list, incoming
 * TDLib messages, global search, the Room catalogue and a five-source combine that rebuilds the
 * home feed. Media flows from Telegram into the Room channel media cache, back into _categories,
 * and from there into HomeFeedState through computeHomeFeedState. Playback runs startPlayback,
 * then playbackStartup, then resolveStreamUrl, and ends by storing a PlaybackSession and pushing
 * PLAYER. Sync cursors and statuses live in SharedPreferences under per-chat keys, and each
 * catalog load, manual sync or logout increments syncGeneration before it launches work.
 */
package com.melritix.flipegramtv

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.catalog.CatalogCache
import com.melritix.flipegramtv.data.catalog.CatalogCacheManager
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.metadata.ManualMetadataOverride
import com.melritix.flipegramtv.data.model.HomeFeedState
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.poster.PosterManager
import com.melritix.flipegramtv.data.storage.StorageUtils
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.stream.v3.catalog.ChatMediaFetcher
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper
import com.melritix.flipegramtv.data.telegram.ChannelSyncJobManager
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telegram.ForumReconciliationResult
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telegram.TopicAliveStatus
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.GlobalAnnouncement
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.PlaybackStartupProfiler
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.ui.components.InsufficientStorageInfo
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi

/**
 * While alive, the instance is published in the companion's instance field so code without a
 * reference can reach it; onCleared clears that field only when it still points at this object, so
 * a newer instance is never unset by an older one.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"

        /**
         * Chat id treated as a concert channel by getActiveChatIdsForSection and
         * resolveTargetCategory, whatever its category or name says.
         */
        private const val ACCION_CLASICO_ID = -1004296746003L

        @Volatile
        @JvmField
        var instance: MainViewModel? = null

        // ===== ALGORITMO EAGER MAPPING PARA NORMALIZAÇÃO SOBERANA =====
        @JvmField
        val BUNKER_TO_PROD_MAP = mapOf(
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
        /**
         * Folds items into one card per series. Topic 1 and the "General"/"#General" topics are
         * dropped first. If any forum topic remains, only forum topics are kept and grouped by the
         * lowercased clean title from TitleParser, so plain files in the same list vanish from the
         * result; otherwise every item is grouped by clean title. Each group with several members
         * yields one representative copy marked isSeries, and single items pass through with
         * isSeries set.
         */
        @JvmStatic
        fun consolidateSeriesItems(items: List<MediaItem>): List<MediaItem> {
            val filtered = items.filter {
                it.topicId != 1 &&
                    !it.id.endsWith("_topic_1") &&
                    it.title.trim() != "General" &&
                    it.title.trim() != "#General"
            }

            // One forum topic is enough to switch the whole list to topic mode; items that are not
            // forum topics are not carried into that branch's result.
            val forumTopics = filtered.filter { it.isForumTopic }
            if (forumTopics.isNotEmpty()) {
                return forumTopics
                    .groupBy { TitleParser.extractCleanSeriesTitle(it.title).lowercase(Locale.ROOT).trim() }
                    .map { (_, group) ->
                        if (group.size != 1) {
                            // The first member with a poster stands for the group, so the merged
                            // card shows artwork whenever any member has it; the copy keeps the
                            // representative's id, chat and file fields.
                            val representative = group.firstOrNull { it.posterUrl.isNotEmpty() } ?: group.first()
                            var cleanTitle = TitleParser.extractCleanSeriesTitle(representative.title)
                            // Topic ids 0 and 1 are excluded, and toMutableSet keeps insertion
                            // order while removing repeats: members on topics [5, 5, 0, 9] give
                            // [5, 9].
                            val topicIds = group.map { it.topicId }
                                .filter { it != 0 && it != 1 }
                                .toMutableSet()
                                .toList()
                            // A clean title that TitleParser leaves blank falls back to the raw
                            // title, so the merged card never shows an empty name.
                            if (cleanTitle.isBlank()) {
                                cleanTitle = representative.title
                            }
                            var overview = representative.overview
                            if (overview.isBlank()) {
                                // The count is of distinct topic ids, not of members: two entries
                                // on topic 7 and one on topic 8 read "Serie completa (2
                                // temas/temporadas)".
                                overview = "Serie completa (${topicIds.size} temas/temporadas)"
                            }
                            representative.copy(
                                title = cleanTitle,
                                overview = overview,
                                isSeries = true,
                                isForumTopic = true,
                                associatedTopicIds = topicIds
                            )
                        } else {
                            // A lone topic still gets a cleaned title and the series flags, so it
                            // looks the same as a merged group on screen.
                            val single = group.first()
                            var cleanTitle = TitleParser.extractCleanSeriesTitle(single.title)
                            if (cleanTitle.isBlank()) {
                                cleanTitle = single.title
                            }
                            // A single item on topic 0 gets an empty associatedTopicIds list
                            // rather than [0].
                            single.copy(
                                title = cleanTitle,
                                isSeries = true,
                                isForumTopic = true,
                                associatedTopicIds = if (single.topicId != 0) listOf(single.topicId) else emptyList()
                            )
                        }
                    }
            }

            // Non-forum path: every remaining item is grouped, including films, so two files whose
            // clean titles match become one series card.
            return filtered
                .groupBy { item ->
                    var key = TitleParser.extractCleanSeriesTitle(item.title).lowercase(Locale.ROOT).trim()
                    // Very short clean titles group by the full title instead
                    if (key.length <= 2) {
                        // Guard against over-merging: a clean key such as "up" (2 characters) is
                        // replaced by the whole lowercased title, so unrelated items with tiny
                        // clean titles stay apart.
                        key = item.title.lowercase(Locale.ROOT).trim()
                    }
                    key
                }
                .map { (_, group) ->
                    if (group.size != 1) {
                        // Same poster-first choice of representative as the forum branch.
                        val representative = group.firstOrNull { it.posterUrl.isNotEmpty() } ?: group.first()
                        var cleanTitle = TitleParser.extractCleanSeriesTitle(representative.title)
                        if (cleanTitle.isBlank()) {
                            cleanTitle = representative.title
                        }
                        var overview = representative.overview
                        if (overview.isBlank()) {
                            // Here the count is of group members: three files sharing a clean
                            // title give "Serie (3 episodios)".
                            overview = "Serie (${group.size} episodios)"
                        }
                        representative.copy(title = cleanTitle, overview = overview, isSeries = true)
                    } else {
                        // A single non-forum item keeps its raw title and overview; only isSeries
                        // changes, unlike the forum branch, which also cleans the title.
                        group.first().copy(isSeries = true)
                    }
                }
        }

        /**
         * Builds the key used to match official channels against discovered chats by name, in
         * filterChannelsForProfile.
         */
        @JvmStatic
        fun normalizeForMatch(name: String): String {
            // Matches the leading run of characters that are neither ASCII letters, digits, the
            // accented vowels listed nor ñ/Ñ, such as emoji or punctuation before the name.
            val pattern = Pattern.compile("^[^a-zA-Z0-9\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da\u00f1\u00d1]+")
            // Only that leading run goes: "📺 Cine Clásico" becomes "Cine Clásico", while symbols
            // inside or after the name stay.
            val stripped = pattern.matcher(name).replaceAll("")
            // A fixed suffix is removed case-insensitively before trimming and lowercasing, so "📺
            // Cine Clásico" ends as "cine clásico".
            return stripped.replace(" - TeVeDEMO", "", ignoreCase = true).trim().lowercase(Locale.ROOT)
        }

        @JvmStatic
        fun isCategoryAllowedForProfile(category: String, profile: UserProfile?) {
        }

        /**
         * Every stage of a chat's sync is logged under the SYNC_CYCLE tag, so one log filter shows
         * the whole trace; handleIncomingTelegramMessage emits one line per step.
         */
        @JvmStatic
        fun logSyncTrace(chatId: Long, stage: String, detail: String) {
            // Format is "[stage] chatId=<id> detail", e.g. "[room_committed] chatId=-5 guardado
            // itemId=…".
            Log.i("SYNC_CYCLE", "[$stage] chatId=$chatId $detail")
        }
    }

    // ===== PERSISTENT NESTED TYPES =====

    enum class ChannelSyncStatus {
        /**
         * Stored by name under sync_status_<chatId>; checkAndSeedSyncState reads it back with
         * valueOf and falls back to NOT_STARTED on an unknown name, so renaming a constant resets
         * channels stored under the old name.
         */
        NOT_STARTED,  // Nunca se ha iniciado una sincronización
        IN_PROGRESS,  // Sincronización en curso
        PAUSED,       // Sincronización pausada
        INTERRUPTED,  // Sincronización interrumpida
        COMPLETED,    // Sincronización completada
        ERROR         // Error en la sincronización
    }

    /**
     * One per section key in _sectionFilterStateMap; an immutable value, so a change is a
     * replacement the snapshot map can observe.
     */
    data class SectionFilterState(
        val selectedChip: String?,
        val selectedLetter: Char?,
        val searchQuery: String
    )

    /**
     * Built by requestDeletionConfirmation; both callbacks clear the dialog flow first, so the
     * dialog closes before any deletion work starts.
     */
    data class DeletionConfirmationDialogState(
        val title: String = "⚠️ Confirmar Limpieza de Canal",
        val message: String,
        val onConfirm: () -> Unit,
        val onDismiss: () -> Unit
    )

    /**
     * Produced by getDerivedDataForSection: the A–Z list, the first index of each letter bucket in
     * that list, and up to 100 channel-balanced newest items.
     */
    data class SectionDerivedData(
        val itemsSortedAZ: List<MediaItem>,
        val alphabetIndexMap: Map<Char, Int>,
        val latestItems: List<MediaItem>
    )

    /**
     * Snapshot combined in observeFavorites; computeHomeFeedState reads only this plus the has*
     * tab flags, which are not part of it.
     */
    data class ComputeInputs(
        val categories: List<MediaCategory>,
        val officialChannels: List<ManagedChannel>,
        val hideIncomplete: Boolean,
        val seriesPilotStatus: Map<Int, Boolean>,
        val rawFavorites: List<FavoriteMovieEntity>,
        val onlyPersonal: Boolean = false
    )

    /**
     * The cast runs at construction, so any Application subclass other than the app's own fails
     * with ClassCastException here.
     */
    internal val app = application as com.melritix.flipegramtv.TeveFlipeApp
    /**
     * The Telegram service and client manager come from the application and are shared with the
     * rest of the process rather than created per ViewModel.
     */
    val telegramService: RealTelegramService = app.telegramService
    val clientManager: TelegramClientManager = app.clientManager

    // Sync tracking
    internal val _channelSyncLifecycleStates = MutableStateFlow<Map<Long, ChannelSyncLifecycleState>>(emptyMap())

    // Saved States for Grids
    val seriesGridState = LazyGridState()
    /**
     * Grid states live in the ViewModel so each section keeps its scroll position across
     * navigation and recomposition.
     */
    val moviesGridState = LazyGridState()
    val sagasGridState = LazyGridState()
    val kidsGridState = LazyGridState()
    val animeGridState = LazyGridState()
    val customGridState = LazyGridState()

    // Saved States for TV Home List & Row horizontal offsets
    val homeFeedListState = LazyListState()
    /**
     * Keeps the horizontal offset of the continue-watching row when the home screen is rebuilt.
     */
    val continueWatchingListState = LazyListState()
    /**
     * Row states keyed by row key; a plain map, so adding a state does not trigger recomposition.
     */
    val categoryRowListStates = mutableMapOf<String, LazyListState>()
    
    /**
     * Tab name shown first on home; Compose state, so the tab bar recomposes when it changes.
     */
    var currentHomeTabName by mutableStateOf("DESTACADOS")

    // Global Search Query
    var globalSearchQuery by mutableStateOf("")
    /**
     * Search filter as Compose state; _searchFilterFlow holds the same kind of value for flow
     * consumers and is written separately.
     */
    var globalSearchFilterName by mutableStateOf("ALL")

    /**
     * observeGlobalSearch reads only this flow, so text placed in globalSearchQuery alone starts
     * no search.
     */
    internal val _searchQueryFlow = MutableStateFlow("")
    internal val _searchFilterFlow = MutableStateFlow("ALL")

    /**
     * Results of searchGlobal; deletions in executeForumSoftDelete and purgeBrokenMedia also prune
     * it.
     */
    internal val _globalSearchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    val globalSearchResults = _globalSearchResults.asStateFlow()

    internal val _isGlobalSearching = MutableStateFlow(false)
    val isGlobalSearching = _isGlobalSearching.asStateFlow()

    // TV Focus Coordination Memory
    var hasRequestedInitialHomeFocus by mutableStateOf(false)
    var lastConsumedHeroRestoreEvent by mutableStateOf(0)
    var lastConsumedFeedScrollEvent by mutableStateOf(0)
    var lastConsumedCardRestoreEvent by mutableStateOf(0)
    /**
     * Index of the last focused card, saved into NavEntry when a detail opens and written back
     * when that entry is closed.
     */
    var lastFocusedIndex by mutableStateOf<Int?>(null)

    // Preservación del foco de películas
    private val _lastFocusedMovieIdState = mutableStateOf<String?>(null)
    /**
     * Backed by Compose state, so screens reading it recompose when the focus target changes.
     */
    val lastFocusedMovieId: String? get() = _lastFocusedMovieIdState.value
    fun setLastFocusedMovieId(id: String?) {
        _lastFocusedMovieIdState.value = id
    }

    private val _lastFocusedRowKeyState = mutableStateOf<String?>(null)
    val lastFocusedRowKey: String? get() = _lastFocusedRowKeyState.value
    fun setLastFocusedRowKey(key: String?) {
        _lastFocusedRowKeyState.value = key
    }

    // -------------------------------------------------------------------
    internal val _sectionFilterStateMap = mutableStateMapOf<String, SectionFilterState>()

    /**
     * Read-only view of the same snapshot map, for screens.
     */
    val sectionFilterStateMap: SnapshotStateMap<String, SectionFilterState> get() = _sectionFilterStateMap
    /**
     * Plain fields, not observable state: changing them does not recompose anything by itself.
     */
    var activeFilterQuery: String = ""
    var activeFilterChip: String? = "Todos"
    var activeFilterLetter: Char? = null
    @Volatile var activeSectionType: String? = null

    // Calculated section caches
    internal val sectionItemsCache = ConcurrentHashMap<String, List<MediaItem>>()
    /**
     * Keyed by the lowercased section name; getDerivedDataForSection reuses an entry only when the
     * ids and titles still match.
     */
    internal val derivedSectionCache = ConcurrentHashMap<String, SectionDerivedData>()
    val alphabetIndexMap = MutableStateFlow(emptyMap<Char, Int>()).asStateFlow()

    /**
     * Disk cache of the catalogue, cleared on a role transition.
     */
    internal val cacheManager = CatalogCacheManager(app)

    /**
     * One Room database serves watch progress, favorites, the channel media cache and the TMDB
     * cache.
     */
    internal val db = WatchProgressDatabase.getDatabase(application)
    internal val channelMediaCacheDao: ChannelMediaCacheDao = db.channelMediaCacheDao()
    internal val watchProgressDao: WatchProgressDao = db.watchProgressDao()
    internal val favoriteDao: FavoriteDao = db.favoriteDao()
    
    /**
     * TMDB lookups share the same Room database for their cache table.
     */
    internal val tmdbRepo = TmdbRepository(tmdbDao = db.tmdbCacheDao())
    // Limits concurrent TMDB calls
    internal val tmdbSemaphore = Semaphore(6)
    /**
     * Serialises the sync coordinator so two coordinator runs never overlap.
     */
    internal val syncCoordinatorMutex = Mutex()
    // Generation counter for sync coordinator runs
    internal val syncGeneration = AtomicLong(0L)

    /**
     * Tracks per-channel sync jobs; cancelled per channel when deselected and all at once on
     * logout or onCleared.
     */
    internal val channelSyncJobManager = ChannelSyncJobManager()
    /**
     * Concurrent set of ids already queued for enrichment; requestEnrichment adds through it, so
     * an id is claimed once until the set is cleared.
     */
    internal val activeEnrichmentIds: MutableSet<String> = ConcurrentHashMap.newKeySet<String>() // Anti-duplicação

    // Dynamic Catalog & Navigation state
    internal val _navStack = MutableStateFlow<List<NavEntry>>(listOf(NavEntry(AppScreen.SPLASH_LOADING)))
    /**
     * The stack starts with the splash screen; only finishIntro may replace it while the splash is
     * on top.
     */
    val navStack = _navStack.asStateFlow()

    /**
     * Kept equal to the screen of the stack's last entry by pushNav, popNav and replaceNavStack.
     */
    internal val _currentScreen = MutableStateFlow(AppScreen.SPLASH_LOADING)
    val currentScreen = _currentScreen.asStateFlow()

    internal val _categories = MutableStateFlow<List<MediaCategory>>(emptyList())
    val categories = _categories.asStateFlow()

    /**
     * Eager sharing starts the Room query at construction, so the first collector gets rows
     * already loaded instead of the empty initial list.
     */
    val watchHistory = db.watchProgressDao().getAllProgress()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    /**
     * Written only by computeHomeFeedState, updateItemFullMetadata and whoever replaces it
     * wholesale; screens read the public view.
     */
    internal val _homeFeedState = MutableStateFlow(HomeFeedState())

    val homeFeedState = _homeFeedState.asStateFlow()

    // True once any category has items
    val isInitialCatalogLoaded = _categories
        .map { cats -> cats.any { it.items.isNotEmpty() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _categories.value.any { it.items.isNotEmpty() })
    /**
     * Plain flag with no synchronisation; read and written by the startup code.
     */
    internal var hasTriggeredCatalogLoad: Boolean = false

    /**
     * initialChannelIds is a getter reading preferences through app, which is already assigned
     * because property initializers run in declaration order.
     */
    internal val _selectedChannelIds = MutableStateFlow(initialChannelIds)
    val selectedChannelIds = _selectedChannelIds.asStateFlow()

    // Staging (draft) selection: isolates channels selected in Settings preview from committed feed state
    internal val _draftChannelIds = MutableStateFlow<Set<Long>?>(null)
    /**
     * null means no draft in progress; a non-null set is a preview selection kept apart from the
     * committed one.
     */
    val draftChannelIds = _draftChannelIds.asStateFlow()
    /**
     * Selection saved when an edit starts; cancelChannelEdit restores it and then clears both it
     * and the draft.
     */
    @Volatile internal var _channelEditSnapshot: Set<Long>? = null

    // Manual sync state
    internal val _isManualSyncing = MutableStateFlow(false)
    /**
     * Set by triggerManualSync; a second request is ignored while it is true.
     */
    val isManualSyncing = _isManualSyncing.asStateFlow()

    /**
     * Progress text for the manual sync; null hides it.
     */
    internal val _manualSyncStatusText = MutableStateFlow<String?>(null)
    val manualSyncStatusText = _manualSyncStatusText.asStateFlow()

    /**
     * Cleared by applyCatalogCache and openVerticalGridSection once categories are in place.
     */
    internal val _isLoadingCatalog = MutableStateFlow(false)
    val isLoadingCatalog = _isLoadingCatalog.asStateFlow()

    /**
     * True from the moment playbackStartup starts prebuffering until its finally block, failure or
     * success.
     */
    internal val _isPrebufferingVideo = MutableStateFlow(false)
    val isPrebufferingVideo = _isPrebufferingVideo.asStateFlow()

    /**
     * Artwork and title for the prebuffer overlay, written by startPlayback before the coroutine
     * starts so the overlay can show at once.
     */
    val prebufferingTitle = MutableStateFlow("")
    val prebufferingBackdropUrl = MutableStateFlow<String?>(null)
    val prebufferingPosterUrl = MutableStateFlow<String?>(null)
    val prebufferingLogoUrl = MutableStateFlow<String?>(null)
    val prebufferingStartPositionMs = MutableStateFlow(0L)

    /**
     * Splash message; the initial text is what shows before any loader reports.
     */
    internal val _loadingMessage = MutableStateFlow("Iniciando TeveFlipe...")
    val loadingMessage = _loadingMessage.asStateFlow()

    /**
     * Cache size in bytes for the settings screen.
     */
    internal val _cacheSizeBytes = MutableStateFlow(0L)
    val cacheSizeBytes = _cacheSizeBytes.asStateFlow()

    // Autenticación: pista de la contraseña 2FA
    val passwordHint = MutableStateFlow<String?>(null)

    /**
     * At most one of this and _selectedMovieItem is non-null after any open or close call in this
     * class.
     */
    internal val _activeSeriesItem = MutableStateFlow<MediaItem?>(null)
    val activeSeriesItem = _activeSeriesItem.asStateFlow()
    // Counts each changed copy of the open series, as _selectedMovieRevision does for the film.
    internal val _activeSeriesRevision = MutableStateFlow(0)
    /**
     * Read-only revision counter; screens key the series detail on it so an updated copy is
     * redrawn.
     */
    val activeSeriesRevision = _activeSeriesRevision.asStateFlow()

    /**
     * Non-null shows the insufficient-storage dialog; playbackStartup fills it when a file does
     * not fit.
     */
    internal val _insufficientStorageState = MutableStateFlow<InsufficientStorageInfo?>(null)
    val insufficientStorageState = _insufficientStorageState.asStateFlow()
    
    /**
     * Non-null shows the deletion confirmation; both dialog callbacks set it back to null.
     */
    internal val _deletionConfirmationDialogState = MutableStateFlow<DeletionConfirmationDialogState?>(null)
    val deletionConfirmationDialogState = _deletionConfirmationDialogState.asStateFlow()
    
    // Player Selection
    internal val _selectedMovieItem = MutableStateFlow<MediaItem?>(null)
    /**
     * Read-only view of the open film.
     */
    val selectedMovieItem = _selectedMovieItem.asStateFlow()
    // MediaItem equals by id alone, so the flow above keeps out a changed copy of the open film: the
    // copy is stored through null and counts one more revision, which the detail is keyed on.
    internal val _selectedMovieRevision = MutableStateFlow(0)
    /**
     * Read-only revision counter for the open film.
     */
    val selectedMovieRevision = _selectedMovieRevision.asStateFlow()

    /**
     * Route every in-place update of the open film through here, so the equality-by-id conflation
     * never hides the change.
     */
    private fun replaceSelectedMovie(updated: MediaItem) = replaceOpenItem(_selectedMovieItem, _selectedMovieRevision, updated)

    /**
     * Same replacement for the open series.
     */
    private fun replaceActiveSeries(updated: MediaItem) = replaceOpenItem(_activeSeriesItem, _activeSeriesRevision, updated)

    /** Stores a changed copy of the open film or series through null and counts its revision. */
    private fun replaceOpenItem(item: MutableStateFlow<MediaItem?>, revision: MutableStateFlow<Int>, updated: MediaItem) {
        // The null write makes StateFlow emit, since a copy equal by id would otherwise be
        // dropped; a slow collector may skip the null, so screens key on the revision rather than
        // on seeing null.
        item.value = null
        item.value = updated
        // Counting after both writes leaves the new copy in place before the revision changes.
        revision.value += 1
    }

    // Contador one-shot: incrementado cada vez que una DetailScreen se cierra.
    internal val _detailClosedEvent = MutableStateFlow(0)
    /**
     * Consumers compare the counter with the last value they handled; incremented by
     * notifyDetailClosed, close*Detail, closeVerticalGrid and onExitPlayer.
     */
    val detailClosedEvent = _detailClosedEvent.asStateFlow()

    // Contador one-shot: incrementado cada vez que PlayerScreen se cierra.
    internal val _playbackDismissedEvent = MutableStateFlow(0)
    /**
     * Incremented once per onExitPlayer call, even when playback continues in an external player.
     */
    val playbackDismissedEvent = _playbackDismissedEvent.asStateFlow()

    // ── Full Category Grid ────────────────────
    
    // Cached item counts per category
    internal val channelCountsCache = ConcurrentHashMap<String, Int>()

    /**
     * Category whose full grid is open; closeVerticalGrid clears it along with the items.
     */
    internal val _selectedGridCategory = MutableStateFlow<MediaCategory?>(null)
    val selectedGridCategory = _selectedGridCategory.asStateFlow()

    /**
     * Items of the full grid; applyEnrichedItems updates them when enrichment finds new metadata.
     */
    internal val _fullGridItems = MutableStateFlow<List<MediaItem>>(emptyList())
    val fullGridItems = _fullGridItems.asStateFlow()
    
    /**
     * Total shown in the grid header; null until a load reports it.
     */
    internal val _gridHeaderTotalCount = MutableStateFlow<Int?>(null)
    val gridHeaderTotalCount = _gridHeaderTotalCount.asStateFlow()

    /**
     * Cleared by showLatestSectionItems or by completeSectionLoad for the current request.
     */
    internal val _isLoadingGrid = MutableStateFlow(false)
    val isLoadingGrid = _isLoadingGrid.asStateFlow()

    /**
     * Handle of the grid load in progress so a newer load can cancel it.
     */
    internal var currentGridLoadJob: Job? = null
    // Request counter for full-grid loads
    internal val gridLoadRequestId = AtomicLong(0L)

    // Origin of the grid opening (card and row) for focus restoration
    internal var gridOriginMovieId: String? = null
    /**
     * Row the grid was opened from; closeVerticalGrid uses it for focus when the closed entry
     * carries none.
     */
    internal var gridOriginRowKey: String? = null

    // Cache de coleções manuais (pastas) — mapa de ID -> Lista de MovieItem
    internal val folderFullItemsCache = ConcurrentHashMap<Long, List<MediaItem>>()

    /**
     * Read once at construction from preferences, default "auto"; later changes must write both
     * the flow and the preference.
     */
    internal val _drawerMode = MutableStateFlow(
        app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getString("pref_drawer_mode", "auto") ?: "auto"
    )
    /**
     * Read-only drawer mode for screens.
     */
    val drawerMode = _drawerMode.asStateFlow()

    // New Channel Announcement
    internal val _newChannelAnnouncement = MutableStateFlow<NewChannelAnnouncement?>(null)
    val newChannelAnnouncement = _newChannelAnnouncement.asStateFlow()

    /**
     * Set from the remote announcement fetched by checkAnnouncementOnce; null hides the banner.
     */
    internal val _activeGlobalAnnouncement = MutableStateFlow<GlobalAnnouncement?>(null)
    val activeGlobalAnnouncement = _activeGlobalAnnouncement.asStateFlow()

    // Channel limit dialog
    internal val _showChannelLimitDialog = MutableStateFlow(false)
    /**
     * True shows the channel-limit dialog.
     */
    val showChannelLimitDialog = _showChannelLimitDialog.asStateFlow()

    // ── Playlist StateFlows ────────────────────────────────────────────────────
    internal val _activeSeriesEpisodes = MutableStateFlow<List<EpisodeItem>>(emptyList())
    /**
     * Episodes of the open series; the close and exit paths reload them only when this list is
     * empty.
     */
    val activeSeriesEpisodes = _activeSeriesEpisodes.asStateFlow()

    /**
     * True while a series' episodes are being loaded.
     */
    internal val _isLoadingEpisodes = MutableStateFlow(false)
    val isLoadingEpisodes = _isLoadingEpisodes.asStateFlow()

    // Number of episode loads in flight
    internal val _loadingEpisodesCount = MutableStateFlow(0)

    /**
     * Number of episode loads in flight, for callers that need more than the boolean.
     */
    val loadingEpisodesCount = _loadingEpisodesCount.asStateFlow()

    // Current playback session
    internal val _activePlaybackSession = MutableStateFlow<PlaybackSession?>(null)
    /**
     * Current session; null when no in-app playback is active and no external player keeps it.
     */
    val activePlaybackSession = _activePlaybackSession.asStateFlow()

    /**
     * Defaults to true, so incomplete series are hidden unless the user turned the preference off.
     */
    internal val _hideIncompleteSeries = MutableStateFlow(
        app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getBoolean("pref_hide_incomplete_series", true)
    )
    /**
     * Read-only view; changes reach the home feed through the combine in observeFavorites.
     */
    val hideIncompleteSeries = _hideIncompleteSeries.asStateFlow()

    /** "Solo contenido personal": the home rows leave out the official channels' items. */
    internal val _onlyPersonalContent = MutableStateFlow(
        app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getBoolean("pref_only_personal_content", false)
    )

    // Pilot status per series
    internal val _seriesPilotStatus = MutableStateFlow<Map<Int, Boolean>>(emptyMap())
    /**
     * Maps a topic id to a flag; in computeHomeFeedState a false value hides that topic when
     * hiding incomplete series, and a missing entry counts as true.
     */
    val seriesPilotStatus = _seriesPilotStatus.asStateFlow()

    /**
     * Starts as a default profile until the profile loop fetches the real one.
     */
    internal val _userProfile = MutableStateFlow(UserProfile())
    val userProfile = _userProfile.asStateFlow()

    /**
     * Empty until loadOfficialChannels runs, so most readers substitute FALLBACK_OFFICIAL_CHANNELS
     * while it is empty.
     */
    internal val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())
    val officialChannels = _officialChannels.asStateFlow()

    // User channels that are not official channels
    val filteredUserChannels = combine(telegramService.userChannels, _userProfile, _officialChannels) { userChannels, _, officialChannels ->
        userChannels.filter { channel -> officialChannels.none { it.id == channel.id } }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Movies and series tabs start visible, the rest hidden; updateVisibilityFlags in init
     * replaces all of them at once.
     */
    internal val _hasMovies = MutableStateFlow(true)
    val hasMovies = _hasMovies.asStateFlow()

    /**
     * Starts visible, like movies, until updateVisibilityFlags runs.
     */
    internal val _hasSeries = MutableStateFlow(true)
    val hasSeries = _hasSeries.asStateFlow()

    /**
     * Hidden until a selected official channel resolves to the kids destination.
     */
    internal val _hasKids = MutableStateFlow(false)
    val hasKids = _hasKids.asStateFlow()

    /**
     * Hidden until a selected official channel resolves to the anime destination.
     */
    internal val _hasAnime = MutableStateFlow(false)
    val hasAnime = _hasAnime.asStateFlow()

    /**
     * Hidden until a selected official channel resolves to the concerts destination.
     */
    internal val _hasConcerts = MutableStateFlow(false)
    val hasConcerts = _hasConcerts.asStateFlow()

    /**
     * Hidden until a selected official channel resolves to the sagas destination.
     */
    internal val _hasSagas = MutableStateFlow(false)
    val hasSagas = _hasSagas.asStateFlow()

    /**
     * Visible once any selected non-official channel is not a forum.
     */
    internal val _hasPersonalVideos = MutableStateFlow(false)
    val hasPersonalVideos = _hasPersonalVideos.asStateFlow()

    /**
     * Visible once any selected non-official channel is a forum.
     */
    internal val _hasPersonalCollections = MutableStateFlow(false)
    val hasPersonalCollections = _hasPersonalCollections.asStateFlow()

    // Items awaiting metadata enrichment
    internal val pendingEnrichmentItems = Collections.synchronizedList(ArrayList<MediaItem>())

    /**
     * Held so init can cancel an earlier collector before starting the single one it keeps.
     */
    private var incomingTelegramMessagesJob: Job? = null

    /**
     * Last chat list targeted by a load; updateVisibilityFlags falls back to its titles and auth
     * telemetry reports them.
     */
    internal var lastTargetChannels: List<TelegramChatInfo> = emptyList()

    // Track screen before opening detail
    internal var screenBeforeDetail: AppScreen = AppScreen.CATALOG_HOME
    // Screen restored as context when exiting the player.
    internal var screenBeforePlayer: AppScreen = AppScreen.CATALOG_HOME
    // Screen before navigating to channel selector (for back navigation)
    internal var screenBeforeChannelSelector: AppScreen? = null

    /**
     * Home tab to return to after the channel selector.
     */
    var tabBeforeChannelSelector: String? = null
    /**
     * Settings index to return to after the channel selector; logout clears both.
     */
    var settingsIndexBeforeChannelSelector: Int? = null

    // Fila de Prioridade Absoluta para Minirádios
    @Volatile internal var priorityChannelId: Long? = null

    // ===== PAGINAÇÃO INFINITA INCREMENTAL PERSISTENTE =====
    internal val sectionPagingOffset = ConcurrentHashMap<String, Int>()
    /**
     * Per-section flag telling whether another page exists.
     */
    internal val sectionHasMore = ConcurrentHashMap<String, Boolean>()
    /**
     * Guards against two page loads running at once.
     */
    internal val isPagingInProgress = AtomicBoolean(false)

    // ── Gestión de Tareas de Segundo Plano para evitar colisiones ──
    internal var activeSyncJob: Job? = null
    /**
     * Manual sync stores the same job here and in activeSyncJob.
     */
    internal var fullSyncJob: Job? = null
    /**
     * Handle for a background full sync.
     */
    internal var backgroundFullSyncJob: Job? = null
    /**
     * Only one enrichment job is kept; requestEnrichment cancels the previous before starting a
     * new one.
     */
    internal var enrichmentJob: Job? = null
    /**
     * Enrichment job restarted after a memory trim.
     */
    internal var rescheduleEnrichmentJob: Job? = null
    /**
     * Handle of the Room observer; startRoomCatalogObserver cancels the previous one before
     * starting.
     */
    internal var roomObserverJob: Job? = null
    /**
     * Delay job collapsing bursts of Room writes into one refresh.
     */
    internal var roomDebounceJob: Job? = null
    /**
     * Home feed job; restartHomeFeed cancels it and waits for it before computing again.
     */
    internal var homeFeedJob: Job? = null
    /**
     * Handle for a filter job.
     */
    internal var filterJob: Job? = null

    // ===== SISTEMA DE INATIVIDADE E MENU DO PLAYER =====
    @Volatile var lastUserInteractionTime: Long = 0L
    /**
     * Volatile so the inactivity logic sees changes made from the UI thread; onExitPlayer resets
     * it.
     */
    @Volatile
    var isPlayerMenuOpen = false

    // Initialize context instance
    init {
        // Published first so any code that runs during the rest of init can already reach this
        // instance.
        instance = this
        
        // The official list is still empty here, so the stored selection is classified with the
        // fallback official channels until the real list arrives.
        updateVisibilityFlags(_selectedChannelIds.value)
    // Bind global sync listeners before any tasks launch
    clientManager.setOnMessagesDeletedListener { chatId, ids ->
        viewModelScope.launch {
            // Deleted message ids may match nothing in the catalog; the rows are marked deleted in
            // Room and the items leave the lists shown.
            withContext(Dispatchers.IO) { channelMediaCacheDao.markMessagesDeleted(chatId, ids) }
            // Removes the deleted ids from the in-memory lists after the Room write, so a
            // concurrent Room refresh cannot bring them back.
            removeDeadItems(chatId, ids.toSet())
            // Logs the count of ids received, whether or not they matched any catalogue item.
            Log.i(TAG, "onMessagesDeletedListener: purgados en memoria ${ids.size} mensajes para chat $chatId")
        }
    }

    // Migrations run on IO because the repair copies database files and issues Room writes.
    viewModelScope.launch(Dispatchers.IO) {
        // Purge and repair run in sequence inside this one coroutine, repair first.
        runMigraciones()
    }

    // Suspends for the life of the ViewModel, so it needs its own coroutine.
    viewModelScope.launch { observeAuthState() }

    // Load cold start cached data
    viewModelScope.launch(Dispatchers.IO) { loadColdDiskCache() }

    // Background backfill started with viewModelScope, so it stops when the ViewModel is cleared.
    scheduleSilentSortKeyAndYearBackfill(viewModelScope)

    // Fallback to unlock the UI if the splash screen is still showing
    viewModelScope.launch {
        // Fifteen seconds after construction the splash is checked once.
        delay(15000)
        // Only leaves the splash if no intro has done so already; finishIntro itself also checks
        // this.
        if (_currentScreen.value == AppScreen.SPLASH_LOADING) {
            // The destination follows screenAfterIntro: catalogue, channel selector or QR login.
            finishIntro(screenAfterIntro())
        }
    }

    // The chat list changing recomputes the tab flags and, once signed in, triggers the first
    // catalog load.
    viewModelScope.launch { telegramService.userChannels.collect(ChannelsFlowCollector(this@MainViewModel, 0)) }
    viewModelScope.launch { telegramService.userChannels.collect(ChannelsFlowCollector(this@MainViewModel, 1)) }

    // Launches the periodic profile sync in viewModelScope.
    startProfileSyncLoop()

    // Loads the official channels on IO; until it finishes, readers use the fallback list.
    viewModelScope.launch(Dispatchers.IO) { loadOfficialChannels() }

    // One fetch of the global announcement at startup.
    checkGlobalAnnouncement()

    // The same DAO as favoriteDao, fetched again for the combine.
    val favoritesDao = db.favoriteDao()
    // Starts the five-source combine that drives computeHomeFeedState.
    viewModelScope.launch { observeFavorites(favoritesDao) }

    // Fetches the user profile once at startup.
    refreshUserProfile(this)

    // Routes incoming TDLib messages; only one collector runs at a time
    incomingTelegramMessagesJob?.cancel()
    // Collection runs on IO so parsing and Room writes for each message stay off the main thread.
    incomingTelegramMessagesJob = viewModelScope.launch(Dispatchers.IO) {
        // Suspends until the job is cancelled.
        collectIncomingTelegramMessages()
    }

    // Starts the debounced search collector.
    viewModelScope.launch { observeGlobalSearch() }

    // Starts the Room observer last, after the selection flow has its initial value.
    startRoomCatalogObserver()

    }

    // ===== ARRANQUE: OBSERVADORES =====

    private suspend fun observeAuthState() {
        // Never returns while the flow is active; each auth state is passed to AuthStateCollector.
        telegramService.authState.collect(AuthStateCollector(this))
    }

    /**
     * Runs the authenticated startup in a child scope, so this call returns only when every
     * coroutine launched by that body has finished.
     */
    internal suspend fun handleAuthenticatedStartup() {
        // The scope is passed in so the body can launch children that this call waits for.
        coroutineScope { handleAuthenticatedStartupBody(this@MainViewModel, this) }
    }

    // Migraciones de arranque: reparación de foros personales y purga de borrados antiguos.
    private suspend fun runMigraciones() {
        // Repair runs first; it also folds multipart rows, so the purge afterwards sees the folded
        // table.
        performPersonalForumsOneTimeRepair()
        // Drops rows soft-deleted more than seven days ago.
        purgeExpiredDeleted()
    }

    private fun startProfileSyncLoop() {
        // Launched in viewModelScope so the loop stops with the ViewModel.
        viewModelScope.launch { profileSyncLoop(this@MainViewModel) }
    }

    private suspend fun collectIncomingTelegramMessages() {
        // Each new TDLib message goes to IncomingTelegramMessageCollector, which routes it.
        telegramService.newMessagesFlow.collect(IncomingTelegramMessageCollector(this))
    }

    /**
     * Recomputes the home feed whenever any of the five sources emits, including the favorites
     * query; collectLatest drops an unfinished computation when a newer value arrives.
     */
    private suspend fun observeFavorites(favoritesDao: FavoriteDao) {
        // The two preference flags are paired first because the typed combine overloads take at
        // most five flows; there are six sources here.
        combine(
            _categories,
            _officialChannels,
            combine(_hideIncompleteSeries, _onlyPersonalContent, ::Pair),
            _seriesPilotStatus,
            favoritesDao.getAllFavorites()
        ) { categories, officials, (hideIncomplete, onlyPersonal), pilotStatus, favorites ->
            ComputeInputs(categories, officials, hideIncomplete, pilotStatus, favorites, onlyPersonal)
        }.collectLatest { inputs -> restartHomeFeed(inputs) }
    }

    /**
     * Only one home-feed computation writes _homeFeedState at a time.
     */
    private fun restartHomeFeed(computeInputs: ComputeInputs) {
        // Grabs the old job before replacing the field, so the new coroutine can wait for it.
        val previousJob = homeFeedJob
        // computeHomeFeedState does not suspend, so cancelling cannot stop it midway; it only
        // prevents a job that has not started yet from running.
        previousJob?.cancel(null)
        homeFeedJob = viewModelScope.launch(Dispatchers.Default) {
            // Waiting for the cancelled job keeps an older computation from finishing after this
            // one and overwriting its result.
            previousJob?.join()
            // Runs on Default because it filters and sorts the whole catalogue.
            computeHomeFeedState(computeInputs)
        }
    }

    /**
     * Keyword search over the selected channels' cached media; a newer query cancels the
     * previous search.
     */
    @OptIn(FlowPreview::class)
    private suspend fun observeGlobalSearch() {
        // Waits 300 ms of quiet after typing and skips a repeated query; collectLatest cancels a
        // running search when a new query arrives.
        _searchQueryFlow.debounce(300L).distinctUntilChanged().collectLatest { query -> searchGlobal(query) }
    }

    /**
     * A blank query clears the results and returns before the busy flag is raised, yet the finally
     * block still sets it false.
     */
    private suspend fun searchGlobal(rawQuery: String) {
        try {
            val query = rawQuery.trim()
            if (query.isBlank()) {
                _globalSearchResults.value = emptyList()
                return
            }
            // Raised only for nonblank queries, for the spinner.
            _isGlobalSearching.value = true
            try {
                val results = withContext(Dispatchers.IO) {
                    // Searches only the committed selection, not a draft, and asks for at most 150
                    // rows.
                    val rows = channelMediaCacheDao.searchByKeywords(_selectedChannelIds.value.toList(), query, 150)
                    // Only the forum topics are folded into series; the films found stay beside them.
                    enrichListFromLocalTmdbCache(rows.map { it.toMediaItem() }).partition { it.isForumTopic }.let { (topics, films) -> consolidateSeriesItems(topics) + films }
                }
                // Written only on success; on an error the previous results stay.
                _globalSearchResults.value = results
            } catch (e: CancellationException) {
                // Cancellation is rethrown so collectLatest can stop this search when a newer
                // query arrives.
                throw e
            } catch (e: Exception) {
                // Other failures are logged and the old results kept.
                Log.e(TAG, "Error en búsqueda global SQLite: ${e.message}", e)
            }
        } finally {
            // Runs on success, error, blank query and cancellation alike.
            _isGlobalSearching.value = false
        }
    }

    // ===== NAVEGACIÓN (PILA) =====

    fun navigateTo(screen: AppScreen) {
        // While the splash is current, every other destination is refused; leaving it goes only
        // through finishIntro.
        if (_currentScreen.value == AppScreen.SPLASH_LOADING && screen != AppScreen.SPLASH_LOADING) {
            // SPLASH_LOADING solo puede abandonarse mediante finishIntro(), autorizado por la IntroScreen.
            Log.w("MainViewModel", "navigateTo($screen) bloqueado: la pantalla actual es SPLASH_LOADING (solo la Intro puede autorizar su salida vía finishIntro)")
            return
        }
        // Root-type screens replace the stack instead of pushing, so back from them cannot return
        // to stale screens.
        when (screen) {
            // Profiles, loading and QR login each become the single entry.
            AppScreen.PROFILES, AppScreen.LOADING, AppScreen.QR_LOGIN ->
                replaceNavStack(listOf(NavEntry(screen)))
            // Home always resets the stack to a single entry.
            AppScreen.CATALOG_HOME ->
                replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
            // Search is pushed only when it is not already on top.
            AppScreen.SEARCH -> {
                // Si ya estamos en búsqueda, no duplicar
                if (_navStack.value.lastOrNull()?.screen != AppScreen.SEARCH)
                    // Pushing through pushNav also applies its duplicate check.
                    pushNav(NavEntry(AppScreen.SEARCH))
            }
            else -> pushNav(NavEntry(screen))
        }
    }

    /**
     * Appends an entry and makes its screen current.
     */
    fun pushNav(entry: NavEntry) {
        // Reads the stack once, so the check and the append use the same snapshot.
        val oldStack = _navStack.value
        // Evitar pushes duplicados consecutivos
        val lastEntry = oldStack.lastOrNull()
        // Skips a push equal to the top in screen and payload; payload equality on MediaItem is by
        // id, so reopening the same item with changed fields is also skipped.
        if (lastEntry?.screen == entry.screen && lastEntry?.payload == entry.payload) {
            return
        }
        // Builds a new list, so StateFlow sees a new value and emits.
        val newStack = oldStack + entry
        _navStack.value = newStack
        // Kept in step with the stack top.
        _currentScreen.value = entry.screen
        Log.d(
            "MainViewModel",
            "NavStack PUSH: ${entry.screen} | Profundidad: ${newStack.size} | [${
                newStack.joinToString(
                    " > "
                ) { it.screen.toString() }
            }]"
        )
    }

    /**
     * Removes the top entry and returns it with its saved focus data; returns null without change
     * when only one entry remains.
     */
    fun popNav(): NavEntry? {
        val current = _navStack.value
        // The stack never drops below one entry through this method.
        if (current.size <= 1) return null // Debe quedar al menos una pantalla
        val removed = current.last()
        val newStack = current.dropLast(1)
        _navStack.value = newStack
        // The new top becomes the current screen.
        _currentScreen.value = newStack.last().screen
        Log.d("MainViewModel", "NavStack POP: ${removed.screen} -> ${newStack.last().screen} | Profundidad: ${newStack.size}")
        return removed
    }

    /**
     * Replaces the whole stack; an empty list becomes a single home entry, so the stack is never
     * empty.
     */
    fun replaceNavStack(list: List<NavEntry>) {
        // Guarantees last() below has an element.
        val newStack = if (list.isEmpty()) listOf(NavEntry(AppScreen.CATALOG_HOME)) else list
        _navStack.value = newStack
        _currentScreen.value = newStack.last().screen
        Log.d(
            "MainViewModel",
            "NavStack RESET: [${newStack.joinToString(" > ") { it.screen.name }}]"
        )
    }

    /**
     * The sanctioned way off the splash; does nothing when the splash is no longer current, so the
     * 15 s fallback and the intro cannot both navigate.
     */
    fun finishIntro(nextScreenObj: AppScreen) {
        if (_currentScreen.value == AppScreen.SPLASH_LOADING) {
            Log.i("MainViewModel", "finishIntro: Transición autorizada exclusivamente por IntroSplashScreen -> $nextScreenObj")
            // Clears the splash entry by replacing the stack.
            replaceNavStack(listOf(NavEntry(nextScreenObj)))
        }
    }

    /**
     * Increments the one-shot counter screens watch to restore focus after a detail closes.
     */
    fun notifyDetailClosed() {
        _detailClosedEvent.value++
    }

    /**
     * Screen the intro leads to: the catalogue for a signed-in user with configured channels, the
     * channel selector for a signed-in user without them, the QR login otherwise.
     */
    internal fun screenAfterIntro(): AppScreen =
        if (telegramService.authState.value is TelegramAuthState.Authenticated) {
            // Both a stored selection key and a nonempty committed selection are required; an
            // empty stored set still goes to the selector.
            if (hasUserConfiguredChannels() && _selectedChannelIds.value.isNotEmpty()) AppScreen.CATALOG_HOME
            else AppScreen.CHANNEL_SELECTOR
        } else AppScreen.QR_LOGIN

    // ===== DETALLE, SERIES Y REPRODUCCIÓN =====

    fun openMovieDetail(item: MediaItem, previousScreen: AppScreen = _currentScreen.value) {
        // Captures focus data before anything changes it, so the NavEntry records where the user
        // came from.
        val idx = lastFocusedIndex
        val rowKey = lastFocusedRowKey
        val id = item.id
        // The opened item becomes the focus target for when the user returns.
        setLastFocusedMovieId(item.id)
        if (idx != null) {
            lastFocusedIndex = idx
        }
        // Opening from another detail or from the player keeps the earlier screenBeforeDetail, so
        // unwinding a chain of details ends at the screen before the first one.
        if (previousScreen != AppScreen.MOVIE_DETAIL &&
            previousScreen != AppScreen.SERIES_DETAIL &&
            previousScreen != AppScreen.PLAYER
        ) {
            screenBeforeDetail = previousScreen
        }
        // Clears the series slot first, so only the film slot is set while the film detail is
        // open.
        _activeSeriesItem.value = null
        _selectedMovieItem.value = item

        // Re-check the opened item in the background
        val visibleItems = listOf(item)
        if (visibleItems.isNotEmpty()) {
            // Re-checks the opened item on IO without blocking the open.
            viewModelScope.launch(Dispatchers.IO) {
                verifyVisibleItems(visibleItems)
            }
        }
        // The entry carries the item plus the row key, item id and index to restore focus to when
        // it is closed.
        pushNav(NavEntry(AppScreen.MOVIE_DETAIL, item, rowKey, id, idx ?: lastFocusedIndex))
    }

    /**
     * Same flow as openMovieDetail for a series, except that the default previous screen is the
     * stack top rather than the current-screen flow, and episodes start loading.
     */
    fun selectSeries(
        item: MediaItem,
        previousScreen: AppScreen = _navStack.value.lastOrNull()?.screen ?: AppScreen.CATALOG_HOME
    ) {
        // Focus data is captured before the series opens.
        val idx = lastFocusedIndex
        val rowKey = lastFocusedRowKey
        val id = item.id
        setLastFocusedMovieId(item.id)
        if (idx != null) {
            lastFocusedIndex = idx
        }
        // Same rule as for films: detail-to-detail or player hops keep the original screen.
        if (previousScreen != AppScreen.MOVIE_DETAIL &&
            previousScreen != AppScreen.SERIES_DETAIL &&
            previousScreen != AppScreen.PLAYER
        ) {
            screenBeforeDetail = previousScreen
        }
        // Clears the film slot so only the series slot is set.
        _selectedMovieItem.value = null
        _activeSeriesItem.value = item
        // Pushed before loading episodes, so the screen appears and fills as episodes arrive.
        pushNav(NavEntry(AppScreen.SERIES_DETAIL, item, rowKey, id, idx ?: lastFocusedIndex))
        // Starts loading episodes on IO.
        loadSeriesEpisodes(item)
    }

    /**
     * Launches on IO; the call inside resolves to the two-argument loadSeriesEpisodes overload,
     * not back to this method.
     */
    fun loadSeriesEpisodes(item: MediaItem) {
        viewModelScope.launch(Dispatchers.IO) {
            loadSeriesEpisodes(this@MainViewModel, item)
        }
    }

    /**
     * Cierra el detalle de película y restaura la pantalla y el foco según la entrada
     * que queda en la cima de la pila de navegación.
     */
    fun closeMovieDetail() {
        // Pops only when a film detail is on top, so calling this from elsewhere changes no stack
        // entry.
        val closingEntry = if (_navStack.value.lastOrNull()?.screen == AppScreen.MOVIE_DETAIL) popNav() else null

        // What is left on top decides which slot to refill from its payload.
        val topEntry = _navStack.value.lastOrNull()
        when {
            topEntry == null -> {
                _selectedMovieItem.value = null
                _activeSeriesItem.value = null
                replaceNavStack(listOf(NavEntry(screenBeforeDetail)))
            }
            // Another film detail underneath, from an earlier open, is restored from its payload.
            topEntry.screen == AppScreen.MOVIE_DETAIL -> {
                _selectedMovieItem.value = topEntry.payload as? MediaItem
                _activeSeriesItem.value = null
            }
            // A series underneath becomes the open series again.
            topEntry.screen == AppScreen.SERIES_DETAIL -> {
                _selectedMovieItem.value = null
                val series = topEntry.payload as? MediaItem
                _activeSeriesItem.value = series
                // Episodes are reloaded only when the list is empty.
                if (series != null && _activeSeriesEpisodes.value.isEmpty()) {
                    loadSeriesEpisodes(series)
                }
            }
            else -> {
                _selectedMovieItem.value = null
                _activeSeriesItem.value = null
            }
        }

        // Focus is restored only when a film entry was actually popped and something remains under
        // it.
        if (topEntry != null) {
            closingEntry?.returnFocusRowKey?.let { setLastFocusedRowKey(it) }
            closingEntry?.returnFocusMovieId?.let { setLastFocusedMovieId(it) }
            closingEntry?.returnFocusIndex?.let { lastFocusedIndex = it }
        }

        // Increments the counter even when nothing was popped.
        _detailClosedEvent.value += 1
    }

    /**
     * Mirror of closeMovieDetail for series entries.
     */
    fun closeSeriesDetail() {
        // Hacemos pop sólo si el entry actual es SERIES_DETAIL.
        // El payload del entry inferior nos dice qué casillero poblar (MOVIE_DETAIL o SERIES_DETAIL).
        val closingEntry = if (_navStack.value.lastOrNull()?.screen == AppScreen.SERIES_DETAIL) popNav() else null

        // The payload of the new top refills the matching slot.
        val topEntry = _navStack.value.lastOrNull()
        when {
            topEntry == null -> {
                _activeSeriesItem.value = null
                _selectedMovieItem.value = null
                replaceNavStack(listOf(NavEntry(screenBeforeDetail)))
            }
            // A series detail under this one becomes the open series again.
            topEntry.screen == AppScreen.SERIES_DETAIL -> {
                _activeSeriesItem.value = topEntry.payload as? MediaItem
                _selectedMovieItem.value = null
                val series = topEntry.payload as? MediaItem
                if (series != null && _activeSeriesEpisodes.value.isEmpty()) {
                    loadSeriesEpisodes(series)
                }
            }
            // A film detail under this one becomes the open film again.
            topEntry.screen == AppScreen.MOVIE_DETAIL -> {
                _selectedMovieItem.value = topEntry.payload as? MediaItem
                _activeSeriesItem.value = null
            }
            else -> {
                // Any other screen clears both slots.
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

        // Increments the counter on every call.
        _detailClosedEvent.value += 1
    }

    /**
     * Closes the full-category grid and picks a focus target on the screen below.
     */
    fun closeVerticalGrid() {
        // Keeps the closing category for the focus fallback before the flows are cleared.
        val gridToClose = _selectedGridCategory.value
        _selectedGridCategory.value = null
        // Clears the grid items at once, so the next open starts empty.
        _fullGridItems.value = emptyList()

        val closingEntry = if (_navStack.value.lastOrNull()?.screen == AppScreen.VERTICAL_GRID) {
            // popNav refuses to remove the last entry, so a lone grid entry is replaced with home
            // instead, and no entry is returned.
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
        // Focus fallbacks: with no closed entry and no origin, a grid for category "x" gives row
        // key "ROW:x" and its first item's id.
        val fallbackMovieId = closingEntry?.returnFocusMovieId
            ?: gridOriginMovieId
            ?: gridToClose?.items?.firstOrNull()?.id

        // Each target is set only when found, otherwise the previous value stays.
        if (fallbackRowKey != null) setLastFocusedRowKey(fallbackRowKey)
        if (fallbackMovieId != null) setLastFocusedMovieId(fallbackMovieId)

        // Home restores focus from this counter.
        _detailClosedEvent.value += 1
    }

    /**
     * Leaves the player: stops the download unless playback continues elsewhere, pops PLAYER,
     * refills the detail slot of the screen below and clears the session for in-app playback only.
     */
    fun onExitPlayer(keepPlaying: Boolean) {
        // Closes the player menu so the next session starts with it closed.
        isPlayerMenuOpen = false
        // Playback counts as external when asked to keep playing or when either external flag is
        // set.
        val isExternal = keepPlaying || MainActivity.isExternalPlayerActive ||
            LocalStreamingServerV2.isExternalPlaybackActive
        val session = _activePlaybackSession.value
        // No session gives fileId 0, which skips the cancel below.
        val fileId = session?.fileId ?: 0
        if (!isExternal) {
            // Stops the storage watchdog only for in-app playback.
            clientManager.stopStorageWatchdog()
            if (fileId != 0) {
                viewModelScope.launch(Dispatchers.IO) {
                    // Cancels the download on IO because it calls into the client.
                    clientManager.cancelDownload(fileId)
                }
            }
        } else {
            // La sesión se conserva para que el reproductor externo siga leyendo los fragmentos
            Log.i("MainViewModel", "onExitPlayer: Salida hacia reproductor externo (VLC). Preservando sesión fid=$fileId y fragmentos V2.")
        }
        // Pops only a PLAYER entry, so an already popped stack is not shortened further.
        if (_navStack.value.lastOrNull()?.screen == AppScreen.PLAYER) {
            popNav()
        }
        val top = _navStack.value.lastOrNull()
        if (top != null) {
            when (top.screen) {
                AppScreen.MOVIE_DETAIL -> {
                    // An item already in the slot, such as an updated copy, is kept rather than
                    // replaced by the older payload.
                    if (_selectedMovieItem.value == null) {
                        _selectedMovieItem.value = top.payload as? MediaItem
                    }
                    _activeSeriesItem.value = null
                }
                AppScreen.SERIES_DETAIL -> {
                    // The series slot is refilled from the payload only when it is empty.
                    if (_activeSeriesItem.value == null) {
                        val item = top.payload as? MediaItem
                        _activeSeriesItem.value = item
                        // Episodes are loaded only when both the item is known and the list is
                        // empty.
                        if (item != null && _activeSeriesEpisodes.value.isEmpty()) {
                            loadSeriesEpisodes(item)
                        }
                    }
                    // Keeps only the series slot set.
                    _selectedMovieItem.value = null
                }
                else -> {
                    _selectedMovieItem.value = null
                    _activeSeriesItem.value = null
                    // Any other screen clears both slots and signals a detail close, so home
                    // restores focus.
                    _detailClosedEvent.value++
                }
            }
            // Remembered as the context playNextEpisode and startPlayback compare against.
            screenBeforePlayer = top.screen
        } else {
            Log.e("MainViewModel", "onExitPlayer: navStack quedó vacío de forma anómala. Restaurando raíz CATALOG_HOME.")
            // A stack left empty is rebuilt at home.
            replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
            screenBeforePlayer = AppScreen.CATALOG_HOME
            _detailClosedEvent.value++
        }
        // Every call increments the playback-dismissed counter.
        _playbackDismissedEvent.value++
        val destination = top?.screen ?: AppScreen.CATALOG_HOME
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "PLAYER_EXIT: destino=$destination mediaId=${session?.mediaId} lastFocusedRowKey=$lastFocusedRowKey lastFocusedMovieId=$lastFocusedMovieId")
        if (!isExternal) {
            // External playback keeps the session, so the external player can keep reading its
            // stream.
            _activePlaybackSession.value = null
        }
    }

    /**
     * Plays an episode after the current one, reusing the open series' art and dropping the
     * previous file's download.
     */
    fun playNextEpisode(nextEpisode: EpisodeItem) {
        val activeGroup = _activeSeriesItem.value
        val activeSession = _activePlaybackSession.value
        val seriesTitle = activeGroup?.title?.trim().orEmpty()
        val episodeTitle = nextEpisode.title.trim()
        // Prefixes the series title unless the episode already starts with it: series "Dark" with
        // episode "E02" gives "Dark - E02", and "Dark S1E2" stays as is.
        val combinedTitle = if (seriesTitle.isNotEmpty() && !episodeTitle.startsWith(seriesTitle, ignoreCase = true)) {
            "$seriesTitle - $episodeTitle"
        } else episodeTitle
        // Series art is preferred; the running session's art fills gaps, and a blank string ends
        // the chain.
        val fallbackPoster = activeGroup?.posterUrl?.takeIf { it.isNotBlank() } ?: activeSession?.posterUrl ?: ""
        val fallbackBackdrop = activeGroup?.backdropUrl?.takeIf { it.isNotBlank() } ?: activeSession?.backdropUrl ?: ""
        val fallbackLogo = activeGroup?.logoUrl?.takeIf { it.isNotBlank() } ?: activeSession?.logoUrl ?: ""
        // Poster first, backdrop when there is no poster.
        val fallbackArt = if (fallbackPoster.isNotEmpty()) fallbackPoster else fallbackBackdrop
        // Al volver a la fila Continuar viendo del catálogo, el foco aterriza en el siguiente episodio.
        if (screenBeforePlayer == AppScreen.CATALOG_HOME && lastFocusedRowKey == "CONTINUE_WATCHING") {
            // Focus on the continue-watching row moves to the new episode.
            setLastFocusedMovieId(nextEpisode.id)
        }
        // Libera watchdog y archivo del episodio anterior antes de iniciar el siguiente.
        activeSession?.let { old ->
            if (old.fileId != 0 && old.fileId != nextEpisode.fileId) {
                // Only a different nonzero file is released; replaying the same file keeps its
                // download.
                clientManager.stopStorageWatchdog()
                clientManager.cancelDownload(old.fileId)
                // Purges streaming fragments held for the old file.
                app.purgeStreamingFragments(old.fileId)
            }
        }
        // Always starts from zero and goes through the normal entry point.
        startPlayback(
            fileId = nextEpisode.fileId,
            title = combinedTitle,
            mediaId = nextEpisode.id,
            posterUrl = fallbackArt,
            isSeries = true,
            topicId = nextEpisode.topicId,
            chatId = nextEpisode.chatId,
            messageId = nextEpisode.messageId,
            fileSize = nextEpisode.fileSize,
            durationMs = nextEpisode.durationSeconds * 1000L,
            fileName = nextEpisode.fileName,
            backdropUrl = fallbackBackdrop,
            channelPosterUrl = fallbackPoster,
            logoUrl = fallbackLogo,
            startPositionMs = 0L,
            multipartJson = nextEpisode.multipartJson
        )
    }

    /**
     * One entry point for every play action. Positions follow the callers: the media id, the
     * Telegram message id, the file name, the show poster, a start callback told whether playback
     * began, skipPrebuffer for a start without the prebuffer overlay, and onReady, which receives
     * the stream URL and title instead of the built-in player (external player).
     */
    fun startPlayback(
        fileId: Int,
        title: String,
        mediaId: String,
        posterUrl: String,
        isSeries: Boolean,
        topicId: Int,
        chatId: Long,
        messageId: Long,
        fileSize: Long = 0L,
        durationMs: Long = 0L,
        fileName: String = "",
        backdropUrl: String = "",
        channelPosterUrl: String = "",
        logoUrl: String = "",
        startPositionMs: Long = 0L,
        onPlaybackStarted: ((Boolean, String?) -> Unit)? = null,
        skipPrebuffer: Boolean = false,
        multipartJson: String? = null,
        onReady: ((String, String) -> Unit)? = null,
        isForumTopic: Boolean = false
    ) {
        // A forum topic, fileId 0, or a "_topic_" media id always takes the series-selection
        // path instead of playback.
        if (!isForumTopic && (fileId != 0) && !mediaId.contains("_topic_")) {
            // Plays only when it is not a forum topic, has a nonzero file id and has no "_topic_"
            // marker in its id.
            if (!skipPrebuffer) {
                // Recorded only when the prebuffer shows and the player is not already on screen,
                // so a player-to-player hop keeps the original screen.
                if (_currentScreen.value != AppScreen.PLAYER) {
                    screenBeforePlayer = _currentScreen.value
                }
            }
            
            // The series is captured now, before the coroutine starts, so a later series change
            // cannot alter this start.
            val selectedSeriesSnapshot = if (isSeries) _activeSeriesItem.value else null
            // Backdrop chain: the argument, then the series backdrop, then the series poster, then
            // empty.
            val finalBackdropUrl = backdropUrl.ifEmpty { selectedSeriesSnapshot?.backdropUrl?.takeIf { it.isNotEmpty() } ?: selectedSeriesSnapshot?.posterUrl ?: "" }
            // Poster chain: the argument, then the channel poster, then the series poster.
            val finalPosterUrl = posterUrl.ifEmpty { channelPosterUrl.ifEmpty { selectedSeriesSnapshot?.posterUrl ?: "" } }
            // Logo falls back only to the series logo.
            val finalLogoUrl = logoUrl.ifEmpty { selectedSeriesSnapshot?.logoUrl ?: "" }

            // The overlay fields are filled before the coroutine starts, so the overlay has
            // content on its first frame.
            if (!skipPrebuffer) {
                // Marks the start time for the startup profiler under this title.
                PlaybackStartupProfiler.markT0(title)
                prebufferingTitle.value = title
                prebufferingBackdropUrl.value = finalBackdropUrl
                prebufferingPosterUrl.value = finalPosterUrl
                prebufferingLogoUrl.value = finalLogoUrl
                prebufferingStartPositionMs.value = startPositionMs
            }
            // Launched on the ViewModel scope; playbackStartup moves to other threads where it
            // needs to.
            viewModelScope.launch {
                playbackStartup(
                    fileId, title, mediaId, finalPosterUrl, isSeries, topicId, chatId, messageId, fileSize,
                    durationMs, fileName, finalBackdropUrl, finalLogoUrl, startPositionMs, onPlaybackStarted,
                    skipPrebuffer, multipartJson, onReady, selectedSeriesSnapshot
                )
            }
        } else {
            // Forum topics and file-less items become a series opening instead of playback.
            Log.i("MainViewModel", "startPlayback: Ítem es una colección/tema de foro o fileId=0 ('$title', fileId=$fileId, topicId=$topicId, mediaId=$mediaId). Redirigiendo a selectSeries.")
            // The topic and message ids go along so the series can be located.
            redirectToSeries(mediaId, title, posterUrl, backdropUrl, chatId, messageId = messageId, topicId = topicId)
        }
    }

    /**
     * Fills missing artwork from the Room TMDB cache, checks free space, resolves the stream URL,
     * prebuffers the first chunk and opens the player (or hands the URL to onReady).
     */
    private suspend fun playbackStartup(
        fileId: Int, title: String, mediaId: String, posterUrl: String, isSeries: Boolean, topicId: Int,
        chatId: Long, messageId: Long, fileSize: Long, durationMs: Long, fileName: String,
        backdropUrl: String, logoUrl: String, startPositionMs: Long,
        onPlaybackStarted: ((Boolean, String?) -> Unit)?, skipPrebuffer: Boolean, multipartJson: String?,
        onReady: ((String, String) -> Unit)?, seriesItem: MediaItem?
    ) {
        // Mutable holders let resolveMetadataFromRoom replace the three URLs in place.
        val resolvedLogoUrl = Ref.ObjectRef<String>().apply { element = logoUrl }
        val resolvedBackdropUrl = Ref.ObjectRef<String>().apply { element = backdropUrl }
        val resolvedPosterUrl = Ref.ObjectRef<String>().apply { element = posterUrl }
        resolveMetadataFromRoom(isSeries, seriesItem, title, resolvedLogoUrl, resolvedBackdropUrl, resolvedPosterUrl)
        // The overlay and its art are published only when prebuffering is wanted.
        if (!skipPrebuffer) {
            _isPrebufferingVideo.value = true
            publishPrebufferingArtwork(resolvedBackdropUrl.element, resolvedPosterUrl.element, resolvedLogoUrl.element)
        }
        try {
            // A multipart set streams part by part, so only a single file needs its size free.
            val hasSpace = !multipartJson.isNullOrBlank() || fileSize <= 0L || clientManager.ensureSpaceForPlayback(fileSize, fileId)
            // On failure, the storage dialog gets the size, the free bytes and the title.
            if (!hasSpace) {
                _insufficientStorageState.value = InsufficientStorageInfo(fileSize, StorageUtils.getActiveStorageFreeBytes(app), title)
                // Reports failure with a reason; the finally block still clears the prebuffer
                // flag.
                onPlaybackStarted?.invoke(false, "Espacio insuficiente")
                return
            }
            // A minimal item carrying only what resolveStreamUrl needs; overview is left blank.
            val item = MediaItem(
                id = mediaId,
                title = title,
                overview = "",
                posterUrl = resolvedPosterUrl.element,
                backdropUrl = resolvedBackdropUrl.element,
                chatId = chatId,
                messageId = messageId,
                fileId = fileId,
                fileSize = fileSize,
                topicId = topicId,
                durationMs = durationMs,
                multipartJson = multipartJson,
                rawFileName = fileName
            )
            // May inspect multipart sets over the network, so it can take a while.
            val streamUrl = resolveStreamUrl(item)
            // An empty URL ends startup with a failed callback after the handling below.
            if (streamUrl.isEmpty()) {
                LogoutAction(this, 12)()
                onPlaybackStarted?.invoke(false, "Sin URL de reproducción")
                return
            }
            // Multipart sets and starts without the prebuffer overlay skip preloading.
            if (!skipPrebuffer && multipartJson.isNullOrBlank()) {
                // Integer division truncates, so the total is shown in whole MB.
                val totalMb = fileSize / 1048576L
                // Progress is reported in whole MB: 1,500,000,000 bytes gives a total of 1430.
                telegramService.preloadVideo(fileId) { bytes, _ -> reportDownloadProgress(bytes, totalMb) }
            }
            // Next episode is looked up only for series with a topic.
            val nextEpisode = if (isSeries && topicId != 0) resolveNextEpisodeForPlayback(chatId, topicId, messageId, mediaId) else null
            // The session is stored before navigation, so the player finds it when it opens.
            _activePlaybackSession.value = PlaybackSession(
                streamUrl, title, fileId, mediaId, resolvedPosterUrl.element, isSeries, topicId, chatId, messageId,
                durationMs, nextEpisode, resolvedBackdropUrl.element, resolvedPosterUrl.element,
                resolvedLogoUrl.element, startPositionMs, multipartJson
            )
            // An onReady callback gets the URL instead of the built-in player being opened.
            if (onReady != null) {
                onReady(streamUrl, title)
            } else {
                // The PLAYER entry carries the media id as its payload.
                pushNav(NavEntry(AppScreen.PLAYER, mediaId))
            }
            // Called once, after navigation or the onReady handoff.
            onPlaybackStarted?.invoke(true, null)
        } finally {
            // Runs on every exit, including the early returns above.
            _isPrebufferingVideo.value = false
        }
    }

    /**
     * Finds the episode after currentId, trying the loaded episode list, then Room, then Telegram.
     */
    suspend fun resolveNextEpisode(chatId: Long, topicId: Int, messageId: Long, currentId: String): EpisodeItem? {
        try {
            // The loaded list is reused only when its first episode belongs to the same topic.
            val episodes = if (_activeSeriesEpisodes.value.isNotEmpty() && _activeSeriesEpisodes.value.first().topicId == topicId) {
                _activeSeriesEpisodes.value
            } else {
                // Prioridad 2: Buscar en Caché Local
                val cached = channelMediaCacheDao.getEpisodesByTopic(chatId, topicId)
                // Cached rows become episodes with numbers parsed from the title.
                if (cached.isNotEmpty()) {
                    // Season defaults to 1 and episode to 0 when the title has neither.
                    cached.map { ent ->
                        val parsed = com.melritix.flipegramtv.data.parser.TitleParser.parse(ent.title)
                        EpisodeItem(
                            id = ent.id,
                            chatId = ent.chatId,
                            messageId = ent.messageId,
                            topicId = ent.topicId,
                            fileId = ent.fileId,
                            episodeNumber = parsed.episode ?: 0,
                            title = ent.title,
                            fileName = ent.title,
                            fileSize = ent.fileSize,
                            0,
                            durationText = ent.durationText.ifEmpty { "Vídeo" },
                            streamUrl = ent.videoStreamUrl,
                            season = parsed.season ?: 1,
                            multipartJson = ent.multipartJson
                        )
                    }
                } else {
                    // Prioridad 3: Consultar el servicio de Telegram
                    val fetched = telegramService.getTopicEpisodes(chatId, topicId)
                    // Fetched episodes are written to Room so the next lookup finds them in the
                    // cache.
                    if (fetched.isNotEmpty()) {
                        // Existing rows are read first to keep any multipart data they already
                        // hold.
                        val existingMap = channelMediaCacheDao.getEpisodesByTopic(chatId, topicId).associateBy { it.id }
                        channelMediaCacheDao.insertItems(fetched.map { item ->
                            val existing = existingMap[item.id]
                            // A newer multipartJson wins; otherwise the stored one is kept.
                            val finalMultipartJson = item.multipartJson ?: existing?.multipartJson
                            ChannelMediaCacheEntity(
                                id = item.id,
                                chatId = item.chatId,
                                messageId = item.messageId,
                                title = item.fileName.ifEmpty { item.title },
                                overview = "",
                                durationText = item.durationText,
                                videoStreamUrl = item.streamUrl,
                                fileId = item.fileId,
                                fileSize = item.fileSize,
                                isSeries = true,
                                topicId = item.topicId,
                                multipartJson = finalMultipartJson
                            )
                        })
                    }
                    // The fetched list is used even when it was empty.
                    fetched
                }
            }

            // No episodes means no next episode.
            if (episodes.isEmpty()) return null
            // Each episode is sorted by season, then episode, then id, parsing the file name
            // first.
            val sorted = episodes.map { item ->
                val parsed = com.melritix.flipegramtv.data.parser.TitleParser.parse(item.fileName.ifEmpty { item.title })
                // Parsed season wins, then the item's season, then 1.
                val season = parsed.season ?: item.season ?: 1
                // Parsed episode wins, then the stored number.
                val episode = parsed.episode ?: item.episodeNumber
                Triple(season, episode, item)
            }.sortedWith(compareBy({ it.first }, { it.second }, { it.third.id }))

            // Matches the current episode by id or, when nonzero, by message id.
            val currentIndex = sorted.indexOfFirst { (_, _, item) ->
                item.id == currentId || (messageId != 0L && item.messageId == messageId)
            }
            
            // The last episode and an unmatched current both give null: among sorted S1E1, S1E2,
            // S2E1, current S1E2 gives S2E1 and S2E1 gives null.
            return if (currentIndex >= 0 && currentIndex < sorted.size - 1) {
                sorted[currentIndex + 1].third
            } else {
                null
            }
        } catch (e: Exception) {
            // Any error yields null, so playback starts without a next episode.
            android.util.Log.e("MainViewModel", "resolveNextEpisode error: ${e.message}")
            return null
        }
    }

    /**
     * Resolves the URL to play: a joined multipart URI when a manifest is available, otherwise a
     * file URI or a local HTTP URL.
     */
    suspend fun resolveStreamUrl(item: MediaItem): String {
        // Used when the type cannot be deduced from the name.
        val fallbackMimeType = "video/x-matroska"

        // 0. Detectar metadata multiparte
        val multipartJson = item.multipartJson
        // Multipart data that deserialises to fewer than two parts falls through to the
        // single-file path.
        if (!multipartJson.isNullOrBlank()) {
            // Parses the stored parts list.
            val serializedParts = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper.deserializeParts(item.multipartJson)
            // A set needs at least two parts to be joined.
            if (serializedParts.size >= 2) {
                // Manifests are registered under the item id with this prefix.
                val groupId = "multipart_${item.id}"
                
                // 1. Verificar si ya existe un manifiesto registrado
                var existingManifest = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry.getManifest(groupId)
                
                // 2. Inspección Modular On-Demand si no está en caché
                if (existingManifest == null) {
                    // Inspects the set only when no manifest is registered yet.
                    when (val status = com.melritix.flipegramtv.data.stream.v2.multipart.detector.MultipartFormatDetector.inspectMultipartSet(clientManager, item, serializedParts)) {
                        is com.melritix.flipegramtv.data.stream.v2.multipart.detector.ModularInspectionOutcome.Success -> {
                            existingManifest = status.manifest
                        }
                        is com.melritix.flipegramtv.data.stream.v2.multipart.detector.ModularInspectionOutcome.Failure -> {
                            android.util.Log.w("MainViewModel", "resolveStreamUrl (Modular): inspección modular no pudo resolver '${item.title}': ${status.reason}. Intentando fallback...")
                            // CAE AL FALLBACK (Se ignora 'existingManifest')
                        }
                    }
                }

                // Inspection failure leaves no manifest, so the code falls through to the single
                // file.
                if (existingManifest != null) {
                    // 3. Construir URI tdjoin:// para reproducción unificada
                    val mime = com.melritix.flipegramtv.data.stream.v3.streamType("", existingManifest.originalFileName.ifEmpty { item.title })
                    // One tdjoin URI streams all parts in order.
                    val joinedUri = com.melritix.flipegramtv.data.stream.v3.buildTeVeJoinedUri(existingManifest, mime ?: fallbackMimeType)
                    android.util.Log.i("MainViewModel", "resolveStreamUrl (V3 Multiparte): generado tdjoin URI=$joinedUri para '${item.title}'")
                    return joinedUri.toString()
                }
            }
        }


        // 4. Fallback para archivos tradicionales
        if (item.fileId == 0) {
            // No file id and no usable manifest give an empty URL, which callers treat as failure.
            android.util.Log.w("MainViewModel", "resolveStreamUrl: item.fileId es 0 para '${item.title}'")
            return ""
        }
        // With streaming v2 off, the file goes through the first local server (port 8080) and its player.
        if (!com.melritix.flipegramtv.data.stream.v2.StreamingConfig.isV2Enabled(app)) {
            // With streaming v2 off, the legacy local server URL carries file id, size and an
            // encoded name.
            return "http://127.0.0.1:8080/stream?file_id=${item.fileId}&size=${item.fileSize}&name=" + java.net.URLEncoder.encode(item.title, "UTF-8")
        }

        // Si ya hay una URL HTTP local con tamaño (&size=), usarla directamente
        if (item.videoStreamUrl.isNotEmpty() && item.videoStreamUrl.startsWith("http://127.0.0.1:8081") && item.videoStreamUrl.contains("&size=")) {
            // An existing v2 local URL is reused only when it includes a size parameter.
            return item.videoStreamUrl
        }

        // URI tdfile:// con el tipo MIME codificado, deducido del nombre del archivo
        val mime = com.melritix.flipegramtv.data.stream.v3.streamType("", item.rawFileName.ifBlank { item.title }) ?: fallbackMimeType
        val encodedMime = java.net.URLEncoder.encode(mime, "UTF-8")
        // The type is taken from the raw file name, then the title.
        val fileUri = "tdfile://${item.fileId}?type=$encodedMime"
        return fileUri
    }

    // ===== CATÁLOGO Y CANALES =====

    fun executeLoadCatalog(gate: Set<Long>) {
        // Each load takes a new generation number, handed to ExecuteLoadCatalog for the load.
        val genId = syncGeneration.incrementAndGet()
        // Cancels the sync job in progress before the new load starts.
        activeSyncJob?.cancel()
        viewModelScope.launch(Dispatchers.IO) {
            // The gate is the set of chat ids given for the load.
            ExecuteLoadCatalog(genId, this@MainViewModel, gate).run(this)
        }
    }

    // Chat ids to fold; an empty list means every chat that has cached rows.
    suspend fun foldAndPersistMultipartInRoom(chatIds: List<Long>) {
        // Runs on IO because it reads and rewrites Room rows.
        withContext(Dispatchers.IO) { FoldAndPersistMultipartInRoom(this@MainViewModel, chatIds).run() }
    }

    /**
     * Builds the list of chats for a profile: each official channel merged with a discovered chat
     * when one matches, followed by the discovered chats that match no official one.
     */
    fun filterChannelsForProfile(
        allDiscoveredChats: List<TelegramChatInfo>,
        profile: UserProfile
    ): ArrayList<TelegramChatInfo> {
        // The fallback list is used while the remote list is empty.
        val officialChannels = _officialChannels.value.ifEmpty {
            FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
        }
        // Normalised official names, blanks dropped, for the exclusion test below.
        val targetTitlesNormalized = officialChannels.map { normalizeForMatch(it.name) }.filter { it.isNotEmpty() }.toSet()

        // Priorizamos siempre añadir los canales oficiales de nuestra lista remota
        val filteredChats = officialChannels.map { off ->
            val normTarget = normalizeForMatch(off.name)
            // A chat matches by id, by absolute id with one leading "100" removed, or by
            // normalised name: -1001234 and -1234 both reduce to "1234".
            val existingChat = allDiscoveredChats.find { tc ->
                tc.id == off.id ||
                abs(tc.id).toString().removePrefix("100") == abs(off.id).toString().removePrefix("100") ||
                (normTarget.isNotEmpty() && normalizeForMatch(tc.title) == normTarget)
            }

            // Avatar known for the official channel, used when the discovered chat has none.
            val officialAvatar = telegramService.getOfficialAvatar(off.id)
            // The official id, name and forum flag win; the discovered type and photo are kept.
            if (existingChat != null) {
                // Fusionamos: preservamos el tipo original y la foto si se conoce, pero forzamos isForum desde Firebase
                existingChat.copy(
                    id = off.id,
                    title = off.name,
                    photoUrl = existingChat.photoUrl ?: officialAvatar,
                    isForum = off.isForum
                )
            } else {
                // Official channels not found among the chats still appear, built from the
                // official data.
                TelegramChatInfo(
                    id = off.id,
                    title = off.name,
                    type = if (off.isForum) "forum" else "channel",
                    photoUrl = officialAvatar,
                    isForum = off.isForum
                )
            }
        }

        // Un canal ya está cubierto si su ID exacto coincide, O si su ID sin el prefijo "100" coincide con alguno de los oficiales,
        // O si su nombre normalizado coincide exactamente con alguno de los canales oficiales (evita duplicados cruzados).
        val excludedIds = officialChannels.map { it.id }.toSet()
        // The same "100"-stripped forms, used to exclude discovered chats that only differ by
        // prefix.
        val excludedRawIds = officialChannels.map { abs(it.id).toString().removePrefix("100") }.toSet()

        // A discovered chat is kept only when no official channel matches it by id, stripped id or
        // name.
        val filteredAdditional = allDiscoveredChats.filter { chat ->
            chat.id !in excludedIds &&
            abs(chat.id).toString().removePrefix("100") !in excludedRawIds &&
            normalizeForMatch(chat.title) !in targetTitlesNormalized
        }

        // Drops chats with a blank title, the literal title "null" or id 0.
        val result = (filteredChats + filteredAdditional).filterTo(ArrayList()) { it.title.isNotBlank() && it.title != "null" && it.id != 0L }
        return result
    }

    /**
     * Removes rows that are later parts of a stored multipart set, and deletes those rows from
     * Room in the background.
     */
    fun filterSubsumedMultipartEntities(entityList: List<ChannelMediaCacheEntity>): List<ChannelMediaCacheEntity> {
        // Empty input returns at once without touching Room.
        if (entityList.isEmpty()) return entityList

        val subsumedIdGroup = mutableSetOf<Pair<Long, Long>>()
        for (enty in entityList) {
            val multiJson = enty.multipartJson
            // Rows without multipart data cannot subsume others.
            if (multiJson == null || multiJson.isBlank()) continue

            val parseParts = MultipartGrouper.deserializeParts(multiJson)
            for (partO in parseParts) {
                // Every part except part 1 stored on the row's own message counts as subsumed: a
                // row for message 10 listing parts 10 and 11 marks only message 11.
                if (partO.partNumber > 1 || partO.messageId != enty.messageId) {
                    subsumedIdGroup.add(Pair(enty.chatId, partO.messageId))
                }
            }
        }

        if (subsumedIdGroup.isNotEmpty()) {
            // Eliminamos en background de forma asíncrona
            viewModelScope.launch(Dispatchers.IO) {
                subsumedIdGroup.groupBy({ it.first }, { it.second }).forEach { (chatId, messageIds) ->
                    channelMediaCacheDao.deleteByMessages(chatId, messageIds)
                }
            }
            // Removes subsumed rows by (chat, message) pair, so the same message id in another
            // chat is kept.
            return entityList.filter { !subsumedIdGroup.contains(Pair(it.chatId, it.messageId)) }
        }

        return entityList
    }

    /**
     * Soft-deletes forum topics, drops their favorites and progress, removes them from the shown
     * lists and returns the number marked.
     */
    suspend fun executeForumSoftDelete(chatId: Long, chatTitle: String, deletedTopicIds: List<Int>, keptTopicCount: Int): Int {
        // One timestamp for every row marked in this call.
        val timestamp = System.currentTimeMillis()
        Log.i("MainViewModel", "Reconciliación foro $chatTitle: Marcando ${deletedTopicIds.size} temas eliminados (soft delete).")
        // Topics and their episodes are marked deleted, not removed; purgeExpiredDeleted later
        // removes rows older than seven days.
        channelMediaCacheDao.markTopicsAndEpisodesDeleted(chatId, deletedTopicIds, timestamp)

        // Limpiamos dependencias asociadas
        val favIds = deletedTopicIds.map { "${chatId}_topic_$it" }
        favoriteDao.deleteFavorites(favIds)

        // Watch progress on those topics is deleted too.
        watchProgressDao.deleteByTopics(chatId, deletedTopicIds)
        // The shown lists change on the main thread.
        withContext(Dispatchers.Main) {
            // The deleted topics leave the lists shown, matched on chat and topic id.
            val idSet = deletedTopicIds.toSet()
            // Every item of this chat on a removed topic leaves every category.
            _categories.value = _categories.value.map {
                it.copy(items = it.items.filter { item -> !(item.chatId == chatId && item.topicId in idSet) })
            }
            _globalSearchResults.value = _globalSearchResults.value.filter {
                !(it.chatId == chatId && it.topicId in idSet)
            }
        }
        Log.i("MainViewModel", "Reconciliación foro $chatTitle finalizada: $keptTopicCount temas conservados y ${deletedTopicIds.size} eliminados de la vista.")
        // The count is of topic ids passed in, whether or not rows existed.
        return deletedTopicIds.size
    }

    /**
     * Dismissing marks the announced channels as known so they are not announced again.
     */
    fun dismissNewChannelAnnouncement() {
        val announcement = _newChannelAnnouncement.value
        if (announcement != null) {
            viewModelScope.launch(Dispatchers.IO) {
                // Saved on IO because it writes preferences.
                saveKnownOfficialChannels(announcement)
            }
            // The banner closes at once, before the save finishes.
            _newChannelAnnouncement.value = null
        }
    }

    /**
     * Copies enriched metadata into every shown list and the open film, then persists it to Room.
     */
    fun applyEnrichedItems(items: List<MediaItem>) {
        Log.i("MainViewModel",
            "applyEnrichedItems: aplicando ${items.size} carátulas/títulos enriquecidos...")

        // Keyed by item id; a later item with the same id replaces an earlier one.
        val enrichedMap = items.associateBy { it.id }

        // Aplica los metadatos enriquecidos a una lista; devuelve null si ningún item cambió
        fun applyToList(list: List<MediaItem>): List<MediaItem>? {
            // Set when any item had metadata, even if the values are equal, so the list counts as
            // changed.
            var changed = false
            // Items without metadata are returned untouched.
            val result = list.map { item ->
                val meta = enrichedMap[item.id] ?: return@map item
                changed = true
                // Multipart items keep their own duration, data and larger size; the rest take the
                // enriched values.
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
            // Returns null for an unchanged list, so callers keep the same category object.
            return if (changed) result else null
        }

        // Actualizar categorías (sólo se copian las que cambiaron)
        val updatedCategories = _categories.value.map { category ->
            applyToList(category.items)?.let { category.copy(items = it, revision = category.revision + 1) } ?: category
        }
        // Every category is passed through, changed or not.
        _categories.value = updatedCategories

        // Actualizar grilla completa si tiene items
        val currentGrid = _fullGridItems.value
        // The grid is updated only when it is open.
        if (currentGrid.isNotEmpty()) {
            // Written only when something changed.
            applyToList(currentGrid)?.let { _fullGridItems.value = it }
        }

        // Actualizar detalle abierto de película
        val currentMovie = _selectedMovieItem.value
        // The open film is replaced through replaceSelectedMovie so the detail redraws.
        if (currentMovie != null && enrichedMap.containsKey(currentMovie.id)) {
            val meta = enrichedMap[currentMovie.id]!!
            // Same merge rules as for list items.
            replaceSelectedMovie(currentMovie.copy(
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
            ))
        }

        // Persistir en Room en segundo plano sin bloquear la UI
        viewModelScope.launch(Dispatchers.IO) {
            // Persisted on IO after the shown lists have been updated.
            persistEnrichedItems(items)
        }
    }

    private suspend fun persistEnrichedItems(items: List<MediaItem>) {
        // Each item is read and written in its own child coroutine; the call ends when all have
        // finished.
        coroutineScope {
            items.map { meta ->
                async {
                    // Items without a Room row are skipped.
                    val existing = channelMediaCacheDao.getById(meta.id)
                    if (existing != null) {
                        // Rating, genres, director and cast are not written here; title, overview,
                        // art, year, duration, series flag and multipart data are.
                        channelMediaCacheDao.updateItems(listOf(
                            existing.copy(
                                title = meta.title,
                                overview = meta.overview,
                                posterUrl = TmdbRepository.stripTmdbPrefix(meta.posterUrl),
                                backdropUrl = TmdbRepository.stripTmdbPrefix(meta.backdropUrl),
                                releaseYear = meta.releaseYear,
                                durationText = if (!existing.multipartJson.isNullOrBlank()) existing.durationText else meta.durationText,
                                isSeries = meta.isSeries,
                                multipartJson = existing.multipartJson ?: meta.multipartJson
                            )
                        ))
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * Builds a row title from the official name, the given name or "Canal <id>", with a saga or
     * series prefix.
     */
    fun buildCategoryTitle(chatId: Long, channelName: String, isSeriesChannel: Boolean): String {
        // The fallback list is used while the remote list is empty.
        val liveChannels = _officialChannels.value.ifEmpty {
            FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
        }
        // Se prioriza el nombre del canal oficial; si no, el título real o un nombre genérico.
        val resolvedName = liveChannels.firstOrNull { it.id == chatId }?.name
            ?: channelName.ifBlank { "Canal $chatId" }

        // Saga is tested first, so a saga channel never gets the series prefix.
        return when {
            // A name already starting with the saga emoji is kept as is.
            isSagasChannel(chatId, resolvedName) ->
                if (resolvedName.startsWith("🪐")) resolvedName else "🪐 Sagas: $resolvedName"
            // Series channel "Cine" gives "📺 Series: Cine"; a name starting with the TV emoji is
            // kept.
            isSeriesChannel -> when {
                // This is reachable only when a matching official channel has a blank name,
                // because a blank channelName already became "Canal <id>".
                resolvedName.isBlank() -> "Series"
                // Avoids a doubled prefix.
                resolvedName.startsWith("📺") -> resolvedName
                else -> "📺 Series: $resolvedName"
            }
            else -> resolvedName
        }
    }

    /**
     * Restores the selection saved when the edit started, or the stored one when there is none,
     * and drops the draft.
     */
    fun cancelChannelEdit() {
        // Read once, since another thread may write this field.
        val snapshot = _channelEditSnapshot
        if (snapshot != null) {
            _selectedChannelIds.value = snapshot
            // Tab flags follow the restored selection.
            updateVisibilityFlags(snapshot)
            Log.i("MainViewModel", "cancelChannelEdit: restaurado snapshot=$snapshot")
        } else {
            // Sin snapshot: reconstruir desde disco y actualizar _selectedChannelIds
            val restored = initialChannelIds
            _selectedChannelIds.value = restored
            updateVisibilityFlags(restored)
            Log.w("MainViewModel", "cancelChannelEdit: sin snapshot, restaurado desde disco=$restored")
        }
        // The edit ends either way.
        _channelEditSnapshot = null
        _draftChannelIds.value = null
    }

    /**
     * Returns true only when the channel counts as fully synced and Room agrees; otherwise it may
     * reset the stored status so the next sync rescans.
     */
    suspend fun checkAndSeedSyncState(chatId: Long): Boolean {
        // All sync keys live in the same preferences file.
        val sharedPrefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        val statusName = sharedPrefs.getString("sync_status_$chatId", null)
        val syncStatus = if (statusName != null) {
            // An unknown stored name becomes NOT_STARTED.
            try { ChannelSyncStatus.valueOf(statusName) } catch (e: Throwable) { ChannelSyncStatus.NOT_STARTED }
        } else {
            // Without a stored status, it is derived from the older keys: fully synced with cursor
            // 1..1048576 gives COMPLETED, fully synced above that gives INTERRUPTED, anything else
            // NOT_STARTED.
            val isFullySynced = sharedPrefs.getBoolean("is_fully_synced_$chatId", false)
            val cursor = getChannelCursor(chatId)
            when {
                isFullySynced && cursor >= 1L && cursor <= 1048576L -> ChannelSyncStatus.COMPLETED
                isFullySynced && cursor > 1048576L -> ChannelSyncStatus.INTERRUPTED
                else -> ChannelSyncStatus.NOT_STARTED
            }
        }

        if (syncStatus == ChannelSyncStatus.COMPLETED) {
            // 1. Validación de integridad: si el estado dice COMPLETED pero Room está vacío,
            // se invalida el estado para reescanear.
            val cachedCount = channelMediaCacheDao.getCountByChatId(chatId)
            // A completed channel with no rows is reset to NOT_STARTED so it is scanned again.
            if (cachedCount == 0) {
                Log.w("MainViewModel", "checkAndSeedSyncState: canal $chatId marcado como COMPLETED pero con 0 registros en Room. Invalidando estado para reescaneo.")
                setChannelSyncStatus(chatId, ChannelSyncStatus.NOT_STARTED, 0L)
                return false
            }
            // 2. Validación de cursor: si quedó truncado (> 1048576), se relanza un barrido de recuperación
            val savedCursor = getChannelCursor(chatId)
            // A completed channel whose cursor is above the threshold is set back to IN_PROGRESS.
            if (savedCursor > 1048576L) {
                Log.w("MainViewModel", "checkAndSeedSyncState: canal $chatId marcado como COMPLETED pero cursor quedó truncado en msgId=$savedCursor (> 1048576). Relanzando para barrido de recuperación.")
                setChannelSyncStatus(chatId, ChannelSyncStatus.IN_PROGRESS, 0L)
                return false
            }
            // Passes both checks.
            return true
        }
        // Every other status returns false without changes.
        return false
    }

    fun checkGlobalAnnouncement() {
        // Runs on IO because the fetch is blocking.
        viewModelScope.launch(Dispatchers.IO) {
            checkAnnouncementOnce(app)
        }
    }

    /**
     * Lists the chat ids feeding a section, checking each id against the official list directly or
     * through the map of alternate ids.
     */
    fun getActiveChatIdsForSection(section: String): List<Long> {
        // The fallback list is used while the remote list is empty.
        val officials = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        
        // STRATEGY: Start with user selection, fallback to app defaults, fallback to ALL official channels.
        var baseIds = _selectedChannelIds.value.toList()
        // Order of sources: committed selection, stored selection, then every official channel.
        if (baseIds.isEmpty()) {
            baseIds = initialChannelIds.toList()
        }
        if (baseIds.isEmpty()) {
            baseIds = officials.map { it.id }
        }
        
        // Nothing at all gives no chats.
        if (baseIds.isEmpty()) return emptyList()

        // Section names match in lowercase.
        val normalizedSection = section.lowercase()

        // ==============================================================================
        // DIAGNÓSTICO: Función auxiliar de busqueda inteligente de canal (ID directo o vía Mapa)
        // ==============================================================================
        fun findOfficialChannel(id: Long): ManagedChannel? {
            // Direct id first, then the mapped id.
            val direct = officials.find { it.id == id }
            if (direct != null) return direct
            val mappedId = BUNKER_TO_PROD_MAP[id]
            if (mappedId != null) {
                return officials.find { it.id == mappedId }
            }
            return null
        }

        // Unknown sections give an empty list.
        return when (normalizedSection) {
            "personal_videos", "personal_collections" -> {
                // Personal sections take only non-official chats, split by forum flag from the
                // chat list; a chat missing from the list counts as not a forum.
                baseIds.filter { id ->
                    if (isOfficialChannel(id)) return@filter false
                    val ch = telegramService.userChannels.value.find { it.id == id }
                    if (normalizedSection == "personal_collections") {
                        ch?.isForum == true
                    } else {
                        ch?.isForum != true
                    }
                }
            }
            "peliculas", "movies", "pelicula" -> {
                // Films: official channels whose category is one of the film categories listed.
                baseIds.filter { id ->
                    val ch = findOfficialChannel(id)
                    ch != null && (
                        ch.category in listOf("pelicula", "peliculas", "clasicos", "cine8090", "general", "documentales")
                    )
                }
            }
            "series", "serie" -> {
                // Series: series category or forum, excluding kids, anime and saga categories and
                // names containing "Sagas".
                baseIds.filter { id ->
                    val ch = findOfficialChannel(id)
                    ch != null && (
                        ch.category in listOf("serie", "series") || 
                        ch.isForum
                    ) && ch.category != "kids" && ch.category != "infantil" && ch.category != "anime" && ch.category != "sagas" && ch.category != "saga" && !ch.name.contains("Sagas", ignoreCase = true)
                }
            }
            "saga", "sagas" -> {
                // Sagas: saga category or a name containing "Sagas".
                baseIds.filter { id ->
                    val ch = findOfficialChannel(id)
                    ch != null && (
                        ch.category in listOf("sagas", "saga") || 
                        ch.name.contains("Sagas", ignoreCase = true)
                    )
                }
            }
            "kids", "infantil" -> {
                // These chats count as kids whenever they match an official channel.
                val knownKidsIds = setOf(
                    -1004383923903L,
                    -1004385066808L,
                    -1004326583216L,
                    -1004343712699L
                )
                // Kids: listed chats, kids categories or kids words in the name.
                baseIds.filter { id ->
                    val ch = findOfficialChannel(id)
                    ch != null && (
                        id in knownKidsIds ||
                        ch.category in listOf("kids", "infantil") || 
                        ch.name.contains("infantil", ignoreCase = true) ||
                        ch.name.contains("kids", ignoreCase = true)
                    )
                }
            }
            "anime" -> {
                // These chats count as anime whenever they match an official channel.
                val knownAnimeIds = setOf(
                    -1004440781202L,
                    -1004300040143L,
                    -1004445501873L,
                    -1004445508015L
                )
                // Anime: listed chats, anime category or "anime" in the name.
                baseIds.filter { id ->
                    val ch = findOfficialChannel(id)
                    ch != null && (
                        id in knownAnimeIds ||
                        ch.category == "anime" || 
                        ch.name.contains("anime", ignoreCase = true)
                    )
                }
            }
            "conciertos", "concerts", "musica" -> {
                // Concerts: the fixed chat id, music or concert categories, or "Conciertos" in the
                // name.
                baseIds.filter { id ->
                    val ch = findOfficialChannel(id)
                    ch != null && (
                        ch.id == ACCION_CLASICO_ID ||
                        ch.category in listOf("musica", "conciertos") || 
                        ch.name.contains("Conciertos", ignoreCase = true)
                    )
                }
            }
            else -> {
                // Unknown section names give no chats.
                emptyList()
            }
        }
    }

    // IDs guardados en preferencias; si no hay, se usa la clave anterior "selected_channels".
    val initialChannelIds: Set<Long>
        get() {
            // Computed on every read; entries that are not numbers are dropped, so {"-100", "x"}
            // gives {-100}.
            val sharedPreferences: SharedPreferences =
                app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            val stringSet = sharedPreferences.getStringSet("selected_channel_ids", null)
                ?: sharedPreferences.getStringSet("selected_channels", null)
            if (stringSet != null) {
                return stringSet.mapNotNull { it.toLongOrNull() }.toSet()
            }
            return emptySet()
        }

    // -------------------------------------------------------------------
    // PROGRESIVO DINÁMICO (CURSORES LOCALES)
    // -------------------------------------------------------------------
    fun getLastSyncedMsgId(channelId: Long): Long {
        // Highest message id synced; updateLastSyncedMsgId only raises it.
        return app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getLong("last_synced_msg_id_$channelId", 0L)
    }

    /**
     * Lowest message id scanned; saveChannelCursor only lowers it.
     */
    fun getChannelCursor(channelId: Long): Long {
        return app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getLong("last_scanned_message_id_$channelId", 0L)
    }

    // Lista A-Z, primera posición de cada letra y últimos elementos, cacheados por sección.
    fun getDerivedDataForSection(section: String, items: List<MediaItem>): SectionDerivedData {
        // Cached per lowercased section name.
        val normalized = section.lowercase()
        // Read without a lock; a concurrent writer can only replace the whole entry.
        val cached = derivedSectionCache[normalized]
        // A cached entry is reused only when it holds the same items with the same titles.
        if (cached != null && cached.itemsSortedAZ.size == items.size &&
            cached.itemsSortedAZ.map { it.id to it.title }.toSet() == items.map { it.id to it.title }.toSet()
        ) {
            // Reused when the item count and the set of (id, title) pairs are the same, so a title
            // change rebuilds the data.
            return cached
        }

        // Case-insensitive A–Z order.
        val sortedAZ = items.sortedWith { a, b -> a.title.compareTo(b.title, ignoreCase = true) }
        val map = mutableMapOf<Char, Int>()
        sortedAZ.forEachIndexed { index, item ->
            val title = item.title
            // Leading spaces and symbols are skipped: "¡Ábaco!" is bucketed by "Á".
            val cleanTitle = title.trimStart().dropWhile { !it.isLetterOrDigit() }
            // Digits, empty titles and anything else go to '#'; accented vowels and Ñ join their
            // base letter, so "¡Ábaco!" lands in 'A' and "2001" in '#'.
            val firstChar = when {
                cleanTitle.isEmpty() -> '#'
                cleanTitle[0].uppercaseChar().isDigit() -> '#'
                cleanTitle[0].uppercaseChar() == 'Á' || cleanTitle[0].uppercaseChar() == 'À' || cleanTitle[0].uppercaseChar() == 'Â' || cleanTitle[0].uppercaseChar() == 'Ä' -> 'A'
                cleanTitle[0].uppercaseChar() == 'É' || cleanTitle[0].uppercaseChar() == 'È' || cleanTitle[0].uppercaseChar() == 'Ê' || cleanTitle[0].uppercaseChar() == 'Ë' -> 'E'
                cleanTitle[0].uppercaseChar() == 'Í' || cleanTitle[0].uppercaseChar() == 'Ì' || cleanTitle[0].uppercaseChar() == 'Î' || cleanTitle[0].uppercaseChar() == 'Ï' -> 'I'
                cleanTitle[0].uppercaseChar() == 'Ó' || cleanTitle[0].uppercaseChar() == 'Ò' || cleanTitle[0].uppercaseChar() == 'Ô' || cleanTitle[0].uppercaseChar() == 'Ö' -> 'O'
                cleanTitle[0].uppercaseChar() == 'Ú' || cleanTitle[0].uppercaseChar() == 'Ù' || cleanTitle[0].uppercaseChar() == 'Û' || cleanTitle[0].uppercaseChar() == 'Ü' -> 'U'
                cleanTitle[0].uppercaseChar() == 'Ñ' -> 'N'
                cleanTitle[0].uppercaseChar() in 'A'..'Z' -> cleanTitle[0].uppercaseChar()
                else -> '#'
            }
            // Only the first index of each bucket is kept, for jumping to a letter.
            if (!map.containsKey(firstChar)) map[firstChar] = index
        }

        // Up to 100 newest items, taken in turns from each chat.
        val latest = computeBalancedLatestItems(100, items)
        val data = SectionDerivedData(sortedAZ, map, latest)

        // No se cachean listas vacías.
        if (items.isNotEmpty()) {
            // Empty item lists are never cached.
            derivedSectionCache[normalized] = data
        }
        // The data is returned even when it was not cached.
        return data
    }

    /**
     * Handles a new TDLib message: parses it, folds multipart sets, stores the result in Room,
     * raises the cursor and marks the chat updated.
     */
    suspend fun handleIncomingTelegramMessage(msg: TdApi.Message) {
        // Messages from unselected chats are ignored.
        val selectedIds = _selectedChannelIds.value
        if (msg.chatId !in selectedIds) {
            return
        }

        // Resolver el nombre del canal desde _officialChannels o userChannels
        val officialList = _officialChannels.value.ifEmpty { com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        // The official entry wins over the chat list for name and forum flag.
        val officialChannel = officialList.find { it.id == msg.chatId }
        val channelInfo = telegramService.userChannels.value.find { it.id == msg.chatId }
        // Name fallbacks: official name, chat title, "Canal <id>".
        val channelName = officialChannel?.name ?: channelInfo?.title ?: "Canal ${msg.chatId}"
        val isForum = officialChannel?.isForum ?: channelInfo?.isForum ?: false

        // Only forum topic messages carry a topic id; all others use 0.
        val topicId = when (val topicFid = msg.topicId) {
            is TdApi.MessageTopicForum -> topicFid.forumTopicId
            else -> 0
        }

        // Messages without media give null and are dropped here.
        val newItem = ChatMediaFetcher.parseMessageToMediaItem(
            msg, channelName, topicId, false
        ) ?: return

        // Trace lines mark each stage under SYNC_CYCLE.
        logSyncTrace(msg.chatId, "config_detected", "incoming message msgId=${msg.id}")
        logSyncTrace(msg.chatId, "telegram_delta_started", "topicId=$topicId")
        logSyncTrace(msg.chatId, "messages_received", "1 message")

        // --- Parsear el título del mensaje ---
        val parsedCurrent = TitleParser.parse(newItem.title)
        // The parsed clean title is only logged.
        logSyncTrace(msg.chatId, "items_parsed", "cleanTitle='${parsedCurrent.cleanTitle}'")

        // --- Detectar si el archivo es una parte de un multiparte ---
        val candidate = TeVeMultipartGrouper.extractPartCandidate(
            newItem.rawFileName.ifBlank { newItem.title }
        )

        // Files that are not parts are stored as they are.
        val itemsToPersist: List<MediaItem> = if (candidate == null) {
            listOf(newItem)
        } else {
            // Every cached row of the chat is read to fold the new part in.
            val existingEntities = channelMediaCacheDao.getAllByChatId(msg.chatId)
            val existingItems = existingEntities.map { it.toMediaItem() }
            // Folds stored items together with the new one.
            val folded = TeVeMultipartGrouper.foldMultipartItems(existingItems + newItem)
            // The folded entry is found by identity or by holding this message or file.
            val mainItem = folded.find { item ->
                item.multipartJson != null && (
                    TeVeMultipartGrouper.normalizeIdentity(item.title) == candidate.normalizedIdentity ||
                    MultipartGrouper.deserializeParts(item.multipartJson).any {
                        it.messageId == newItem.messageId || it.fileId == newItem.fileId
                    }
                )
            }

            // With no folded entry, the part is stored on its own, labelled incomplete with its
            // number: part 2 shows "Incompleto • Parte 2".
            if (mainItem == null) {
                listOf(newItem.copy(durationText = "Incompleto • Parte ${candidate.partNumber}"))
            } else {
                val parts = MultipartGrouper.deserializeParts(mainItem.multipartJson)
                // An invalid order or fewer parts than announced labels the set incomplete: 2 of 3
                // parts gives "Incompleto • 2 partes".
                val result = if (!MultipartGrouper.isValidSequence(parts) ||
                    (candidate.totalParts != null && parts.size < candidate.totalParts)
                ) {
                    mainItem.copy(durationText = "Incompleto • ${parts.size} partes")
                } else {
                    mainItem
                }
                // Borrar las filas sueltas de las demás partes; quedan agrupadas
                // en el item principal (la Parte 1).
                val idsToDelete = parts
                    .filterNot { it.partNumber <= 1 && it.messageId == result.messageId }
                    .map { it.messageId }

                // Rows of the other parts are deleted so only the main row remains.
                if (idsToDelete.isNotEmpty()) {
                    channelMediaCacheDao.deleteByMessages(msg.chatId, idsToDelete.distinct())
                }
                listOf(result)
            }
        }

        // Local TMDB data is added before the upsert.
        channelMediaCacheDao.insertItems(enrichListFromLocalTmdbCache(itemsToPersist).map { it.toCacheEntity() })
        logSyncTrace(msg.chatId, "room_committed", "guardado itemId=${newItem.id}")

        // Actualizar el último mensaje sincronizado si corresponde
        val currentLastMsgId = getLastSyncedMsgId(msg.chatId)
        // The cursor is only raised.
        if (msg.id > currentLastMsgId) {
            updateLastSyncedMsgId(msg.chatId, msg.id)
            logSyncTrace(msg.chatId, "cursor_committed", "newHighest=${msg.id}")
        }

        // Marcar el canal como actualizado para la UI
        setChannelSyncLifecycleState(msg.chatId, ChannelSyncLifecycleState.UPDATED)
        // Logged after the state update.
        logSyncTrace(msg.chatId, "ui_refreshed", "notificación a Room completada")
    }

    /**
     * Refreshes state after a profile change: clears cached catalogue, resets the default
     * selection and applies it.
     */
    suspend fun handleRoleTransition(userId: Long, profile: UserProfile) {
        // Toast on the main thread.
        withContext(Dispatchers.Main) {
            showProfileUpdated(profile)
        }
        // The disk cache is cleared before the categories are emptied.
        cacheManager.clearCache()
        _categories.value = emptyList()
        syncChannelMemberships(userId)
        // Reset smart defaults for new role
        val allChannels = telegramService.userChannels.value
        // Defaults come from the channel list for the new profile.
        val filtered = filterChannelsForProfile(allChannels, profile)
        // Unlimited profiles get every channel, others the first three: five channels give three.
        val defaultSelectedIds = if (profile.hasUnlimitedChannels) filtered.map { it.id }.toSet() else filtered.take(3).map { it.id }.toSet()
        // An empty default is not saved, but it is still applied below.
        if (defaultSelectedIds.isNotEmpty()) {
            saveChannelIds(defaultSelectedIds)
        }
        withContext(Dispatchers.Main) {
            // Applied without resetting the stack.
            onChannelsSelected(defaultSelectedIds, null, pushToRoot = false)
        }
    }

    /**
     * True when either key exists, even holding an empty set.
     */
    fun hasUserConfiguredChannels(): Boolean {
        val paymentPrefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        return paymentPrefs.contains("selected_channel_ids") || paymentPrefs.contains("selected_channels")
    }

    /**
     * Counts as navigating for three seconds after the last interaction.
     */
    fun isNavigating(): Boolean = (System.currentTimeMillis() - lastUserInteractionTime) < 3000L

    /**
     * True while the player screen is current or an external player is active.
     */
    fun isPlaybackActive(): Boolean {
        return _currentScreen.value == AppScreen.PLAYER || com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2.isExternalPlaybackActive || com.melritix.flipegramtv.MainActivity.isExternalPlayerActive
    }


    /**
     * Tests whether a chat matches an official channel by exact id, absolute id, id without one
     * leading "100", or through the alternate-id map.
     */
    fun isOfficialChannel(chatId: Long): Boolean {
        // Chat 0 is never official.
        if (chatId == 0L) return false
        val officialList = _officialChannels.value.ifEmpty { com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        // Absolute value and stripped form are computed once.
        val absChatId = Math.abs(chatId)
        val absChatIdStripped = absChatId.toString().removePrefix("100")

        // -1001234 and 1234 both match an official channel -1234.
        var officialChannel = officialList.find { channel ->
            channel.id == chatId || 
            kotlin.math.abs(channel.id) == absChatId ||
            kotlin.math.abs(channel.id).toString().removePrefix("100") == absChatIdStripped
        }

        // The map is tried only when no direct match exists.
        if (officialChannel == null) {
            val prodId = BUNKER_TO_PROD_MAP[chatId]
            if (prodId != null) {
                officialChannel = officialList.find { channel ->
                    channel.id == prodId || 
                    kotlin.math.abs(channel.id) == kotlin.math.abs(prodId) ||
                    kotlin.math.abs(channel.id).toString().removePrefix("100") == kotlin.math.abs(prodId).toString().removePrefix("100")
                }
            }
        }

        return officialChannel != null
    }

        /**
         * A series channel is official, not a saga, not in a film-type category, has no "saga" in
         * its name, and is a series category, a forum, or named with "serie" or "novela".
         */
        fun isSeriesChannel(channelId: Long, channelName: String): Boolean {
            // Non-official chats are never series channels.
            if (!isOfficialChannel(channelId)) return false
            // Sagas are excluded before the category test.
            if (isSagasChannel(channelId, channelName)) return false
            val officials = _officialChannels.value.ifEmpty {
                FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
            }
            // Same matching as isOfficialChannel; the map gives a second try.
            val entry = officials.find {
                it.id == channelId ||
                Math.abs(it.id) == Math.abs(channelId) ||
                Math.abs(it.id).toString().removePrefix("100") ==
                Math.abs(channelId).toString().removePrefix("100")
            } ?: BUNKER_TO_PROD_MAP[channelId]?.let { prodId -> officials.find { it.id == prodId } }
            ?: return false

            // Categories compare lowercased and trimmed.
            val normCat = entry.category.lowercase().trim()
            // Film, general, saga, music and documentary categories are never series.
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
            // Names containing "saga" are excluded, in any case.
            if (entry.name.contains("saga", ignoreCase = true)) return false
            // A forum in another category still counts as a series channel.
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

    /**
     * A saga channel is official with a saga category or "saga" in its name.
     */
    fun isSagasChannel(channelId: Long, channelName: String): Boolean {
        // Non-official chats are never sagas.
        if (!isOfficialChannel(channelId)) return false

        val officials = _officialChannels.value.ifEmpty { 
            FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS 
        }
        // Same matching as isOfficialChannel.
        val managedChannel = officials.find { 
            it.id == channelId || 
            Math.abs(it.id) == Math.abs(channelId) ||
            Math.abs(it.id).toString().removePrefix("100") == Math.abs(channelId).toString().removePrefix("100")
        } ?: BUNKER_TO_PROD_MAP[channelId]?.let { prodId -> officials.find { it.id == prodId } }

        // An official match with no entry found here gives false.
        if (managedChannel != null) {
            val cat = managedChannel.category.lowercase().trim()
            return cat == "sagas" || cat == "saga" || managedChannel.name.contains("saga", ignoreCase = true)
        }

        return false
    }

        /**
         * Turns cached rows into items for a section, filtering by section type and merging
         * series.
         */
        fun mapEntitiesToSectionItems(sectionKey: String, entities: List<ChannelMediaCacheEntity>): List<MediaItem> {
            val officials = _officialChannels.value.ifEmpty {
                FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
            }
            // Section names compare lowercased.
            val normKey = sectionKey.lowercase()
            val isSeries = normKey in listOf("series", "serie")
            val isSagas = normKey in listOf("sagas", "saga")
            val isCollection = normKey in listOf("personal_collections", "colecciones")
            val isConcert = normKey in listOf("concerts", "conciertos", "musica")
            // Secciones que agrupan varias piezas bajo un mismo título
            val isGrouped = isSeries || isSagas || isCollection
            // Forum-topic rows decide how grouped sections are filtered.
            val hasForumTopics = entities.any { it.isForumTopic && it.id.contains("_topic_") }

            // Grouped sections drop episode rows and the General topic.
            val filtered: List<ChannelMediaCacheEntity> = if (isGrouped) {
                // With topic rows present, only topic rows remain.
                if (hasForumTopics) {
                    entities.filter {
                        it.isForumTopic && it.id.contains("_topic_") && it.topicId != 1 &&
                            it.title.trim() != "General" && it.title.trim() != "#General"
                    }
                } else {
                    // Without them, rows on a topic that are not topic rows are dropped.
                    entities.filter {
                        !((!it.isForumTopic && it.topicId != 0) || it.topicId == 1 ||
                            it.title.trim() == "General" || it.title.trim() == "#General")
                    }
                }
            } else {
                // Other sections drop rows already inside a multipart set.
                filterSubsumedMultipartEntities(entities)
            }

            // Each row gets its channel name resolved and a type label.
            val mapped = filtered.map { entity ->
                val item = entity.toMediaItem()
                val resolvedChannelName = resolveChannelName(item.chatId, item.channelName, officials)
                // Outside the named sections the stored label is kept, except that "Serie" becomes
                // "Película"; an empty label stays empty.
                val typeLabel = when {
                    isSeries -> "Serie"
                    isSagas -> "Saga"
                    isCollection -> "Colección"
                    isConcert -> "Concierto"
                    else -> item.durationText.takeIf { it != "Serie" } ?: "Película"
                }
                // Only series and collections set isSeries; sagas keep their stored flag.
                item.copy(
                    durationText = typeLabel,
                    isSeries = isSeries || isCollection,
                    channelName = resolvedChannelName,
                    isForumTopic = (isGrouped && hasForumTopics) || item.isForumTopic
                )
            }

            // Fuera de las secciones agrupadas se descartan los archivos sin título propio
            val visible = mapped.filterTo(ArrayList()) {
                // Outside grouped sections, titles starting "Video " or "Video_" are hidden.
                isGrouped || (!it.title.startsWith("Video ", ignoreCase = true) &&
                    !it.title.startsWith("Video_", ignoreCase = true))
            }
            // Grouped sections are merged into one card per series.
            if (isGrouped) {
                return consolidateSeriesItems(visible)
            }
            return visible
        }

    public override fun onCleared() {
        // Only the current instance clears the static field and listener.
        if (instance === this) {
            instance = null
            // A no-op listener replaces the one bound in init.
            clientManager.setOnMessagesDeletedListener { _, _ -> }
        }
        // Cancels every per-channel sync.
        channelSyncJobManager.cancelAll("MainViewModel onCleared")
        activeSyncJob?.cancel()
        enrichmentJob?.cancel()
        fullSyncJob?.cancel()
    }

    fun onTrimMemoryTriggered() {
        // Frees memory and restarts enrichment from the pending queue.
        Log.w("MainViewModel", "onTrimMemoryTriggered: cancelando enriquecimiento y liberando cachés en memoria...")
        enrichmentJob?.cancel()
        // Cleared so a later request does not wait on it.
        enrichmentJob = null
        // The section caches are rebuilt on demand.
        sectionItemsCache.clear()
        derivedSectionCache.clear()
        rescheduleEnrichmentJob?.cancel()
        // The queue is kept, so the restart continues where the cancelled job stopped.
        rescheduleEnrichmentJob = viewModelScope.launch(Dispatchers.Default) {
            startEnrichment()
        }
    }

    fun performExitCacheCleanup() {
        // The media cache is cleared only when no external player is reading it.
        if (!LocalStreamingServerV2.isExternalPlaybackActive && !MainActivity.isExternalPlayerActive) {
            // Ámbito propio: la limpieza debe completarse aunque el ViewModel se destruya
            CoroutineScope(Dispatchers.IO).launch {
                // Launched in its own scope, so it is not cancelled with viewModelScope.
                clientManager.clearMediaCache()
            }
            return
        }
        // Skipped while external playback is active.
        Log.i("MainViewModel", "performExitCacheCleanup omitido: reproducción externa (VLC) activa")
    }

    /**
     * Reparación única para foros personales.
     * En cada llamada purga filas planas contaminadas, corrige banderas de tópicos y pliega
     * multipartes en Room. Si la reparación aún no está marcada, respalda la base de datos y
     * reinicia la sincronización de los foros personales.
     */
    suspend fun performPersonalForumsOneTimeRepair() {
        // Repair flags live in the same preferences file.
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        
        // ⚡ 1. Purga de filas planas contaminadas; se ejecuta en cada llamada.
        try {
            // Every call purges rows across all chats.
            val purgedCount = channelMediaCacheDao.purgeAllContaminatedFlatRows()
            if (purgedCount > 0) {
                Log.i("MainViewModel", "⚡ performPersonalForumsOneTimeRepair: $purgedCount filas planas contaminadas purgadas automáticamente.")
            }
            
            // Corrige banderas de foro corruptas (isForumTopic=0 en tópicos reales).
            val fixedCount = channelMediaCacheDao.fixCorruptedTopicFlags()
            // Fixed count is only logged.
            if (fixedCount > 0) {
                Log.i("MainViewModel", "⚡ performPersonalForumsOneTimeRepair: $fixedCount episodios corregidos con isForumTopic=0.")
            }
            
            // Plegado multiparte en Room.
            foldAndPersistMultipartInRoom(emptyList())
        } catch (e: Exception) {
            Log.w("MainViewModel", "Aviso purgando filas contaminadas o plegando multiparte: ${e.message}")
        }

        // ⚡ 2. Verificar bandera de reparación
        if (prefs.getBoolean("personal_forums_repaired_v2", false)) {
            // The reset below runs once per install.
            return
        }
        
        try {
            // Uses the chat list as loaded at this moment.
            val channels = telegramService.userChannels.value
            // Personal forums are non-official forum chats.
            val personalForumChannels = channels.filter { !isOfficialChannel(it.id) && it.isForum }
            
            // Sin foros personales: se marca como reparado solo si ya hay canales cargados.
            if (personalForumChannels.isEmpty()) {
                // With no chats loaded yet, the flag stays unset, so the next start tries again.
                if (channels.isNotEmpty()) {
                    prefs.edit().putBoolean("personal_forums_repaired_v2", true).apply()
                }
                return
            }

            Log.i("MainViewModel", "performPersonalForumsOneTimeRepair: Iniciando respaldo y reparación para ${personalForumChannels.size} foros personales...")
            
            // Respaldo de la base de datos (y su WAL) antes de reparar.
            try {
                // The database file and its WAL are copied before any reset.
                val mainDb = app.getDatabasePath("watch_progress_db")
                if (mainDb.exists()) {
                    val backupDb = java.io.File(mainDb.parentFile, "watch_progress_db_pre_forum_repair.bak")
                    // copyTo does not overwrite, so an existing backup throws; the catch logs it
                    // and repair goes on.
                    mainDb.copyTo(backupDb)
                    val walFile = java.io.File(mainDb.path + "-wal")
                    if (walFile.exists()) {
                        // The WAL holds writes not yet merged into the main file.
                        walFile.copyTo(java.io.File(backupDb.path + "-wal"))
                    }
                    Log.i("MainViewModel", "performPersonalForumsOneTimeRepair: Respaldo de BD generado exitosamente en ${backupDb.name}")
                }
            } catch (e: Exception) {
                Log.w("MainViewModel", "Aviso creando respaldo de BD: ${e.message}")
            }
            
            // One editor gathers the key removals, applied with the flag.
            val editor = prefs.edit()
            for (fg in personalForumChannels) {
                // Each forum's rows are purged.
                val purgedRows = channelMediaCacheDao.deleteContaminatedFlatRows(fg.id)
                Log.i("MainViewModel", "performPersonalForumsOneTimeRepair: Canal '${fg.title}' (${fg.id}): $purgedRows filas planas contaminadas eliminadas.")
                
                // Status reset, so the next sync starts from scratch.
                setChannelSyncStatus(fg.id, ChannelSyncStatus.NOT_STARTED, 0)
                saveChannelCursor(fg.id, 0L)
                editor.remove("last_scanned_message_id_${fg.id}")
                editor.remove("last_synced_msg_id_${fg.id}")
                editor.remove("is_fully_synced_${fg.id}")
            }
            // The flag is written with the removals in one apply.
            editor.putBoolean("personal_forums_repaired_v2", true).apply()

            // Section caches are cleared before reloading.
            sectionItemsCache.clear()
            derivedSectionCache.clear()
            // Reloads only the repaired forums.
            executeLoadCatalog(personalForumChannels.map { it.id }.toSet())
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error en performPersonalForumsOneTimeRepair: ${e.message}", e)
        }
    }

    fun processCategoryItems(chatId: Long, items: List<MediaItem>, isSagasChannel: Boolean, isSeriesChannel: Boolean): List<MediaItem> {
        // Topic items decide filtering and merging.
        val containsTopicItems = items.any { it.isForumTopic && it.id.contains("_topic_") }
        // Series, saga or topic content is merged; other channels are folded by multipart.
        val useConsolidate = isSeriesChannel || isSagasChannel || containsTopicItems
        
        // With topic items, only topic items except topic 1 remain.
        val filteredRawItems = if (containsTopicItems) {
            // Excluye el tópico 1 (General).
            items.filter { it.isForumTopic && it.id.contains("_topic_") && it.topicId != 1 }
        } else { items }

        // Merged lists get labels below.
        return if (useConsolidate) {
            consolidateSeriesItems(filteredRawItems).map {
                when {
                    // Saga channels are labelled "Saga".
                    isSagasChannel -> it.copy(isSeries = true, durationText = "Saga")
                    // Topic content from non-official chats is labelled "Colección".
                    containsTopicItems && !isOfficialChannel(chatId) -> it.copy(isSeries = true, durationText = "Colección")
                    else -> it
                }
            }
        } else {
            // Sin consolidación: pliega multipartes con el agrupador central.
            com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper.foldMultipartItems(filteredRawItems)
        }
    }

    // Purga definitiva de elementos borrados hace más de 7 días.
    suspend fun purgeExpiredDeleted(): Int {
        return try {
            // Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
            val cutoff = System.currentTimeMillis() - 604800000L
            // Rows soft-deleted before the cutoff are removed.
            val purgedCount = channelMediaCacheDao.purgeExpiredDeleted(cutoff)
            if (purgedCount > 0) {
                android.util.Log.i("MainViewModel", "Purga definitiva de 7 días: $purgedCount elementos eliminados purgados de Room.")
            }
            purgedCount
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "Error en purga de 7 días: ${e.message}")
            0
        }
    }

    /**
     * Compares forum topics in Room with Telegram and soft-deletes the missing ones, asking the
     * user first when the result may be doubtful.
     */
    suspend fun reconcileForumDeletions(
        chatId: Long,
        chatName: String
    ): com.melritix.flipegramtv.data.telegram.ForumReconciliationResult {
        // Low-RAM devices wait 300 ms between requests instead of 50 ms.
        val isLowRam = isLowRamDevice(getApplication<Application>())
        Log.i(
            "MainViewModel",
            "Reconciliación foros: verificando $chatName ($chatId)..."
        )
        // 1. Consultar temas vivos de Telegram con retraso antispam (50ms normalmente, 300ms con poca RAM)
        val telegramTopicsResult = telegramService.getForumTopicsWithStatus(
            chatId = chatId,
            limit = 5000,
            delayMs = if (isLowRam) 300L else 50L
        )

        // Filtrar temas especiales de identidad de foro que no se guardan en Room
        val telegramTopics =
            telegramTopicsResult.topics.filter { topic ->
                topic.topicId != 1 &&
                        !topic.isGeneral &&
                        topic.name.trim() != "General" &&
                        topic.name.trim() != "#General"
            }

        // Blindaje 1: Protección contra Barridos Vacíos (CRÍTICO)
        if (telegramTopicsResult.topics.isEmpty()) {
            // An empty topic list from Telegram deletes nothing.
            Log.w(
                "MainViewModel",
                "[RECONCILIATION_ABORT] Foro $chatName: Lista de temas de Telegram viene vacía. Cero borrados aplicados."
            )
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                emptyList()
            )
        }

        // Blindaje Bunker (Recuperación de fila aislada): Inyección de los 95 temas de Bunker si faltan en Room
        if (chatId == -1004457839581L) {
            // For this one chat, when Room holds at most 14 live topic ids and the first 200 rows
            // have no "topic_1001" id, placeholder rows for topics 1001..1095 are inserted so the
            // sweep below can evaluate them.
            val existingIds = channelMediaCacheDao.getLiveTopicIdsForChat(chatId)
            val itemsInFirstPage = channelMediaCacheDao.getItemsByChatId(chatId, 200)
            val hasTopic1001 = itemsInFirstPage.any { it.id.contains("topic_1001") }

            // Si tiene 14 o menos y no tiene el tema 1001 (el inicio de la serie), inyectamos los 95 temas completos
            if (existingIds.size <= 14 && !hasTopic1001) {
                // 1001..1095 gives 95 rows.
                val allBunkerTopics = (1001..1095).map { topicId ->
                    com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity(
                        id = "${chatId}_topic_$topicId",
                        chatId = chatId,
                        messageId = 0L,
                        title = "Serie Bunker Antigua $topicId",
                        overview = "Serie eliminada de Telegram",
                        isForumTopic = true,
                        topicId = topicId,
                        isDeleted = false,
                        deletedAt = null
                    )
                }
                // Inserted rows are live and not deleted.
                channelMediaCacheDao.insertItems(allBunkerTopics)
                Log.i(
                    "MainViewModel",
                    "Foro Series HD/4K Bunker: Inyectados los ${95} temas históricos para ejecutar reconciliación de barrido real."
                )
            }
        }

        // 2. Obtener temas vivos actuales de Room para ese chatId
        val existingTopicIds = channelMediaCacheDao.getLiveTopicIdsForChat(chatId)
        // No live topics in Room means nothing to reconcile.
        if (existingTopicIds.isEmpty()) {
            Log.d(
                "MainViewModel",
                "Foro $chatName: No hay temas previos en Room para reconciliar."
            )
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                telegramTopics
            )
        }

        // 3. Detectar temas borrados: están en Room vivos pero ya no en Telegram
        val telegramTopicIds = telegramTopicsResult.topics.map { it.topicId }.toSet()
        // The unfiltered topic ids are used, so General topics count as alive.
        val missingTopicIds = existingTopicIds.filter { it !in telegramTopicIds }

        // All live topics still present: nothing deleted.
        if (missingTopicIds.isEmpty()) {
            Log.i(
                "MainViewModel",
                "Foro $chatName: Todos los ${existingTopicIds.size} temas de Room siguen activos en Telegram."
            )
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                telegramTopics
            )
        }

        // More than half missing counts as dangerous: 6 of 10 missing is, 5 of 10 is not.
        val isDangerousBarrido = missingTopicIds.size > (existingTopicIds.size / 2)

        // Blindaje 1: Protección contra errores de conectividad o duda (clean=false)
        if (!telegramTopicsResult.completedCleanly) {
            // An unclean fetch asks the user instead of deleting.
            val reason = telegramTopicsResult.errorReason
            Log.w(
                "MainViewModel",
                "[RECONCILIATION_DOUBT] Foro $chatName: Dudas de red o timeout ($reason). Pidiendo confirmación al usuario para ${missingTopicIds.size} temas."
            )
            // The deletion waits for confirmation; this call reports 0.
            requestDeletionConfirmation(missingTopicIds.size, chatName) {
                executeForumSoftDelete(chatId, chatName, missingTopicIds, telegramTopicIds.size)
            }
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                telegramTopics
            )
        }

        // Aviso inteligente: si el barrido parece sospechoso (pero clean=true)
        if (isDangerousBarrido) {
            // A clean fetch with a large sweep is checked before deleting.
            Log.i(
                "MainViewModel",
                "Foro $chatName: Barrido mayor al 50% (${missingTopicIds.size} de ${existingTopicIds.size}), pero clean=true. Ejecutando control positivo y verificación individual..."
            )

            // Blindaje 2: Control Positivo (Telegram Health Check)
            // Buscamos un topicId que SÍ siga en la lista de vivos (que no sea el General ID 1)
            val healthCheckTopicId =
                telegramTopicIds.firstOrNull { it != 1 } ?: telegramTopicIds.firstOrNull()
            // A topic Telegram reported alive is checked first.
            if (healthCheckTopicId != null) {
                val healthStatus = telegramService.checkForumTopicStatus(
                    chatId = chatId,
                    forumTopicId = healthCheckTopicId
                )
                // If that topic does not answer as alive, the user is asked.
                if (healthStatus !is TopicAliveStatus.ALIVE) {
                    Log.w(
                        "MainViewModel",
                        "[RECONCILIATION_DOUBT] Foro $chatName: Control positivo falló para tema vivo " +
                                "$healthCheckTopicId ($healthStatus). Duda de conectividad."
                    )
                    requestDeletionConfirmation(missingTopicIds.size, chatName) {
                        executeForumSoftDelete(chatId, chatName, missingTopicIds, telegramTopicIds.size)
                    }
                    return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                        0,
                        telegramTopics
                    )
                } else {
                    Log.i(
                        "MainViewModel",
                        "Foro $chatName: Control positivo confirmado (tema $healthCheckTopicId está ALIVE)."
                    )
                }
            }

            // Blindaje 3: Muestreo Individual en temas faltantes
            val samplesToCheck = if (missingTopicIds.size <= 20) {
                // At most 20 missing topics are all checked.
                missingTopicIds
            } else {
                // Above 20, the first 10 and last 10 are checked, without repeats.
                val samples = mutableListOf<Int>()
                samples.addAll(missingTopicIds.take(10))
                samples.addAll(missingTopicIds.takeLast(10))
                samples.distinct()
            }

            // The loop stops at the first topic that is alive or doubtful.
            var anySampleAliveOrDoubt = false
            // One request per sampled topic.
            for (topicId in samplesToCheck) {
                val status = telegramService.checkForumTopicStatus(
                    chatId = chatId,
                    forumTopicId = topicId
                )
                if (status is TopicAliveStatus.ALIVE) {
                    Log.w(
                        "MainViewModel",
                        "Foro $chatName: El tema faltante $topicId aún responde (ALIVE) en Telegram."
                    )
                    anySampleAliveOrDoubt = true
                    break
                } else if (status is TopicAliveStatus.DOUBT) {
                    Log.w(
                        "MainViewModel",
                        "Foro $chatName: El tema faltante $topicId devolvió duda de red/timeout (${status.reason})."
                    )
                    anySampleAliveOrDoubt = true
                    break
                }
            }

            // Any alive or doubtful sample asks the user.
            if (anySampleAliveOrDoubt) {
                Log.w(
                    "MainViewModel",
                    "[RECONCILIATION_DOUBT] Foro $chatName: Duda detectada en temas faltantes. Pidiendo confirmación al usuario."
                )
                requestDeletionConfirmation(missingTopicIds.size, chatName) {
                    executeForumSoftDelete(chatId, chatName, missingTopicIds, telegramTopicIds.size)
                }
                return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                    0,
                    telegramTopics
                )
            }
            Log.i(
                "MainViewModel",
                "Foro $chatName: Control positivo confirmado y todos los " +
                        "temas faltantes verificados como eliminados explícitamente. Desbloqueo inteligente aplicado para ${missingTopicIds.size} temas."
            )
            // Continúa al borrado lógico
        }

        // 4. Camino seguro: BORRADO LÓGICO (Soft Delete)
        val deletedCount = executeForumSoftDelete(
            chatId,
            chatName,
            missingTopicIds,
            telegramTopicIds.size
        )

        // The deleted count and the filtered live topics are returned.
        return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
            deletedCount,
            telegramTopics
        )
    }

    suspend fun reconcilePlainChannelDeletions(chatId: Long, channelName: String): Int {
        // Low-RAM devices wait longer between batches.
        val lowRamDevice = isLowRamDevice(app)
        // Message counts compared first decide whether to look further.
        val telegramCount = telegramService.getChatMessageCount(chatId)
        // Live rows in Room for this chat.
        val roomLiveCount = channelMediaCacheDao.getLiveRawRowsCountForChat(chatId)
        Log.i(
            "MainViewModel",
            "Reconciliación canal plano $channelName ($chatId): TelegramCount=$telegramCount, RoomLiveCount=$roomLiveCount"
        )

        // Room holding no more live rows than Telegram means nothing was deleted remotely
        if (roomLiveCount <= telegramCount) {
            // Room holding no more rows than Telegram means nothing to reconcile.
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

        // Live message ids are checked against Telegram in batches.
        val liveMessageIds = channelMediaCacheDao.getLiveMessageIdsForChat(chatId)
        if (liveMessageIds.isEmpty()) return 0

        // 300 ms between batches on low RAM, 100 ms otherwise.
        val batchDelayMs = if (lowRamDevice) 300L else 100L
        // isNavigating is handed to the service as a callback.
        val deadMsgIds = telegramService.getDeletedMessageIds(chatId, liveMessageIds, batchDelayMs) {
            isNavigating()
        }

        // Safety guard: a sweep that would remove more than half of the live rows is treated as suspicious
        if (deadMsgIds.size > liveMessageIds.size / 2) {
            // More than half of the live rows found dead aborts the deletion: 51 of 100 aborts, 50
            // of 100 proceeds.
            Log.w(
                "MainViewModel",
                "[RECONCILIATION_ABORT] Canal plano $channelName: Barrido mayor al 50% (${deadMsgIds.size} de ${liveMessageIds.size}). Borrado abortado por seguridad."
            )
            return 0
        }
        // Nothing dead: nothing to mark.
        if (deadMsgIds.isEmpty()) return 0

        // One timestamp for every row marked.
        val deletedAt = System.currentTimeMillis()
        Log.i("MainViewModel", "Canal plano $channelName: Marcando ${deadMsgIds.size} mensajes eliminados (soft delete).")
        channelMediaCacheDao.markMessagesDeleted(chatId, deadMsgIds, deletedAt)

        // Keys follow the "<chat>_<message>" pattern for favorites and progress.
        val itemKeys = deadMsgIds.map { "${chatId}_$it" }
        favoriteDao.deleteFavorites(itemKeys)
        watchProgressDao.deleteProgresses(itemKeys)

        // Set for fast membership tests in the filter.
        val deletedIds = deadMsgIds.toSet()
        // The shown lists change on the main thread.
        withContext(Dispatchers.Main) {
            // Removes dead items from every category.
            _categories.update { currentCategories ->
                currentCategories.map { category ->
                    category.copy(items = category.items.filterNot { it.chatId == chatId && it.messageId in deletedIds })
                }
            }
        }
        // Returns the count marked deleted.
        return deadMsgIds.size
    }

    /**
     * Applies the committed selection at once from memory, cancels syncs of deselected chats and
     * then resyncs in the background.
     */
    fun reloadCatalogForSelection() {
        val selectedIds = _selectedChannelIds.value
        Log.i("MainViewModel", "reloadCatalogForSelection: Canales seleccionados = $selectedIds")
        
        // Screen at the top of the stack.
        val currentScreen = _navStack.value.lastOrNull()?.screen ?: AppScreen.CATALOG_HOME
        
        // No navigation happens while the splash is showing.
        if (currentScreen != AppScreen.SPLASH_LOADING) {
            // From the selector, the user returns to what was below it.
            if (_navStack.value.lastOrNull()?.screen == AppScreen.CHANNEL_SELECTOR) {
                // popNav needs more than one entry.
                if (_navStack.value.size > 1) {
                    popNav()
                } else {
                    // A saved screen that is the selector itself falls back to home.
                    val targetScreen = if (screenBeforeChannelSelector == AppScreen.CHANNEL_SELECTOR) {
                        null
                    } else {
                        screenBeforeChannelSelector
                    } ?: AppScreen.CATALOG_HOME
                    replaceNavStack(listOf(NavEntry(targetScreen)))
                }
            } else {
                // From elsewhere, navigateTo applies its own stack rules.
                navigateTo(screenBeforeChannelSelector ?: AppScreen.CATALOG_HOME)
            }
        }
        
        // Tab flags follow the selection.
        updateVisibilityFlags(selectedIds)
        sectionItemsCache.clear()
        derivedSectionCache.clear()
        
        // Local-first filter of UI state immediately
        val currentCategories = _categories.value
        // A category is kept whole, with all its items, when any item belongs to a selected chat;
        // empty categories are dropped.
        val filteredCategories = currentCategories.mapNotNull { category ->
            val items = category.items
            if (items.isEmpty()) return@mapNotNull null
            val filtered = items.filter { it.chatId in selectedIds }
            if (filtered.isEmpty()) null else category
        }
        _categories.value = filteredCategories
        
        // Chats no longer selected have their syncs cancelled.
        val channelsToCancel = channelSyncJobManager.getActiveChannelIds().filter { it !in selectedIds }
        for (channelId in channelsToCancel) {
            channelSyncJobManager.cancelChannel(channelId, "Canal no seleccionado en reloadCatalogForSelection")
        }
        
        // Trigger background incremental promotion/resync
        viewModelScope.launch(Dispatchers.IO) {
            // Calls the suspend overload on IO.
            reloadCatalogForSelection(selectedIds)
        }
    }

    fun requestDeletionConfirmation(
        numToDelete: Int,
        triggeringItemKey: String,
        onConfirm: suspend () -> Unit
    ) {
        // Fills the dialog; confirming clears it and runs the deletion in viewModelScope.
        _deletionConfirmationDialogState.value = DeletionConfirmationDialogState(
            message = "Se detectaron $numToDelete temas eliminados en Telegram ($triggeringItemKey). ¿Deseas quitarlos del catálogo?",
            onConfirm = {
                _deletionConfirmationDialogState.value = null
                viewModelScope.launch { confirmDeletion(onConfirm) }
            },
            onDismiss = { _deletionConfirmationDialogState.value = null }
        )
    }

    fun resolveTargetCategory(channel: com.melritix.flipegramtv.data.telemetry.ManagedChannel): CategoryDestination {
        // Official channels are sorted into official destinations, others by forum flag.
        if (channel.isOfficial && isOfficialChannel(channel.id)) {
            val cat = channel.category.lowercase().trim()
            val name = channel.name.lowercase().trim()

            // Saga first, so a saga with "kids" in its name goes to sagas.
            val isSaga = listOf("sagas", "saga").contains(cat) || name.contains("sagas")
            if (isSaga) {
                return CategoryDestination.SAGAS_OFICIALES
            }

            // Kids before anime: an anime category channel named with "kids" goes to kids.
            val isInfantil = listOf("kids", "infantil").contains(cat) || name.contains("infantil") || name.contains("kids")
            if (isInfantil) {
                return CategoryDestination.INFANTIL_CONDICIONAL
            }
            
            val isAnime = cat == "anime" || name.contains("anime")
            if (isAnime) {
                return CategoryDestination.ANIME_CONDICIONAL
            }
            
            // Concerts also include the fixed chat id.
            val isConcierto = listOf("musica", "conciertos").contains(cat) || name.contains("concierto") || channel.id == ACCION_CLASICO_ID
            if (isConcierto) {
                return CategoryDestination.CONCIERTOS_CONDICIONAL
            }
            
            // Forum channels not caught above become series.
            val isSerie = listOf("serie", "series").contains(cat) || channel.isForum || name.contains("series")
            if (isSerie) {
                return CategoryDestination.SERIES_OFICIALES
            }
            
            // El resto va a Películas
            return CategoryDestination.PELICULAS_OFICIALES
        } else {
            // Canales personales
            if (channel.isForum) {
                // Regla: multi-topic / canales tipo foro -> Colecciones Personales
                return CategoryDestination.COLECCIONES_PERSONALES
            } else {
                // Resto -> Videos Personales
                return CategoryDestination.VIDEOS_PERSONALES
            }
        }
    }

    fun resolveTargetChatIdFromChip(chip: String?): Long? {
        // Null or blank chips give null.
        if (chip.isNullOrBlank()) return null
        
        // 1. Intentar parsear ID directamente si viene en formato "Nombre (ID)"
        if (chip.contains("(") && chip.endsWith(")")) {
            // "Cine (-100123)" gives -100123; text in brackets that is not a number falls through.
            val idStr = chip.substringAfterLast("(").removeSuffix(")")
            idStr.toLongOrNull()?.let { return it }
        }
        
        // 2. Si no, buscar por nombre en la lista de oficiales
        val list = _officialChannels.value.ifEmpty { com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        // Name matching in either direction, after removing a fixed suffix and the film and TV
        // emojis from the chip.
        return list.find { ch -> 
            val cleanName = ch.name.replace(" - TeVeFLIPE", "").trim()
            // Coincidencia flexible: c = chip, n = nombre
            chip.contains(cleanName, ignoreCase = true) || cleanName.contains(chip.replace("🎬", "").replace("📺", "").trim(), ignoreCase = true)
        }?.id
    }

    fun saveChannelCursor(chatId: Long, lastMessageId: Long) {
        // Zero and negative ids are ignored.
        if (lastMessageId <= 0) return
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        val key = "last_scanned_message_id_$chatId"
        val currentSaved = prefs.getLong(key, 0L)
        
        // Only lowers the cursor: with 500 stored, 300 is saved and 700 is ignored; a stored 0
        // accepts any value.
        if (currentSaved == 0L || lastMessageId < currentSaved) {
            prefs.edit().putLong(key, lastMessageId).apply()
            android.util.Log.d(TAG, "💾 Canal $chatId cursor histórico actualizado a $lastMessageId")
        }
    }

    fun saveChannelIds(ids: Set<Long>) {
        _selectedChannelIds.value = ids
        updateVisibilityFlags(ids)
        // Guardado inmediato asíncrono
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        // Written with apply, so the disk write is asynchronous.
        prefs.edit().putStringSet("selected_channel_ids", ids.map { it.toString() }.toSet()).apply()
        android.util.Log.i(TAG, "saveChannelIds: Guardado inmediato (selected_channel_ids) -> $ids")
    }

    fun setChannelSyncLifecycleState(chatId: Long, state: ChannelSyncLifecycleState) {
        // A new map instance each time, so StateFlow sees a change.
        _channelSyncLifecycleStates.update { map ->
            if (map.isEmpty()) {
                java.util.Collections.singletonMap(chatId, state)
            } else {
                LinkedHashMap(map).apply { put(chatId, state) }
            }
        }
    }

    // Persistencia del progreso de sincronización
    fun setChannelSyncStatus(chatId: Long, status: ChannelSyncStatus, lastSyncedMsgId: Long) {
        // Status, fully-synced flag and highest message id share one edit.
        val prefs = app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putString("sync_status_$chatId", status.name)
            .putBoolean("is_fully_synced_$chatId", status == ChannelSyncStatus.COMPLETED)
        // A non-positive id leaves the stored highest id alone.
        if (lastSyncedMsgId > 0) {
            editor.putLong("last_synced_msg_id_$chatId", lastSyncedMsgId)
        }
        editor.apply()
        Log.i("MainViewModel", "💾 Canal $chatId sync_status=${status.name}, is_fully_synced=${status == ChannelSyncStatus.COMPLETED}, last_synced_msg_id=$lastSyncedMsgId")
    }

    suspend fun syncChannelMemberships(chatId: Long) {
        var currentChannels = _officialChannels.value
        // The official list is fetched when still empty.
        if (currentChannels.isEmpty()) {
            currentChannels = FirebaseTelemetryManager.fetchOfficialChannels()
            _officialChannels.value = currentChannels
        }

        // Hands the channels to the Telegram layer to load.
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
        // The override holds every field from the chosen production.
        val override = ManualMetadataOverride(
            itemId = item.id,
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
        // Nothing else changes when saving fails.
        val success = ManualMetadataManager.saveOverride(override, context)
        if (!success) {
            Log.e("MainViewModel", "Fallo al persistir override en ManualMetadataManager para '${item.id}'")
            return
        }
        // A nonempty poster is saved as the manual poster too.
        if (details.posterUrl.isNotEmpty()) {
            val posterKey = ManualPosterManager.buildKeyForItem(item)
            ManualPosterManager.setManualPoster(posterKey, details.posterUrl, context)
        }
        // Construcción de objeto actualizado
        val finalUrl = if (details.posterUrl.isNotEmpty()) details.posterUrl else item.posterUrl
        // Blank values from the production keep the item's own value.
        val finalBack = if (details.backdropUrl.isNotEmpty()) details.backdropUrl else item.backdropUrl
        val finalYear = if (details.releaseYear.isNotEmpty()) details.releaseYear else item.releaseYear
        val finalRating = if (details.rating > 0.0) details.rating else item.rating
        val finalGenres = if (details.genres.isNotEmpty()) details.genres else item.genres
        val finalDuration = if (details.durationText.isNotEmpty()) details.durationText else item.durationText
        val finalDurationMs = if (details.durationMs > 0) details.durationMs else item.durationMs
        val finalDirector = if (details.director.isNotEmpty()) details.director else item.director
        val finalCast = if (details.cast.isNotEmpty()) details.cast else item.cast

        // The copy is marked corrected by the user.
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
            isUserCorrected = true
        )
        val topicId = item.topicId
        // Topic items also match the "<chat>_topic_<topic>" id.
        val topicItemId = if (topicId != 0) "${item.chatId}_topic_$topicId" else null

        // 1. ACTUALIZAR EL CATÁLOGO EN CASCADA (UI Compose Signals)
        
        // A. Ítem Seleccionado Actual (Película/Serie seleccionada)
        if (_selectedMovieItem.value?.id == item.id || (topicItemId != null && _selectedMovieItem.value?.id == topicItemId)) {
            // The open film is replaced through the revision path.
            replaceSelectedMovie(updatedItem)
        }
        
        // B. Serie Activa Expandida
        if (_activeSeriesItem.value?.id == item.id || (topicItemId != null && _activeSeriesItem.value?.id == topicItemId)) {
            // The open series is replaced too.
            replaceActiveSeries(updatedItem)
        }

        // C. Actualizar todas las listas de categorías que contengan el ítem original o el de topic
        _categories.value = _categories.value.map { category ->
            if (category.items.any { eq -> eq.id == item.id || (topicItemId != null && eq.id == topicItemId) }) {
                // Categories holding the item are copied with a new revision.
                category.copy(
                    items = category.items.map { eq ->
                        if (eq.id == item.id || (topicItemId != null && eq.id == topicItemId)) {
                            updatedItem
                        } else {
                            eq
                        }
                    },
                    revision = category.revision + 1
                )
            } else {
                category
            }
        }

        // D. Actualizar listas globales del estado del Home Feed
        val state = _homeFeedState.value
        // Matches by item id or topic id.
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
            // Marked as series: leaves the film list.
            state.allMovies.filterNot { matches(it) }
        } else {
            transformItems(state.allMovies)
        }

        // Lista de series: si es serie se reemplaza o se añade; si NO es serie, lo quitamos de series
        val newAllSeries = if (updatedItem.isSeries) {
            // Replaced in the series list, or appended when absent.
            val currentSeries = state.allSeries.orEmpty()
            if (currentSeries.any { matches(it) }) {
                transformItems(currentSeries)
            } else {
                currentSeries + updatedItem
            }
        } else {
            val currentSeries = state.allSeries.orEmpty()
            currentSeries.filterNot { matches(it) }
        }

        // Other lists get the updated copy in place.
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
            // The poster manager is told of the new poster.
            PosterManager.getInstance(context).updatePosterManually(updatedItem, details.posterUrl)
        }

        // Persistir el ítem actualizado en segundo plano
        viewModelScope.launch(Dispatchers.IO) {
            // The three-argument overload writes Room on IO.
            updateItemFullMetadata(updatedItem, channelMediaCacheDao, item)
        }
    }

    fun updateLastSyncedMsgId(chatId: Long, newMaxId: Long) {
        // Zero and negative ids are ignored.
        if (newMaxId <= 0) return
        
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        val prefKey = "last_synced_msg_id_$chatId"
        
        val currentMaxId = prefs.getLong(prefKey, 0L)
        
        // Only raises the stored id.
        if (newMaxId > currentMaxId) {
            prefs.edit().putLong(prefKey, newMaxId).apply()
            Log.d("MainViewModel", "Canal $chatId last_synced_msg_id actualizado a $newMaxId")
        }
    }

    // SOLO LÓGICA CLIENTE VISUAL: OCULTAR TAB SI EL ID NO EXISTE EN LAS SELECCIONES, ESTRICTO
    fun updateVisibilityFlags(selectedIds: Set<Long>) {
        // The fallback list is used while the remote list is empty.
        val officialList = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        val userChannels = telegramService.userChannels.value
        val officialMap = officialList.associateBy { it.id }
        val lastTargets = lastTargetChannels
        
        // 0) PREPARAR LISTA (Solo trabajamos con lo elegido en las preferencias)
        val combinedSeeds = if (selectedIds.isEmpty()) {
            // An empty selection gives no seeds.
            emptyList()
        } else {
            // Each selected id becomes an official or personal channel description.
            selectedIds.map { selectedLong ->
                // 1. INTENTAR MATCH POR ID EXACTO EN COLECCIÓN OFICIAL (FIREBASE/FALLBACK)
                // Permitimos IDs de grupo (negativos) y IDs planos sin prefijo (raw IDs)
                var bestMatch = officialMap[selectedLong]
                
                // 1.1 INTENTAR MATCH POR SUFIJO
                if (bestMatch == null) {
                    // Prefix-stripped match as in isOfficialChannel.
                    val rawSuffix = Math.abs(selectedLong).toString().removePrefix("100")
                    bestMatch = officialList.firstOrNull { 
                        Math.abs(it.id).toString().removePrefix("100") == rawSuffix 
                    }
                }

                // 1.2 INTENTAR MATCH POR MAPA DE MAGIA (BUNKER -> PROD)
                if (bestMatch == null) {
                    // Map of alternate ids tried last.
                    val prodId = BUNKER_TO_PROD_MAP[selectedLong]
                    if (prodId != null) {
                        bestMatch = officialMap[prodId] ?: officialList.firstOrNull { it.id == prodId }
                    }
                }

                // 2. SI NO ES OFICIAL, RECUPERAR NOMBRE DE SESIONES (userChannels) O TARGETS (lastTargetChannels) Y LIMPIAR
                if (bestMatch == null) {
                    // Name fallbacks: chat list, last targets, resolved name.
                    val info = userChannels.find { it.id == selectedLong }
                    val realName = info?.title 
                        ?: lastTargets.find { it.id == selectedLong }?.title 
                        ?: resolveChannelName(selectedLong, "", officialList)
                    
                    // El id se propaga siempre como el seleccionado
                    val isForum = info?.isForum ?: false
                    // Personal channels are classed by forum flag.
                    ManagedChannel(
                        id = selectedLong,
                        name = realName,
                        isForum = isForum,
                        category = if (isForum) "personal_collection" else "personal_video",
                        isOfficial = false
                    )
                } else {
                    // Matched channels count as official whatever their stored flag.
                    bestMatch.copy(isOfficial = true)
                }
            }
        }

        // 1) & 2) Misma combinación estricta para chequeo de flags
        _hasMovies.value = combinedSeeds.isEmpty() || combinedSeeds.any {
            // An empty selection shows movies and series tabs; all others are hidden.
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.PELICULAS_OFICIALES
        }
        
        // Same rule for series.
        _hasSeries.value = combinedSeeds.isEmpty() || combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.SERIES_OFICIALES
        }

        // Other tabs need a matching selected channel.
        _hasSagas.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.SAGAS_OFICIALES
        }

        _hasConcerts.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.CONCIERTOS_CONDICIONAL
        }

        _hasKids.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.INFANTIL_CONDICIONAL
        }

        _hasAnime.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.ANIME_CONDICIONAL
        }

        // 3) Canales Personales
        _hasPersonalVideos.value = combinedSeeds.any { !it.isOfficial && !it.isForum }
        // Personal tabs depend only on forum flags.
        _hasPersonalCollections.value = combinedSeeds.any { !it.isOfficial && it.isForum }
    }

    /**
     * Actualiza manualmente el póster de un MediaItem y propaga el cambio
     * a todos los StateFlows observables y al PosterManager global.
     */
    fun updateItemPoster(item: MediaItem, newPosterUrl: String) {
        // 1. Crear copia con nuevo póster
        val updatedItem = item.copy(posterUrl = newPosterUrl)
        
        // 2. Actualizar StateFlows específicos
        if (_selectedMovieItem.value?.id == item.id) {
            // The open film is replaced through the revision path.
            replaceSelectedMovie(updatedItem)
        }
        if (_activeSeriesItem.value?.id == item.id) {
            // The open series is replaced too.
            replaceActiveSeries(updatedItem)
        }
        
        // 3. Actualizar en _categories solo las categorías que contienen el item
        _categories.value = _categories.value.map { category ->
            if (category.items.any { it.id == item.id }) {
                // Categories holding the item are copied with a new revision.
                category.copy(items = category.items.map { catItem ->
                    if (catItem.id == item.id) catItem.copy(posterUrl = newPosterUrl) else catItem
                }, revision = category.revision + 1)
            } else {
                category
            }
        }
        
        // 4. Sincronizar con PosterManager para propagación global
        PosterManager.getInstance(app).updatePosterManually(item, newPosterUrl)
    }

    /**
     * Anime by channel name or by genre.
     */
    private fun isAnimeItem(item: MediaItem): Boolean {
        if (item.channelName.contains("anime", ignoreCase = true)) {
            return true
        }
        return item.genres.any { it.contains("anime", ignoreCase = true) }
    }

    /**
     * Official by chat id.
     */
    private fun isOfficialItem(item: MediaItem): Boolean = isOfficialChannel(item.chatId)

    /**
     * Runs the section loader on IO.
     */
    suspend fun getFullCatalogForSection(section: String): List<MediaItem> = withContext(Dispatchers.IO) {
        FullCatalogSectionLoader(this@MainViewModel, section).load(this)
    }

    fun triggerManualSync() {
        // Ignores a second request while one runs.
        if (_isManualSyncing.value) {
            Log.d(
                "MainViewModel",
                "triggerManualSync: ya existe una sincronizaci\u00f3n manual activa, ignorando petici\u00f3n duplicada."
            )
            return
        }
        // New generation for the manual sync.
        val generation = syncGeneration.incrementAndGet()
        // The running job is handed to the new one rather than cancelled here.
        val previousJob = activeSyncJob
        activeSyncJob = null
        // Any full sync is cancelled.
        fullSyncJob?.cancel()
        _isManualSyncing.value = true
        _manualSyncStatusText.value = "Buscando novedades en Telegram..."

        // Runs on IO.
        val job = viewModelScope.launch(Dispatchers.IO) {
            triggerManualSyncJob(generation, previousJob)
        }
        // Stored in both fields.
        activeSyncJob = job
        fullSyncJob = job
    }

    fun sortCategoriesByOfficialOrder(categories: List<MediaCategory>): List<MediaCategory> {
        // The fallback list is used while the remote list is empty.
        val current = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        // Position in the official list is the sort key.
        val orderMap = current.mapIndexed { index, channel -> channel.id to index }.toMap()
        return sortCategoriesByOfficialOrder(categories, orderMap)
    }

    /**
     * Rebuilds the catalogue from Room whenever the cached rows of the selected channels change,
     * so items written by the background sync reach the screens. Bursts of writes are debounced.
     */
    fun startRoomCatalogObserver() {
        // Only one observer runs.
        roomObserverJob?.cancel()
        roomObserverJob = viewModelScope.launch(Dispatchers.IO) {
            // A new selection replaces the running query.
            _selectedChannelIds.collectLatest { ids ->
                if (ids.isEmpty()) return@collectLatest
                // Only distinct emissions trigger a refresh.
                channelMediaCacheDao.observeLatestItemsByChatIds(ids.toList()).distinctUntilChanged().collect {
                    // Each write restarts the 800 ms wait, so a burst refreshes once.
                    roomDebounceJob?.cancel()
                    roomDebounceJob = viewModelScope.launch {
                        delay(800L)
                        refreshActiveCatalogFromRoom(this@MainViewModel)
                    }
                }
            }
        }
    }

    /**
     * Navigation memory and sync jobs are cleared synchronously; leaving the official channels
     * (when asked), the TDLib logout and the state reset then run on IO.
     */
    fun logout(leaveOfficialChannels: Boolean = false) {
        // Navigation memory is cleared first.
        tabBeforeChannelSelector = null
        settingsIndexBeforeChannelSelector = null
        channelSyncJobManager.cancelAll("Usuario cerró sesión")
        // A new generation marks older sync work as stale.
        syncGeneration.incrementAndGet()
        activeSyncJob?.cancel()
        roomDebounceJob?.cancel()
        viewModelScope.launch(Dispatchers.IO) {
            // The rest runs on IO.
            LogoutCoroutine(leaveOfficialChannels, this@MainViewModel).run()
        }
    }

    /** "Refrescar carátulas y metadatos" (activity action 14): drops the TMDB cache and enriches the catalogue again. */
    internal suspend fun refreshTmdbMetadata() {
        // The TMDB cache is cleared first.
        db.tmdbCacheDao().clearCache()
        // Claimed ids are released so items can be requested again.
        activeEnrichmentIds.clear()
        pendingEnrichmentItems.clear()
        // Posters are blanked in the copies so requestEnrichment accepts every item.
        requestEnrichment(_categories.value.flatMap { it.items }.map { it.copy(posterUrl = "") })
    }

    fun requestEnrichment(items: List<MediaItem>) {
        // Low-RAM devices skip requests while the user is navigating.
        if (isLowRamDevice(app) && isNavigating()) return // Defer enrichment while navigating on low-RAM devices
        
        // Only items without a poster and not yet claimed pass; the add both claims and tests.
        val toEnrich = items.filter { 
            it.posterUrl.isEmpty() && activeEnrichmentIds.add(it.id)
        }
        
        if (toEnrich.isNotEmpty()) {
            Log.i("MainViewModel", "requestEnrichment: iniciando enriquecimiento para ${toEnrich.size} elementos (ej: ${toEnrich.firstOrNull()?.title})")
            // Claimed items wait in the queue, the newest request's first, until the loop has
            // finished them.
            synchronized(pendingEnrichmentItems) {
                // New items go to the front of the queue.
                pendingEnrichmentItems.addAll(0, toEnrich)
            }
            // One job runs at a time: the running one stops (keeping what it found) and the new
            // one goes through the whole queue, the items left by the stopped job included.
            val previousJob = enrichmentJob
            // The previous job is cancelled and waited for.
            previousJob?.cancel()
            enrichmentJob = viewModelScope.launch(Dispatchers.IO) {
                // Waiting keeps two loops from running at once.
                previousJob?.join()
                startEnrichment()
            }
        }
    }

    // Enriches the pending items, at most 4 at a time on low-RAM devices and 35 on others, until
    // none is left; also resumes them after a memory trim.
    private suspend fun startEnrichment() {
        // Runs until cancelled or the queue is empty.
        while (currentCoroutineContext().isActive) {
            // Batches of 4 on low RAM, 35 otherwise, read from the head without removing them
            // here.
            val pending = synchronized(pendingEnrichmentItems) { pendingEnrichmentItems.take(if (isLowRamDevice(app)) 4 else 35) }
            // An empty queue ends the loop.
            if (pending.isEmpty()) return
            enrichAll(pending)
        }
    }

    // Enriched items found by the enrichment loop are merged into the lists shown.
    internal fun openVerticalGridBatch(items: List<MediaItem>) {
        // Merges the found items into the shown lists.
        applyEnrichedItems(items)
    }

    // ===== ARRANQUE Y SELECCIÓN DE CANALES =====

    // Loading state shown while the profile is checked and the selected channels are read.
    internal fun loadInitialCategories() {
        LogoutAction(this, 2)()
    }

    /**
     * Applies a channel selection: tab flags, catalogue load and, when asked, the catalogue as the
     * root of the stack (or returnScreen when given).
     */
    fun onChannelsSelected(ids: Set<Long>, returnScreen: AppScreen?, pushToRoot: Boolean = true) {
        // Committed selection, tab flags and catalog load, in that order.
        _selectedChannelIds.value = ids
        updateVisibilityFlags(ids)
        // Starts a new generation and load.
        executeLoadCatalog(ids)
        if (pushToRoot) {
            replaceNavStack(listOf(NavEntry(returnScreen ?: AppScreen.CATALOG_HOME)))
        }
    }

    // Reports the signed-in session to the remote store (the admin is notified on a first login).
    internal fun checkAndSendAuthNotification(telegramId: Long, profile: UserProfile) {
        // Logs id and role.
        Log.i(TAG, "Sesión autenticada: id=$telegramId, rol=${profile.rol}")
        // A null client sends nothing.
        clientManager.client?.send(TdApi.GetMe()) { result ->
            reportCatalogChannels(result, _selectedChannelIds.value, lastTargetChannels)
        }
    }

    /**
     * Any result that is not a TdApi.User skips the telemetry sync.
     */
    internal fun reportCatalogChannels(result: TdApi.Object, chosenIds: Set<Long>, chats: List<TelegramChatInfo>) {
        // Any result other than a user object is ignored.
        if (result is TdApi.User) {
            val me = result
            val myName = me.firstName
            val myUsername = me.usernames?.activeUsernames?.firstOrNull() ?: ""
            val accountsList = chats.map { it.title }
            FirebaseTelemetryManager.syncUserSession(
                app, me.id, myName, myUsername, chosenIds.map { it.toString() }.toSet(), accountsList
            )
        }
    }

    /**
     * Merges a channel's newest items into its catalogue row.
     */
    internal fun applyChannelDeltaItems(channel: TelegramChatInfo, items: List<MediaItem>) {
        // Saga is tested first, so a saga is never a series here.
        val isSaga = isSagasChannel(channel.id, channel.title)
        val isSeries = !isSaga && isSeriesChannel(channel.id, channel.title)
        enrichAndPersistChannel(items, channel, isSaga, isSeries, buildCategoryTitle(channel.id, channel.title, isSeries))
    }

    internal fun enrichAndPersistChannel(items: List<MediaItem>, channel: TelegramChatInfo, isSaga: Boolean, isSeries: Boolean, catTitle: String) {
        // Runs the category update.
        CategoryChannelUpdate(this, items, channel, isSaga, isSeries, catTitle).run()
    }

    internal suspend fun syncChannelDelta(channel: TelegramChatInfo, syncGen: Long, isLowRam: Boolean) {
        // Runs the full sync in a child scope.
        coroutineScope { ChannelFullSyncJob(this@MainViewModel, syncGen, channel, isLowRam).run(this) }
    }

    // Official channel avatars are fetched ahead of the channel selector.
    internal fun preloadChannels() {
        // Preloads avatars of the official list, or the fallback.
        telegramService.preloadOfficialAvatars(_officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS })
    }

    /**
     * Reports failed joins and reloads the catalog.
     */
    fun confirmChannelEditResultOnMain(failedToJoin: List<String>, final: Set<Long>) {
        if (failedToJoin.isNotEmpty()) {
            Toast.makeText(app, "No se pudo acceder a: ${failedToJoin.joinToString(", ")}", Toast.LENGTH_LONG).show()
        }
        Log.i(TAG, "confirmChannelEdit: selección confirmada -> $final")
        // Applies the committed selection.
        reloadCatalogForSelection()
    }

    internal suspend fun handleRoleTransition(selectedIds: Set<Long>) {
        // Runs the role-transition load in a child scope.
        coroutineScope { RoleTransitionCatalogLoad(this@MainViewModel, selectedIds)(this) }
    }

    /**
     * Reads the official channels, hands them to the Telegram layer and announces the ones added
     * since the user last dismissed the announcement.
     */
    private suspend fun loadOfficialChannels() {
        // Refreshes the official list first.
        refreshOfficialChannels()
        val officials = _officialChannels.value
        telegramService.setDynamicOfficialChannels(officials)
        val prefs = app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        val known = prefs.getStringSet("known_official_channels", null)
        // On first run all current channels become known without an announcement.
        if (known == null) {
            // First run: every current channel counts as known.
            saveKnownOfficialChannels(NewChannelAnnouncement(officials))
        } else {
            // Only active channels not yet known are announced.
            val newChannels = officials.filter { it.active && it.id.toString() !in known }
            if (newChannels.isNotEmpty()) {
                withContext(Dispatchers.Main) { applyNewChannelAnnouncement(ArrayList(newChannels)) }
            }
        }
    }

    /**
     * Merges the announced ids into the known set.
     */
    private fun saveKnownOfficialChannels(announcement: NewChannelAnnouncement) {
        val sharedPreferences = app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        val emptyChannels = emptySet<String>()
        val knownChannels =
            (sharedPreferences.getStringSet("known_official_channels", emptyChannels) ?: emptyChannels).toMutableSet()
        knownChannels.addAll(announcement.newChannels.map { it.id.toString() })
        sharedPreferences.edit()
            .putStringSet("known_official_channels", knownChannels)
            .apply()
    }

    private fun applyNewChannelAnnouncement(newChannels: ArrayList<ManagedChannel>) {
        // Shows the announcement.
        _newChannelAnnouncement.value = NewChannelAnnouncement(newChannels)
    }

    private fun checkAnnouncementOnce(context: Context) {
        // A null result leaves any current announcement.
        FirebaseTelemetryManager.fetchGlobalAnnouncement(context)?.let { _activeGlobalAnnouncement.value = it }
    }

    // Toast telling the user which role the refreshed profile grants.
    internal fun showProfileUpdated(profile: UserProfile) {
        // Labels in priority order: VIP, app licence, client, else demo.
        val profileLabel = if (profile.isVip) "VIP / PREMIUM" else if (profile.isAppOnly) "LICENCIA APP (PERSONAL)" else if (profile.rol == "cliente") "CLIENTE SUSCRIPTOR" else "TESTER DEMO"
        Toast.makeText(app, "\ud83d\udd04 Perfil actualizado a [$profileLabel]. Sincronizando cat\u00e1logo...", Toast.LENGTH_LONG).show()
    }

    // ===== SECCIONES (CUADRÍCULA) =====

    fun resolveChannelName(chatId: Long, channelName: String, officials: List<ManagedChannel>): String =
        officials.firstOrNull { it.id == chatId }?.name
            ?: channelName.ifBlank { telegramService.userChannels.value.find { it.id == chatId }?.title ?: "Canal $chatId" }

    /**
     * Loads the section with the current filter.
     */
    internal suspend fun loadCatalogWithActiveFilter(section: String) {
        ActiveFilterCatalogLoader(this, section).load()
    }

    /**
     * Loads the first page of a section for the filter selected; with complete set, the loading
     * flag is cleared for this request when the load ends.
     */
    suspend fun getPaginatedGridItems(type: String, rootTitle: String, complete: Boolean, requestId: Long) {
        // Loads the page, then clears loading for this request when asked.
        loadFullCatalogForSection(this, type, requestId, rootTitle)
        if (complete) completeSectionLoad(requestId, type)
    }

    // Reloads the section after a chip, letter or search change; typed text waits a moment.
    suspend fun applyFilterCoroutine(isSearchChanged: Boolean, query: String, sectionId: String) {
        // Typed text waits 300 ms before reloading.
        if (isSearchChanged && query.isNotBlank()) delay(300L)
        // Each reload gets a new request id.
        loadFullCatalogForSection(this, sectionId.lowercase(), gridLoadRequestId.incrementAndGet(), sectionId)
    }

    /**
     * Loading state for a section.
     */
    internal fun onSectionLoadStarted() {
        LogoutAction(this, 3)()
    }

    internal fun showLatestSectionItems(items: List<MediaItem>, section: String) {
        // Shows the latest items, their count, and records the paging offset.
        _fullGridItems.value = items
        _gridHeaderTotalCount.value = items.size
        _isLoadingGrid.value = false
        sectionPagingOffset[section] = items.size
    }

    internal suspend fun showSectionPage(items: List<MediaItem>, total: Int, section: String) {
        // Shows one page of a section.
        coroutineScope { CatalogFilterResult(this@MainViewModel, items, total, section)(this) }
    }

    internal fun onSectionLoadFailed() {
        // Failure state for a section.
        LogoutAction(this, 4)()
    }

    internal suspend fun loadFullCatalogForSectionError(requestId: Long, section: String) {
        // Ends the load for this request.
        completeSectionLoad(requestId, section)
    }

    internal fun openVerticalGridSection(categories: List<MediaCategory>) {
        // Applies categories and clears loading.
        _categories.value = categories
        _isLoadingCatalog.value = false
    }

    internal fun applyCatalogCache(catalogCache: CatalogCache) {
        // Applies cached categories and clears loading.
        _categories.value = catalogCache.categories
        _isLoadingCatalog.value = false
    }

    suspend fun findMediaItemById(id_in: String): MediaItem? {
        // Blank ids give null.
        if (id_in.isBlank()) return null
        // Shown categories are searched first.
        val cached = _categories.value.flatMap { it.items }.find { it.id == id_in }
        if (cached != null) return cached
        return withContext(Dispatchers.IO) {
            try {
                // Room is searched on IO; errors give null.
                channelMediaCacheDao.getById(id_in)?.toMediaItem()
            } catch (e: Exception) {
                Log.w("MainViewModel", "Error buscando MediaItem en Room para id=$id_in: ${e.message}")
                null
            }
        }
    }

    fun purgeBrokenMedia(messageId: Long, channelId: Long, mediaId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The Room row is deleted on IO.
            channelMediaCacheDao.deleteByChatAndMessageId(channelId, messageId)
            sectionItemsCache.clear()
            derivedSectionCache.clear()
        }
        // For example, with mediaId empty, chatId 5 and messageId 9, only items at chat 5, message
        // 9 are dropped. With messageId 0 the pair test is off, and only a nonempty id can match.
        fun matches(id: String, chatId: Long, msgId: Long) =
            (mediaId.isNotEmpty() && id == mediaId) ||
                (channelId != 0L && messageId != 0L && chatId == channelId && msgId == messageId)

        // 1. Purge from all categories
        _categories.value = _categories.value.map { cat ->
            cat.copy(items = cat.items.filterNot { item -> matches(item.id, item.chatId, item.messageId) })
        }

        // 2. Purge from global search results
        _globalSearchResults.value = _globalSearchResults.value.filterNot { item -> matches(item.id, item.chatId, item.messageId) }

        // 3. Purge from detail views and exit playback if necessary
        _selectedMovieItem.value?.let { if (matches(it.id, it.chatId, it.messageId)) closeMovieDetail() }
        // A matching series closes its detail.
        _activeSeriesItem.value?.let { if (matches(it.id, it.chatId, it.messageId)) closeSeriesDetail() }
        // The player is left only while the current screen is PLAYER, so a matching session that
        // is still stored while another screen shows is not touched.
        val session = _activePlaybackSession.value
        // The player is left only when current.
        if (_currentScreen.value == AppScreen.PLAYER && session != null && matches(session.mediaId, session.chatId, session.messageId)) {
            onExitPlayer(false)
        }
    }

    /**
     * Builds the home rows (favourites, latest films, series, anime, personal videos and
     * collections, acclaimed titles and one row per official channel) and the section lists.
     */
    private fun computeHomeFeedState(inputs: ComputeInputs) {
        // Series and forum topics are deduplicated by normalized title, everything else by id.
        fun dedupKey(item: MediaItem): String =
            if (!item.isSeries && !item.isForumTopic) item.id else item.title.trim().lowercase(Locale.ROOT)

        // Reads the inputs snapshot.
        val categories = inputs.categories
        var officialChannels: List<ManagedChannel> = inputs.officialChannels
        val hideIncomplete = inputs.hideIncomplete
        val seriesPilotStatus = inputs.seriesPilotStatus
        val rawFavorites = inputs.rawFavorites

        // Personal-only mode removes official items.
        val allItems = categories.flatMap { it.items }.distinctBy { it.id }.filter { !inputs.onlyPersonal || !isOfficialItem(it) }
        // Falls back to the default official list.
        if (officialChannels.isEmpty()) {
            officialChannels = FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
        }

        // Official anime items.
        val animeItems = allItems
            .filter { isOfficialItem(it) && isAnimeItem(it) }
            .filter { item ->
                when {
                    // Episode rows are dropped.
                    item.topicId != 0 && !item.isForumTopic -> false
                    // Hidden only when the pilot status is false.
                    hideIncomplete && item.topicId != 0 && (item.isSeries || item.isForumTopic) ->
                        seriesPilotStatus[item.topicId] ?: true
                    else -> true
                }
            }
            .distinctBy { dedupKey(it) }
        // The whole list is kept in channel-balanced order.
        val bestAnime = computeBalancedLatestItems(animeItems.size, animeItems)

        // Official films, not series or anime, without "Video" titles.
        val movieItems = allItems
            .filter { item ->
                isOfficialItem(item) && !item.isSeries && !item.isForumTopic && item.topicId == 0 &&
                    !isAnimeItem(item) &&
                    !item.title.startsWith("Video ", ignoreCase = true) &&
                    !item.title.startsWith("Video_", ignoreCase = true)
            }
            .distinctBy { it.id }
        // Multipart sets are folded.
        val foldedMovies = TeVeMultipartGrouper.foldMultipartItems(movieItems)
        val latestMovies = computeBalancedLatestItems(foldedMovies.size, foldedMovies)

        // Official series and topics, not anime.
        val seriesItems = allItems
            .filter { item ->
                isOfficialItem(item) && (item.isSeries || item.isForumTopic) &&
                    (item.isForumTopic || item.topicId == 0) && !isAnimeItem(item)
            }
            .filter { item ->
                if (hideIncomplete && item.topicId != 0) seriesPilotStatus[item.topicId] ?: true else true
            }
        // Merged into one card per series.
        val consolidatedSeries = consolidateSeriesItems(seriesItems)
        val latestSeries = computeBalancedLatestItems(consolidatedSeries.size, consolidatedSeries)

        // Matches season, chapter or "1x02" markers in titles.
        val episodePattern = Pattern.compile("(?i)(?:s\\d+|temporada|cap[\u00edi]tulo|cap\\d+|\\d+x\\d+)")
        // Chats whose content counts as kids content without checking the channel.
        val kidsChatIds = setOf(-1004383923903L, -1004385066808L, -1004326583216L, -1004343712699L)
        // Chats never shown in the kids feed.
        val excludedChatIds = setOf(
            -1004316187715L, -1004467288762L, -1003886841797L, -1002146236969L, -1003763464899L, -1002097175258L,
            -1004331019870L, -1004419790119L, -1004433726485L, -1004415457188L, -1004488255668L, -1004341160346L,
            -1004440781202L, -1004300040143L, -1004445501873L, -1004445508015L, -1003971365582L, -1003865750796L
        )
        // Kids items are collected in one pass.
        val kidsItems = ArrayList<MediaItem>()
        for (item in allItems) {
            // Official, not anime, not excluded, and complete.
            val eligible = isOfficialItem(item) && !isAnimeItem(item) &&
                !excludedChatIds.contains(item.chatId) &&
                (item.topicId == 0 || item.isForumTopic) &&
                (!hideIncomplete || item.topicId == 0 || (!item.isSeries && !item.isForumTopic) ||
                    seriesPilotStatus[item.topicId] != false) &&
                !item.title.startsWith("Video ", ignoreCase = true) &&
                !item.title.startsWith("Video_", ignoreCase = true)
            if (!eligible) continue
            // Films with episode markers are skipped.
            if (!item.isSeries && !item.isForumTopic && episodePattern.matcher(item.title).find()) continue
            // Other chats need a kids channel.
            if (!kidsChatIds.contains(item.chatId)) {
                var channel = officialChannels.firstOrNull { it.id == item.chatId }
                if (channel == null) {
                    val prodChatId = BUNKER_TO_PROD_MAP[item.chatId]
                    channel = if (prodChatId != null) officialChannels.firstOrNull { it.id == prodChatId } else null
                }
                val isKidsChannel = channel != null &&
                    (listOf("kids", "infantil").contains(channel.category) ||
                        channel.name.contains("infantil", ignoreCase = true) ||
                        channel.name.contains("kids", ignoreCase = true))
                val hasKidsChannelName = item.channelName.contains("infantil", ignoreCase = true) ||
                    item.channelName.contains("kids", ignoreCase = true)
                // Skipped without a kids channel or name.
                if (!isKidsChannel && !hasKidsChannelName) continue
            }
            kidsItems.add(item)
        }
        // Deduplicated by id or series title.
        val uniqueKidsItems = kidsItems.distinctBy { dedupKey(it) }
        val latestKids = computeBalancedLatestItems(uniqueKidsItems.size, uniqueKidsItems)

        // Personal videos, newest first, folded.
        val personalVideos = TeVeMultipartGrouper.foldMultipartItems(
            allItems
                .filter { !isOfficialItem(it) && !it.isForumTopic && it.topicId == 0 }
                .sortedByDescending { it.messageId }
                .map { it.copy(isSeries = false) }
        ).map { it.copy(isSeries = false) }

        // Personal collections merged.
        val personalCollections = consolidateSeriesItems(
            allItems
                .filter { !isOfficialItem(it) && it.isForumTopic && it.id.contains("_topic_") }
                .sortedByDescending { it.messageId }
        )

        // Favorites are rebuilt from Room rows.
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

        // Tab flags are read now; a flag change alone does not recompute.
        val hasMovies = _hasMovies.value
        val hasSeries = _hasSeries.value
        val hasKids = _hasKids.value
        val hasAnime = _hasAnime.value
        val hasPersonalVideos = _hasPersonalVideos.value
        val hasPersonalCollections = _hasPersonalCollections.value

        // Rows built in order.
        val rows = ArrayList<MediaCategory>()
        // Kids-only mode builds kids rows only.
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
                rows.add(MediaCategory("\u2728 Todo Infantil", latestKids.take(30), "kids_all"))
            }
        } else {
            // Otherwise the standard rows, each capped at 30.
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
            // Official items rated 6.5 or more.
            val acclaimed = allItems
                .filter { isOfficialItem(it) && it.rating >= 6.5 }
                .sortedByDescending { it.rating }
            if (acclaimed.isNotEmpty()) {
                rows.add(MediaCategory("\u2b50 Aclamadas por la Cr\u00edtica", acclaimed.take(30), "top_rated"))
            }
            // One row per official category.
            for (category in categories) {
                if (category.items.isEmpty()) continue
                val firstItem = category.items.firstOrNull()
                // Personal-only mode skips all channel rows.
                if (inputs.onlyPersonal || firstItem != null && !isOfficialChannel(firstItem.chatId)) continue
                // Row id from category id or chat id.
                val rowId = if (category.id.isNotEmpty() && category.id != category.title) {
                    category.id
                } else {
                    "chat_${firstItem?.chatId ?: category.title}"
                }
                // Capped at 30 items.
                rows.add(MediaCategory(category.title, category.items.take(30), rowId))
            }
        }

        // Same list as acclaimed, kept whole.
        val topRated = allItems
            .filter { isOfficialItem(it) && it.rating >= 6.5 }
            .sortedByDescending { it.rating }
        // The revision sum lets screens detect changes.
        _homeFeedState.value = HomeFeedState(
            allItems,
            latestMovies,
            latestSeries,
            latestKids,
            bestAnime,
            personalVideos,
            personalCollections,
            topRated,
            rows,
            categories.sumOf { it.revision }
        )
    }

}

/**
 * Up to [limit] items, newest first, taken in turns from each channel so one busy channel cannot
 * fill the row.
 */
internal fun computeBalancedLatestItems(limit: Int, items: List<MediaItem>): List<MediaItem> {
    // One queue per chat, newest first.
    val queues = items.groupBy { it.chatId }.values.map { group -> ArrayDeque(group.sortedByDescending { it.messageId }) }
    // Result in round-robin order.
    val result = ArrayList<MediaItem>()
    // Stops at the limit or when all queues are empty.
    while (result.size < limit && queues.any { it.isNotEmpty() }) {
        // One item from each chat per round: chat A [5, 3] and chat B [9] with limit 3 give 5, 9,
        // 3.
        for (queue in queues) {
            if (result.size >= limit) break
            // Empty queues are skipped.
            queue.removeFirstOrNull()?.let { result.add(it) }
        }
    }
    // Returns at most limit items.
    return result
}
