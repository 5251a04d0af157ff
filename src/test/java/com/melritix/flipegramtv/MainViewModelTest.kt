package com.melritix.flipegramtv

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.openTestDatabase
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.data.tmdb.stopTmdb
import com.melritix.stubs.remote.RemoteStoreServer
import com.melritix.stubs.tmdb.TmdbServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The view model as the app builds it (TeveFlipeApp), against the TDLib stand-in's sample account
 * and the local remote store.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    private lateinit var store: RemoteStoreServer
    private val viewModels = ViewModelStore()
    private lateinit var vm: MainViewModel

    private val peliculas = -1004010069172L
    private val series = -1004457839581L
    private val accion = -1004296746003L
    private val sagas = -1004170022462L

    @Before
    fun start() {
        openTestDatabase()
        store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
        val app = ApplicationProvider.getApplicationContext<TeveFlipeApp>()
        vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
    }

    @After
    fun stop() {
        viewModels.clear()
        store.stop()
        // The Telegram client and its service are process singletons; the next test's app starts
        // fresh ones.
        vm.clientManager.scope.cancel()
        vm.clientManager.closeClient()
        forgetInstance(TelegramClientManager::class.java)
        forgetInstance(RealTelegramService::class.java)
    }

    // Runs the main looper (viewModelScope) while the background work goes on.
    private fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Sin llegar a: $what (${vm.telegramService.authState.value}, ${vm.currentScreen.value})")
            // The main looper's clock moves with the wait, so delays on viewModelScope run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun signIn() = signInByPhone(vm.clientManager)

    private fun category(chatId: Long) = vm.categories.value.firstOrNull { it.id == "chat_$chatId" }

    private fun chooseChannels(vararg ids: Long) {
        vm.saveChannelIds(ids.toSet())
        vm.onChannelsSelected(ids.toSet(), null)
        waitFor("catálogo") { ids.all { category(it)?.items?.isNotEmpty() == true } }
    }

    @Test
    fun signInAndChannelChoiceFillTheCatalogue() {
        signIn()
        // Signed in but without channels, the intro leads to the channel selector.
        assertEquals(AppScreen.CHANNEL_SELECTOR, vm.screenAfterIntro())
        chooseChannels(peliculas, series, sagas)
        assertEquals(AppScreen.CATALOG_HOME, vm.currentScreen.value)
        assertEquals(AppScreen.CATALOG_HOME, vm.screenAfterIntro())

        val films = category(peliculas)!!
        assertEquals("TeveFlipe Películas", films.title)
        assertTrue(films.items.map { it.title }.toString(), films.items.any { it.title == "El Gran Viaje" })
        assertTrue(films.items.none { it.isSeries })

        // The forum's topics are the series, the General topic left out.
        val shows = category(series)!!
        assertEquals(setOf("Los Vecinos", "Misterio en el Faro", "Capitán Brisa"), shows.items.map { it.title }.toSet())
        assertTrue(shows.items.all { it.isSeries && it.isForumTopic })
        // The sagas forum's topics are its sagas, shown as collections marked "Saga".
        val sagaItems = category(sagas)!!.items
        assertEquals(setOf("La Travesía", "Galaxia Perdida"), sagaItems.map { it.title }.toSet())
        assertTrue(sagaItems.all { it.durationText == "Saga" && it.isSeries && it.isForumTopic })
        waitFor("fila de series en inicio") { vm.homeFeedState.value.allSeries.isNotEmpty() }
    }

    @Test
    fun aRestartShowsTheFilmsCachedInRoomAtOnce() {
        // A film row an earlier session left in Room.
        val id = "${peliculas}_${2L shl 20}"
        runBlocking {
            vm.channelMediaCacheDao.insertItems(listOf(ChannelMediaCacheEntity(id, peliculas, 2L shl 20, "El Gran Viaje", "", fileId = 2, rawFileName = "El.Gran.Viaje.1962.mp4")))
        }
        vm.viewModelScope.launch(Dispatchers.IO) { vm.loadColdDiskCache() }
        waitFor("película de Room en el catálogo") { category(peliculas)?.items?.any { it.id == id } == true }
    }

    /** Runs [block] with TMDB pointed at its stand-in. */
    private fun withTmdb(block: (TmdbServer) -> Unit) {
        val tmdb = TmdbServer(File("stubs/tmdb/tmdb.json")).startServer()
        TmdbRepository.apiBase = tmdb.apiBase
        TmdbRepository.imageBase = tmdb.imageBase
        try {
            block(tmdb)
        } finally {
            stopTmdb(tmdb)
        }
    }

    @Test
    fun everyFilmOfAChannelGetsItsTmdbPosterAndOverviewOnTheLowRamPath() = withTmdb { tmdb ->
        // Requests on this path are served four items at a time, one channel's load after another's.
        assertTrue(isLowRamDevice(vm.app))
        signIn()
        chooseChannels(peliculas, accion, series)
        val withEntries = setOf("El gran viaje", "Noche en la ciudad", "La última estación", "Ojos de verano", "Duelo al amanecer",
            "Luna de cobre", "El último tranvía", "Sombras del puerto", "Campos de trigo")
        fun films() = category(peliculas)!!.items + category(accion)!!.items
        waitFor("carátulas de TMDB", 60_000) {
            films().filter { it.posterUrl.startsWith(tmdb.imageBase) }.map { it.title }.toSet() == withEntries
        }
        assertEquals("Una minera asturiana lucha por mantener abierta la mina de su pueblo durante el invierno más duro.",
            films().first { it.title == "Luna de cobre" }.overview)
    }

    @Test
    fun aFullSyncOverAnEnrichedCaptionedFilmKeepsItsTmdbTitleAndOverview() = withTmdb {
        signIn()
        chooseChannels(peliculas)
        // El.Gran.Viaje.1962.mp4, posted with the caption "El gran viaje (1962)".
        val id = "${peliculas}_${2L shl 20}"
        fun row() = runBlocking { vm.channelMediaCacheDao.getById(id)!! }
        val prefs = vm.app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        waitFor("primera sincronía y enriquecimiento", 60_000) {
            prefs.getString("sync_status_$peliculas", null) == "COMPLETED" && row().posterUrl.isNotEmpty()
        }
        // A sweep cut short (the app closed during it) leaves the channel to a full sync at the next start.
        vm.setChannelSyncStatus(peliculas, MainViewModel.ChannelSyncStatus.INTERRUPTED, 0L)
        var synced = false
        vm.viewModelScope.launch(Dispatchers.IO) {
            vm.syncChannelDelta(vm.lastTargetChannels.first { it.id == peliculas }, vm.syncGeneration.get(), false)
            synced = true
        }
        waitFor("sincronía completa") { synced }
        assertEquals("COMPLETED", prefs.getString("sync_status_$peliculas", null))
        assertEquals("El gran viaje", row().title)
        assertEquals("Dos hermanos cruzan el país en un tren de vapor para cumplir la última voluntad de su padre.", row().overview)
    }

    @Test
    fun navigationStackPushPopReplaceAndIntroRouting() {
        assertEquals(AppScreen.SPLASH_LOADING, vm.currentScreen.value)
        // Only the intro leaves the splash screen.
        vm.navigateTo(AppScreen.CATALOG_HOME)
        assertEquals(AppScreen.SPLASH_LOADING, vm.currentScreen.value)
        vm.finishIntro(vm.screenAfterIntro())
        assertEquals(listOf(AppScreen.QR_LOGIN), vm.navStack.value.map { it.screen })

        vm.replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
        vm.navigateTo(AppScreen.SEARCH)
        vm.navigateTo(AppScreen.SEARCH)
        val item = MediaItem("1_2", "Dune", "", "", "")
        vm.openMovieDetail(item)
        assertEquals(listOf(AppScreen.CATALOG_HOME, AppScreen.SEARCH, AppScreen.MOVIE_DETAIL), vm.navStack.value.map { it.screen })
        assertEquals(item, vm.selectedMovieItem.value)

        vm.closeMovieDetail()
        assertEquals(AppScreen.SEARCH, vm.currentScreen.value)
        vm.popNav()
        assertEquals(null, vm.popNav())
        assertEquals(AppScreen.CATALOG_HOME, vm.currentScreen.value)
        // A second finishIntro is ignored once the splash screen is gone.
        vm.finishIntro(AppScreen.QR_LOGIN)
        assertEquals(AppScreen.CATALOG_HOME, vm.currentScreen.value)
    }

    @Test
    fun playingAFilmOpensThePlayerOnItsTelegramFile() {
        signIn()
        chooseChannels(peliculas)
        val film = category(peliculas)!!.items.first { it.title == "El Gran Viaje" }
        vm.startPlayback(film.fileId, film.title, film.id, film.posterUrl, false, 0, film.chatId, film.messageId, film.fileSize, film.durationMs, film.rawFileName)
        waitFor("reproductor") { vm.currentScreen.value == AppScreen.PLAYER }
        val session = vm.activePlaybackSession.value!!
        assertEquals("tdfile://${film.fileId}?type=video%2Fmp4", session.videoUrl)
        assertEquals(film.id, session.mediaId)

        // A forum topic is not a file: it opens the series view instead.
        val show = MediaItem("${series}_topic_2", "Los Vecinos", "", "", "", chatId = series, topicId = 2, isForumTopic = true)
        vm.startPlayback(0, show.title, show.id, "", true, 2, series, 0L, isForumTopic = true)
        waitFor("serie") { vm.currentScreen.value == AppScreen.SERIES_DETAIL }
        waitFor("episodios") { vm.activeSeriesEpisodes.value.size == 3 }
        assertEquals(listOf(1, 2, 3), vm.activeSeriesEpisodes.value.map { it.episodeNumber })
    }

    @Test
    fun logoutReturnsToQrLoginAndClearsTheSession() {
        signIn()
        chooseChannels(peliculas)
        vm.logout(false)
        waitFor("QR tras cerrar sesión") { vm.currentScreen.value == AppScreen.QR_LOGIN }
        assertTrue(vm.categories.value.isEmpty())
        assertTrue(vm.selectedChannelIds.value.isEmpty())
        waitFor("sesión cerrada") { vm.telegramService.authState.value != TelegramAuthState.Authenticated }
    }

    @Test
    fun deletedMessageLeavesTheCatalogueAfterReconciliation() {
        signIn()
        chooseChannels(peliculas)
        // A film whose message is gone from the channel while Room still holds it.
        val goneId = "${peliculas}_${99L shl 20}"
        runBlocking {
            vm.channelMediaCacheDao.insertItems(listOf(ChannelMediaCacheEntity(goneId, peliculas, 99L shl 20, "Pelicula Borrada", "", fileId = 99, rawFileName = "Pelicula.Borrada.2001.mp4")))
        }
        waitFor("película borrada en el catálogo") { category(peliculas)!!.items.any { it.id == goneId } }

        var removed = -1
        vm.viewModelScope.launch(Dispatchers.IO) { removed = vm.reconcilePlainChannelDeletions(peliculas, "TeveFlipe Películas") }
        waitFor("reconciliación") { removed >= 0 }
        assertEquals(1, removed)
        assertFalse(category(peliculas)!!.items.any { it.id == goneId })
        assertTrue(runBlocking { vm.channelMediaCacheDao.getById(goneId)!!.isDeleted })
    }
}
