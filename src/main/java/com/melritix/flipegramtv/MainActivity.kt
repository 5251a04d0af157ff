/*
 * Hosts the app's whole Compose UI in one activity and switches screens on the view model's
 * currentScreen flow. onCreate sets up the seasonal theme, then builds content through
 * MainActivityLambda4, which calls appContent and so AppContent. AppContent draws one route per
 * screen, collecting view-model flows and passing each screen's callbacks as numbered action
 * objects that all act on the same MainViewModel, with dialogs drawn after the route. Besides
 * flows, the routes read and write plain view-model fields such as focus positions, grid states
 * and the section filter map. The companion keeps process-wide flags that are set when playback is
 * handed to an external player.
 */
package com.melritix.flipegramtv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock

import androidx.activity.ComponentActivity
import androidx.activity.ComponentActivityExternalSyntheticLambda0
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope

import coil.Coil

import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.service.ExternalStreamingService
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.flipegramtv.ui.auth.Password2FAScreen
import com.melritix.flipegramtv.ui.auth.TelegramPhoneLoginScreen
import com.melritix.flipegramtv.ui.auth.TelegramQrLoginScreen
import com.melritix.flipegramtv.ui.channels.ChannelSelectorScreen
import com.melritix.flipegramtv.ui.components.DeletionConfirmationDialog
import com.melritix.flipegramtv.ui.components.GlobalAnnouncementDialog
import com.melritix.flipegramtv.ui.components.InsufficientStorageDialog
import com.melritix.flipegramtv.ui.components.LogoutConfirmationDialog
import com.melritix.flipegramtv.ui.components.NewChannelAnnouncementDialog
import com.melritix.flipegramtv.ui.home.RemoveWatchProgressAction
import com.melritix.flipegramtv.ui.home.XuperTvHomeScreen
import com.melritix.flipegramtv.ui.home.XuperVerticalGridScreen
import com.melritix.flipegramtv.ui.detail.MovieDetailScreen
import com.melritix.flipegramtv.ui.intro.IntroSplashScreen
import com.melritix.flipegramtv.ui.player.VideoPlayerScreen
import com.melritix.flipegramtv.ui.player.v2.VideoPlayerScreenV2
import com.melritix.flipegramtv.ui.search.SearchScreen
import com.melritix.flipegramtv.ui.series.SeriesDetailScreen
import com.melritix.flipegramtv.ui.theme.TeveBackground

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity through viewModels(), so it outlives configuration changes. It is
     * internal so the numbered callback classes, which receive the activity, can reach it as
     * activity.viewModel.
     */
    internal val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the theme manager has been initialized by the time of the
        // first composition.
        SeasonalThemeManager.init(this)
        // The root as MainActivityLambda4 records it: TeveFlipeTheme(false) { appContent }.
        setContent { MainActivityLambda4(this, 0).invoke(currentComposer, 0) }
    }

    /** The screen switch, called with the composer of the theme's content (MainActivityLambda4). */
    fun appContent(composer: Composer, changed: Int) = composeWith(composer, changed) { AppContent() }

    /** An activity action (ComponentActivityExternalSyntheticLambda0) as a click handler. */
    private fun action(id: Int): () -> Unit = { ComponentActivityExternalSyntheticLambda0(this, id).invoke() }

    /**
     * Recomposes whenever currentScreen or the Telegram auth state emits. The when draws at most
     * one route, and a screen without a branch draws nothing. HomeDialogs and the logout dialog
     * are still composed after it, so they sit on top of whatever route is shown.
     */
    @Composable
    private fun AppContent() {
        val screen by viewModel.currentScreen.collectAsState()
        val authState by viewModel.telegramService.authState.collectAsState()
        // This uses plain remember rather than saved state, so the dialog's visibility is lost if
        // the activity is recreated. HomeRoute's onLogout sets it to true, and each of the
        // dialog's three choices receives this holder through MainActivityLambda6.
        val showLogoutDialog = remember { mutableStateOf(false) }
        when (screen) {
            AppScreen.SPLASH_LOADING -> {
                // Example: a signed-in user whose next screen is CATALOG_HOME keeps the splash
                // waiting until this flag turns true. A user whose next screen would be QR_LOGIN
                // or CHANNEL_SELECTOR counts as ready at once.
                val catalogLoaded by viewModel.isInitialCatalogLoaded.collectAsState()
                // Only a signed-in user with chosen channels has a catalogue to wait for.
                val isCatalogReady = catalogLoaded || viewModel.screenAfterIntro() != AppScreen.CATALOG_HOME
                // The holder is keyed on authState, so each auth change replaces it with a new
                // holder carrying the current state. onFinish hands that holder to
                // MainActivityLambda6 id 0.
                val authHolder = remember(authState) { mutableStateOf(authState) }
                // Two values are read again at every recomposition of this branch: the intro-sound
                // preference from SharedPreferences, which counts as on when it was never set, and
                // the television-mode check from UiModeManager.
                IntroSplashScreen(
                    isCatalogReady = isCatalogReady,
                    isAudioEnabled = getSharedPreferences("teveflipe_prefs", MODE_PRIVATE).getBoolean("pref_intro_sound", true),
                    isTvMode = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION,
                    title = "TeveFlipe",
                    onFinish = { MainActivityLambda6(this, authHolder, 0).invoke() }
                )
            }
            // Until the auth state is QrCodeReady, the screen gets an empty link rather than null.
            // Back uses action 27, the same id the home screen uses to exit the app. The password
            // path only navigates to PASSWORD_2FA.
            AppScreen.QR_LOGIN -> TelegramQrLoginScreen(
                qrUrl = (authState as? TelegramAuthState.QrCodeReady)?.link ?: "",
                authState = authState,
                onBack = action(27),
                onShowPhoneLogin = action(12),
                onShowPasswordLogin = { viewModel.navigateTo(AppScreen.PASSWORD_2FA) }
            )
            // Password submission here and on the 2FA screen both use MainActivityLambda9 id 5.
            // That id falls to the class's else branch, which calls telegramService.sendPassword.
            AppScreen.PHONE_LOGIN -> TelegramPhoneLoginScreen(
                authState = authState,
                onPhoneSubmit = MainActivityCallback(this, 22),
                onCodeSubmit = MainActivityCallback(this, 24),
                onPasswordSubmit = MainActivityLambda9(this, 5),
                onCancel = action(20)
            )
            AppScreen.PASSWORD_2FA -> {
                val hint by viewModel.passwordHint.collectAsState()
                Password2FAScreen(hint = hint, authState = authState, onSubmit = MainActivityLambda9(this, 5), onBack = action(17))
            }
            AppScreen.CHANNEL_SELECTOR -> ChannelSelectorRoute()
            AppScreen.CATALOG_HOME -> HomeRoute(showLogoutDialog)
            // Only this route is wrapped in a full-screen box painted with TeveBackground.
            AppScreen.VERTICAL_GRID -> Box(Modifier.fillMaxSize().background(TeveBackground)) { VerticalGridRoute() }
            // The query, filter name, last selected item and last selected index are plain
            // view-model fields read when this branch composes. They are not flows, so changing
            // them does not by itself recompose the search screen. detailClosedEvent is passed as
            // the key that triggers a focus restore.
            AppScreen.SEARCH -> SearchScreen(
                categories = viewModel.categories.collectAsState().value,
                profile = viewModel.userProfile.collectAsState().value,
                onItemClick = MainActivityCallback(this, 25),
                onBack = action(28),
                isSyncing = viewModel.isManualSyncing.collectAsState().value,
                lastSelectedItemId = viewModel.lastFocusedMovieId,
                lastSelectedIndex = viewModel.lastFocusedIndex,
                focusRestoreKey = viewModel.detailClosedEvent.collectAsState().value,
                initialQuery = viewModel.globalSearchQuery,
                onQueryChanged = MainActivityCallback(this, 26),
                initialFilter = viewModel.globalSearchFilterName,
                onFilterChanged = MainActivityCallback(this, 27),
                providedResults = viewModel.globalSearchResults.collectAsState().value
            )
            // The item is collected inside a group keyed by selectedMovieRevision, so a new
            // revision starts a fresh collection. When the item is null, nothing is drawn for this
            // screen. Poster and metadata edits go to MainActivityLambda62 ids 0 and 1, bound to
            // this item.
            AppScreen.MOVIE_DETAIL -> key(viewModel.selectedMovieRevision.collectAsState().value) { viewModel.selectedMovieItem.collectAsState().value }?.let { item ->
                MovieDetailScreen(
                    item = item,
                    allItems = viewModel.homeFeedState.collectAsState().value.allItems,
                    onPlay = MainActivityCallback(this, 19),
                    onPlayExternal = MainActivityCallback(this, 20),
                    onOpenSimilar = MainActivityCallback(this, 21),
                    onPosterChanged = MainActivityLambda62(this, item, 0),
                    onMetadataChanged = MainActivityLambda62(this, item, 1),
                    onBack = action(24),
                    focusRequestKey = viewModel.detailClosedEvent.collectAsState().value
                )
            }
            // Follows the same pattern, keyed by activeSeriesRevision. The MainActivityLambda62
            // ids bound to this series are: 3 for an episode click, which plays with an external
            // hand-off once ready; 2 for a file click, which warms the stream and plays in the
            // app; 4 for a poster change; and 5 for a saved correction.
            AppScreen.SERIES_DETAIL -> key(viewModel.activeSeriesRevision.collectAsState().value) { viewModel.activeSeriesItem.collectAsState().value }?.let { item ->
                SeriesDetailScreen(
                    item = item,
                    episodes = viewModel.activeSeriesEpisodes.collectAsState().value,
                    libraryItems = viewModel.homeFeedState.collectAsState().value.allItems,
                    isResumeLoading = viewModel.isLoadingEpisodes.collectAsState().value,
                    expectedEpisodeCount = viewModel.loadingEpisodesCount.collectAsState().value,
                    onEpisodeClick = MainActivityLambda62(this, item, 3),
                    onFileClick = MainActivityLambda62(this, item, 2),
                    onSimilarItemClick = MainActivityCallback(this, 23),
                    onPosterChanged = MainActivityLambda62(this, item, 4),
                    // The screen also reports its TMDB enrichment here; only a user's correction is saved.
                    onItemUpdated = { if (it.isUserCorrected) MainActivityLambda62(this, item, 5).invoke(it) },
                    onDismiss = action(26),
                    focusTrigger = viewModel.detailClosedEvent.collectAsState().value
                )
            }
            // PlayerRoute draws nothing while there is no active playback session.
            AppScreen.PLAYER -> PlayerRoute()
            else -> {}
        }
        // Called for every screen after the route. HomeDialogs itself restricts every dialog
        // except the low-storage one to CATALOG_HOME.
        HomeDialogs(screen)
        if (showLogoutDialog.value) {
            // Dismiss, logout, and logout-and-leave-channels map to MainActivityLambda6 ids 1, 2
            // and 3, each given the same holder.
            LogoutConfirmationDialog(
                onDismiss = { MainActivityLambda6(this, showLogoutDialog, 1).invoke() },
                onLogout = { MainActivityLambda6(this, showLogoutDialog, 2).invoke() },
                onLogoutAndLeaveChannels = { MainActivityLambda6(this, showLogoutDialog, 3).invoke() }
            )
        }
    }

    /**
     * Selected ids come from the draft while one exists, and from the saved selection otherwise.
     * isLoading is derived only from the channel list being empty. Toggling goes to
     * MainActivityLambda9 id 0, which enforces the three-channel limit for profiles without
     * unlimited channels and raises showChannelLimitDialog. Cancel is MainActivityLambda8 id 0,
     * which calls cancelChannelEdit and then reloadCatalogForSelection. Change account is id 5,
     * which resets Telegram auth and returns to QR login.
     */
    @Composable
    private fun ChannelSelectorRoute() {
        val userChannels by viewModel.telegramService.userChannels.collectAsState()
        val profile by viewModel.userProfile.collectAsState()
        val draft by viewModel.draftChannelIds.collectAsState()
        val selected by viewModel.selectedChannelIds.collectAsState()
        val officialChannels by viewModel.officialChannels.collectAsState()
        val showLimitDialog by viewModel.showChannelLimitDialog.collectAsState()
        ChannelSelectorScreen(
            channels = viewModel.filterChannelsForProfile(userChannels, profile),
            selectedIds = draft ?: selected,
            officialChannels = officialChannels,
            isLoading = userChannels.isEmpty(),
            onToggleChannel = MainActivityLambda9(this, 0),
            onConfirm = action(5),
            hasUnlimitedChannels = profile.hasUnlimitedChannels,
            userRole = profile.rol,
            onCancel = MainActivityLambda8(this, 0),
            onRepairChannel = MainActivityCallback(this, 0),
            onClearSelection = action(3),
            onChangeAccount = MainActivityLambda8(this, 5)
        )
        if (showLimitDialog) {
            // Dismissing the limit dialog runs MainActivityLambda8 id 7, whose else branch clears
            // showChannelLimitDialog and calls notifyDetailClosed. The dialog's body is
            // MainActivityLambda4 id 1.
            Dialog(onDismissRequest = MainActivityLambda8(this, 7)) { MainActivityLambda4(this, 1).invoke(currentComposer, 0) }
        }
    }

    /** The catalogue home (sidebar tabs, feed, section grids, settings) with the ids of its actions. */
    @Composable
    private fun HomeRoute(showLogoutDialog: MutableState<Boolean>) {
        val categories by viewModel.categories.collectAsState()
        val feedState by viewModel.homeFeedState.collectAsState()
        val profile by viewModel.userProfile.collectAsState()
        val history by viewModel.watchHistory.collectAsState()
        // remember has no keys here, so the DAO flow is created once for the lifetime of this
        // route. It is collected with an empty list until its first value arrives.
        val favorites by remember { viewModel.favoriteDao.getAllFavorites() }.collectAsState(emptyList())
        val isLoadingGrid by viewModel.isLoadingGrid.collectAsState()
        val fullGridItems by viewModel.fullGridItems.collectAsState()
        // channelNames follows the order of userChannels, not the order of the selection. Only
        // channels whose id is in selected contribute their title, and a selected id missing from
        // userChannels contributes nothing.
        val selected by viewModel.selectedChannelIds.collectAsState()
        val userChannels by viewModel.telegramService.userChannels.collectAsState()
        // This scope is tied to the route's composition. Favorite toggles and continue-watching
        // removals launched on it are cancelled when the route leaves composition, for instance on
        // a screen change.
        val scope = rememberCoroutineScope()
        // These values are derived on each recomposition. seenIds holds the ids of completed
        // history entries, and favoriteIds holds the ids of stored favorites. progressById maps
        // each id to its history entry; associateBy keeps the last entry when an id repeats.
        // Example: history [A completed, B not] gives seenIds {A} and progressById {A, B}. Only
        // the two preference keys handled in onPreferenceChanged are forwarded; any other key is
        // ignored. sectionItems is empty unless activeSectionType is set, in which case it holds
        // fullGridItems under that section. initialTabName prefers the tab saved before the
        // channel selector.
        XuperTvHomeScreen(
            categories = categories,
            feedState = feedState,
            profile = profile,
            onLogout = { showLogoutDialog.value = true },
            hasKids = viewModel.hasKids.collectAsState().value,
            hasMovies = viewModel.hasMovies.collectAsState().value,
            hasSagas = viewModel.hasSagas.collectAsState().value,
            hasSeries = viewModel.hasSeries.collectAsState().value,
            hasAnime = viewModel.hasAnime.collectAsState().value,
            hasConcerts = viewModel.hasConcerts.collectAsState().value,
            hasPersonalVideos = viewModel.hasPersonalVideos.collectAsState().value,
            hasPersonalCollections = viewModel.hasPersonalCollections.collectAsState().value,
            seenIds = history.filter { it.isCompleted }.map { it.mediaId }.toSet(),
            favoriteIds = favorites.map { it.mediaId }.toSet(),
            isLoadingGrid = isLoadingGrid,
            progressById = history.associateBy { it.mediaId },
            onItemClick = MainActivityCallback(this, 2),
            onItemPlay = MainActivityCallback(this, 3),
            onPlayExternal = MainActivityCallback(this, 20),
            onOpenDetails = MainActivityCallback(this, 23),
            onRequestEnrichment = MainActivityCallback(this, 8),
            onSeeAll = MainActivityCallback(this, 10),
            cacheSizeBytes = viewModel.cacheSizeBytes.collectAsState().value,
            onExitApp = action(27),
            onEditChannels = action(13),
            onManualSync = action(4),
            onRefreshProfile = action(11),
            onSectionSelected = MainActivityCallback(this, 9),
            onRefreshTmdb = action(14),
            onTabChanged = MainActivityCallback(this, 15),
            onInitialHomeFocusRequested = action(22),
            alphabetIndexOf = ::alphabetIndexOf,
            onResumeProgress = MainActivityCallback(this, 6),
            onPreferenceChanged = { key, value ->
                when (key) {
                    "pref_only_personal_content" -> MainActivityCallback(this, 7).invoke(value)
                    "pref_drawer_mode" -> MainActivityCallback(this, 11).invoke(value)
                }
            },
            onToggleFavorite = { item ->
                scope.launch(Dispatchers.IO) {
                    // The decision comes from a direct DAO query on the IO dispatcher, not from
                    // this composition's favoriteIds set. A stored favorite is deleted; otherwise
                    // a new one is inserted from the item.
                    if (viewModel.favoriteDao.isFavoriteDirect(item.id)) viewModel.favoriteDao.deleteFavorite(item.id)
                    else viewModel.favoriteDao.insertFavorite(FavoriteMovieEntity.fromMediaItem(item))
                }
            },
            featuredCategory = null,
            channelNames = userChannels.filter { it.id in selected }.map { it.title },
            isManualSyncing = viewModel.isManualSyncing.collectAsState().value,
            initialSettingIndex = viewModel.settingsIndexBeforeChannelSelector,
            onClearInitialSettingIndex = action(21),
            syncStatusText = viewModel.manualSyncStatusText.collectAsState().value.orEmpty(),
            onRemoveFromContinueWatching = { entry ->
                scope.launch(Dispatchers.IO) { RemoveWatchProgressAction(viewModel.db.watchProgressDao(), entry, 1).invoke(this) }
            },
            moviesGridState = viewModel.moviesGridState,
            seriesGridState = viewModel.seriesGridState,
            kidsGridState = viewModel.kidsGridState,
            animeGridState = viewModel.animeGridState,
            personalVideosGridState = viewModel.customGridState,
            personalCollectionsGridState = viewModel.sagasGridState,
            initialTabName = viewModel.tabBeforeChannelSelector ?: viewModel.currentHomeTabName,
            lastFocusedIndex = viewModel.lastFocusedIndex,
            lastFocusedRowKey = viewModel.lastFocusedRowKey,
            detailClosedEvent = viewModel.detailClosedEvent.collectAsState().value,
            onMovieFocused = MainActivityCallback(this, 12),
            onIndexFocused = MainActivityCallback(this, 13),
            onRowKeyFocused = MainActivityCallback(this, 14),
            sectionFilters = viewModel._sectionFilterStateMap.mapValues { (_, f) -> Triple(f.selectedChip, f.selectedLetter, f.searchQuery) },
            categoryRowListStates = viewModel.categoryRowListStates,
            onSectionFilterChanged = ::onSectionFilterChanged,
            drawerMode = viewModel.drawerMode.collectAsState().value,
            onOpenSearch = action(15),
            gridTotalCount = viewModel.gridHeaderTotalCount.collectAsState().value,
            onHomeComposed = action(0),
            homeListState = viewModel.homeFeedListState,
            continueRowListState = viewModel.continueWatchingListState,
            sectionItems = viewModel.activeSectionType?.let { mapOf(it to fullGridItems) }.orEmpty(),
            lastFocusedMovieId = viewModel.lastFocusedMovieId,
            onConsumeHeroRestoreEvent = MainActivityCallback(this, 16),
            hasRequestedInitialHomeFocus = viewModel.hasRequestedInitialHomeFocus,
            onNavigateUpFromHero = {},
            lastConsumedHeroRestoreEvent = viewModel.lastConsumedHeroRestoreEvent,
            onConsumeFeedScrollEvent = MainActivityCallback(this, 17),
            lastConsumedFeedScrollEvent = viewModel.lastConsumedFeedScrollEvent,
            onConsumeCardRestoreEvent = MainActivityCallback(this, 18),
            lastConsumedCardRestoreEvent = viewModel.lastConsumedCardRestoreEvent,
            onHideIncompleteSeriesChanged = MainActivityCallback(this, 1),
            isHomeActive = true,
            heroCandidates = emptyList()
        )
    }

    /** A category's "see all": its items in the section grid, back through activity action 10. */
    @Composable
    private fun VerticalGridRoute() {
        // Uses the same history and favorites wiring as HomeRoute, but for a single category row
        // whose items come from fullGridItems.
        val category by viewModel.selectedGridCategory.collectAsState()
        val items by viewModel.fullGridItems.collectAsState()
        val history by viewModel.watchHistory.collectAsState()
        val favorites by remember { viewModel.favoriteDao.getAllFavorites() }.collectAsState(emptyList())
        // The key is built by string concatenation, so a category with id 42 gives "ROW:42" and no
        // category gives "ROW:null". The same key names both the saved filter and the grid's
        // scroll state.
        val sectionKey = "ROW:" + category?.id
        // This is null when the row has no saved filter, and in that case initialFilter is null as
        // well.
        val filter = viewModel._sectionFilterStateMap[sectionKey]
        // Unlike the home sections, the scroll position lives in a LazyGridState remembered per
        // section key in this composition, so it resets when the route leaves composition. The
        // focus requesters are local in the same way. Card-restore consumption uses
        // MainActivityCallback 28 here where HomeRoute uses 18, and back is action 10.
        XuperVerticalGridScreen(
            title = category?.title.orEmpty(),
            items = items,
            sectionType = sectionKey,
            favoriteIds = favorites.map { it.mediaId }.toSet(),
            seenIds = history.filter { it.isCompleted }.map { it.mediaId }.toSet(),
            sidebarFocusRequester = remember { FocusRequester() },
            contentFocusRequester = remember { FocusRequester() },
            firstGridItemRequester = remember { FocusRequester() },
            gridState = remember(sectionKey) { LazyGridState() },
            lastFocusedRowKey = viewModel.lastFocusedRowKey,
            lastFocusedIndex = viewModel.lastFocusedIndex,
            lastFocusedMovieId = viewModel.lastFocusedMovieId,
            onItemClick = MainActivityCallback(this, 2),
            onItemLongClick = null,
            progressById = history.associateBy { it.mediaId },
            onBack = action(10),
            onRequestEnrichment = MainActivityCallback(this, 8),
            onFocusSidebar = {},
            onItemFocused = {},
            onMovieFocused = MainActivityCallback(this, 12),
            onRowKeyFocused = MainActivityCallback(this, 14),
            onIndexFocused = MainActivityCallback(this, 13),
            initialFilter = filter?.let { Triple(it.selectedChip, it.selectedLetter, it.searchQuery) },
            // A row is no section of the view model: the grid filters its items itself, the filter is only kept.
            onFilterChanged = { chip, letter, query -> viewModel._sectionFilterStateMap[sectionKey] = MainViewModel.SectionFilterState(chip, letter, query) },
            alphabetIndexOf = ::alphabetIndexOf,
            detailClosedEvent = viewModel.detailClosedEvent.collectAsState().value,
            lastConsumedFeedScrollEvent = viewModel.lastConsumedFeedScrollEvent,
            onConsumeFeedScrollEvent = MainActivityCallback(this, 17),
            lastConsumedCardRestoreEvent = viewModel.lastConsumedCardRestoreEvent,
            onConsumeCardRestoreEvent = MainActivityCallback(this, 28),
            isHomeActive = true,
            isLoading = viewModel.isLoadingGrid.collectAsState().value
        )
    }

    /** The dialogs the view model raises: announcements and deletion confirmations over the home screen, low storage anywhere. */
    @Composable
    private fun HomeDialogs(screen: AppScreen) {
        // All four dialog states are collected on every screen, whether or not their dialog can be
        // shown there.
        val announcement by viewModel.activeGlobalAnnouncement.collectAsState()
        val newChannels by viewModel.newChannelAnnouncement.collectAsState()
        val storage by viewModel.insufficientStorageState.collectAsState()
        val deletion by viewModel.deletionConfirmationDialogState.collectAsState()
        // Dismissing and confirming the announcement both run MainActivityLambda8 id 6. That id
        // stores a non-blank announcement id in preferences and then clears the active
        // announcement.
        if (screen == AppScreen.CATALOG_HOME) announcement?.let { Dialog(onDismissRequest = MainActivityLambda8(this, 6)) { GlobalAnnouncementDialog(it, MainActivityLambda8(this, 6)) } }
        // Outside dismissal is action 9; the dialog's own button is action 2.
        if (screen == AppScreen.CATALOG_HOME) newChannels?.let { Dialog(onDismissRequest = action(9)) { NewChannelAnnouncementDialog(it.newChannels, action(2)) } }
        // This dialog is not limited to the home screen. Both ways out run MainActivityLambda8 id
        // 4, which sets the storage state to null.
        storage?.let { Dialog(onDismissRequest = MainActivityLambda8(this, 4)) { InsufficientStorageDialog(it, MainActivityLambda8(this, 4)) } }
        // Outside dismissal (id 0) and the fourth argument (id 1) both call the state's onDismiss.
        // The third argument (id 2) calls onConfirm.
        if (screen == AppScreen.CATALOG_HOME) deletion?.let {
            Dialog(onDismissRequest = MainActivityLambda96(it, 0)) { DeletionConfirmationDialog(it.title, it.message, MainActivityLambda96(it, 2), MainActivityLambda96(it, 1)) }
        }
    }

    /** The A–Z index of a section's items (MainActivityLambda4 #2 is getDerivedDataForSection). */
    private fun alphabetIndexOf(section: String, items: List<MediaItem>): Map<Char, Int> =
        (MainActivityLambda4(this, 2).invoke(section, items) as MainViewModel.SectionDerivedData).alphabetIndexMap

    /**
     * A section's filter changed (chip, letter, search text): the body of MainActivityLambda48 #0.
     * The filter is kept per section and the section is filtered again on the IO dispatcher.
     */
    private fun onSectionFilterChanged(sectionId: String, chip: String?, letter: Char?, query: String) {
        val vm = viewModel
        // The change flags are computed before the new values are written.
        val isSearchChanged = vm.activeFilterQuery != query.trim()
        // The live filter keeps the trimmed query, while the per-section map keeps the query as
        // typed. Example: changing "dune" to "dune " leaves the trimmed value at "dune", so
        // isSearchChanged is false, yet the map now stores "dune ".
        vm.activeFilterChip = chip
        vm.activeFilterLetter = letter
        vm.activeFilterQuery = query.trim()
        vm._sectionFilterStateMap[sectionId] = MainViewModel.SectionFilterState(chip, letter, query)
        // Any job still running from an earlier change is cancelled before the new one is
        // assigned, so filterJob refers to the job for the latest change.
        vm.filterJob?.cancel()
        // The job is launched on viewModelScope rather than a composition scope, so a screen
        // change does not cancel it. applyFilterCoroutine receives the untrimmed query together
        // with the flag computed above.
        vm.filterJob = vm.viewModelScope.launch(Dispatchers.IO) {
            vm.applyFilterCoroutine(isSearchChanged, query, sectionId)
        }
    }

    /**
     * onReady of the external-player actions (MainActivityCallback 5 and 20): the ready stream and
     * its title go to the external player at [startPositionMs] (MainActivityLambda101).
     */
    fun resumePlayback(startPositionMs: Long): (String, String) -> Unit =
        { url, title -> MainActivityLambda101(this, startPositionMs, 0).invoke(url, title) }

    // ---- Player: the active session's screen and the hand-off to an external player ----------

    /**
     * The player of the active session: VideoPlayerScreenV2 for the app's own tdfile:// and
     * tdjoin:// streams, VideoPlayerScreen for http URLs of the local servers.
     */
    @Composable
    private fun PlayerRoute() {
        // Without a session, the branch returns before drawing any player.
        val session = viewModel.activePlaybackSession.collectAsState().value ?: return
        // A new session (next episode, another item) starts a new player.
        key(session.mediaId, session.videoUrl) {
            // The player is chosen by URL prefix only, so any other URL, including an empty one,
            // goes to VideoPlayerScreen. The remembered callbacks are created once per key group,
            // so each new session gets new ones. V2 receives the thumbnail, backdrop and logo,
            // reports unavailable content to MainActivityLambda87 (which purges that message), and
            // exits through MainActivityLambda8 id 1. V1 gets the poster as its cover and exits
            // through id 2. Both players route next-episode and menu-visibility events to
            // MainActivityLambda9: ids 1 and 2 for V2, ids 3 and 4 for V1.
            if (session.videoUrl.startsWith("tdfile://") || session.videoUrl.startsWith("tdjoin://")) {
                VideoPlayerScreenV2(url = session.videoUrl, title = session.videoTitle, videoId = session.mediaId, thumbnailUrl = session.thumbnailUrl,
                    isSeries = session.isSeries, topicId = session.topicId, chatId = session.chatId, messageId = session.messageId, fileId = session.fileId,
                    durationMs = session.durationMs, nextEpisode = session.nextEpisode, backdropUrl = session.backdropUrl, logoUrl = session.logoUrl,
                    overview = null, startPositionMs = session.startPositionMs, onNextEpisode = remember { MainActivityLambda9(this, 1) },
                    onBack = remember { MainActivityLambda8(this, 1) }, onContentUnavailable = remember { MainActivityLambda87(this, 0) },
                    onMenuVisibilityChanged = remember { MainActivityLambda9(this, 2) })
            } else {
                VideoPlayerScreen(videoUrl = session.videoUrl, title = session.videoTitle, sourceId = session.mediaId, coverUrl = session.posterUrl,
                    isSeries = session.isSeries, topicId = session.topicId, chatId = session.chatId, messageId = session.messageId, fileId = session.fileId,
                    knownDurationMs = session.durationMs, nextEpisode = session.nextEpisode, onPlayNext = remember { MainActivityLambda9(this, 3) },
                    onBack = remember { MainActivityLambda8(this, 2) }, onPlaybackError = null,
                    onMenuVisibilityChanged = remember { MainActivityLambda9(this, 4) })
            }
        }
    }

    /** Hands a stream to the external player (the player layer's openInExternalPlayer). */
    fun openInExternalPlayer(url: String, title: String, startPositionMs: Long) {
        // Passes this activity as the context to the ui.player function of the same name.
        com.melritix.flipegramtv.ui.player.openInExternalPlayer(this, url, title, startPositionMs)
    }

    /** Continue watching (MainActivityCallback 6): plays the saved item from its saved position. */
    suspend fun resumeWatchProgress(progress: WatchProgressEntity) {
        // The saved position is passed exactly as stored, and playMediaDirectly is awaited in the
        // caller's coroutine.
        viewModel.playMediaDirectly(progress.mediaId, progress.lastPositionMs)
    }

    /**
     * State in the companion is shared by every MainActivity instance in the process.
     */
    companion object {
        /**
         * markExternalPlayerLaunched sets this to true, and nothing in this class sets it back to
         * false.
         */
        var isExternalPlayerActive = false
        /**
         * Holds a SystemClock.elapsedRealtime reading, which counts from boot including deep
         * sleep, so wall-clock changes do not affect it. It stays 0 until the first launch.
         */
        var externalLaunchTimestampMs = 0L

        /**
         * The steps run in order: the activity flag, the timestamp and the V2 server's
         * external-playback flag are set; then ExternalStreamingService starts with the stream
         * URL; only after that are caches trimmed. The trimming has its own try, so a failure
         * there is only logged and leaves the flags and the started service in place.
         */
        fun markExternalPlayerLaunched(context: Context, streamUrl: String) {
            isExternalPlayerActive = true
            externalLaunchTimestampMs = SystemClock.elapsedRealtime()

            LocalStreamingServerV2.isExternalPlaybackActive = true

            ExternalStreamingService.start(context, streamUrl)

            // Free image and segment RAM caches before handing off to the external player
            try {
                val imageLoader = Coil.imageLoader(context)
                // If the loader has no memory cache, nothing is cleared here.
                imageLoader.memoryCache?.clear()

                // If the server or its segment cache is null, this step is skipped.
                val streamingServer = TeveFlipeApp.instance.streamingServerV2
                streamingServer?.segmentCache?.evictRamCacheOnly()

                android.util.Log.i("MainActivity", "markExternalPlayerLaunched: RAM de Coil y L1 de segmentos liberada para reproductor externo.")
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error en limpieza de RAM previa a reproductor externo: ${e.message}")
            }
        }
    }
}
