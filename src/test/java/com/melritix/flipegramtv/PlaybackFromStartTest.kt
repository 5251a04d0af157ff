package com.melritix.flipegramtv

import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.SAGAS_CHAT_ID
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.openTestDatabase
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.stream.waitFor as waitUntil
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.stubs.remote.RemoteStoreServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Playback as the started app reaches it: a film's detail Play opens the PLAYER screen, whose
 * built-in player reads the stand-in's file, and BACK returns to the detail; a saga's film split
 * in parts plays through tdjoin://.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlaybackFromStartTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var store: RemoteStoreServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: MainViewModel

    @Before
    fun startSignedInToHome() {
        openTestDatabase()
        store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
        SeasonalThemeManager.baseUrl = store.url
        // The stand-in account as its data gives it, whatever an earlier test did with it.
        (staticField(Class.forName("org.drinkless.tdlib.SampleAccount"), "LOADED").get(null) as MutableMap<*, *>).clear()
        // A Telegram manager that an earlier test stopped and left behind gives way to a fresh one.
        val teveFlipe = TeveFlipeApp.instance
        if (!teveFlipe.clientManager.scope.isActive) {
            forgetInstance(TelegramClientManager::class.java)
            forgetInstance(RealTelegramService::class.java)
            teveFlipe.clientManager = TelegramClientManager.getInstance(teveFlipe)
            teveFlipe.telegramService = RealTelegramService.getInstance(teveFlipe)
        }
        val manager = TelegramClientManager.getInstance(ApplicationProvider.getApplicationContext())
        // The app's start may outlast the stand-in's QR delay: the "other device" then has
        // confirmed the QR login and only the password is left.
        waitUntil("QR o contraseña") { manager.authState.value.let { it is TelegramAuthState.QrCodeReady || it is TelegramAuthState.PasswordRequested || it == TelegramAuthState.Authenticated } }
        if (manager.authState.value == TelegramAuthState.Authenticated) {
            // Signed in already.
        } else if (manager.authState.value is TelegramAuthState.QrCodeReady) {
            signInByPhone(manager)
        } else {
            manager.sendPassword("palomitas")
            waitUntil("sesión") { manager.authState.value == TelegramAuthState.Authenticated }
        }
        // The films channel and the sagas channel, which holds the split films.
        ApplicationProvider.getApplicationContext<TeveFlipeApp>().getSharedPreferences("teveflipe_prefs", 0).edit()
            .putStringSet("selected_channel_ids", setOf("-1004010069172", "-1004170022462")).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = it.viewModel }
        waitFor { vm.currentScreen.value == AppScreen.CATALOG_HOME }
    }

    @After
    fun stop() {
        scenario.close()
        store.stop()
        val app = ApplicationProvider.getApplicationContext<TeveFlipeApp>()
        listOfNotNull(app.streamingServer8080, app.streamingServerV2).forEach { it.stop() }
        vm.clientManager.scope.cancel()
        vm.clientManager.closeClient()
        forgetInstance(TelegramClientManager::class.java)
        forgetInstance(RealTelegramService::class.java)
        // Process singletons the start touched, left as MainActivityStartTest leaves them.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (staticField(Class.forName("org.drinkless.tdlib.SampleAccount"), "LOADED").get(null) as MutableMap<*, *>).clear()
        (staticField(SeasonalThemeManager::class.java, "realtimeJob").get(null) as Job?)?.cancel()
        staticField(SeasonalThemeManager::class.java, "isInitialized").setBoolean(null, false)
    }

    private fun staticField(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Moves the main looper (the player's and the view model's clock) and the Compose clock on
     * together, giving the player's threads time to run, until [condition].
     */
    private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Tiempo agotado en ${vm.currentScreen.value}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(10)
        }
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty()

    private fun player(): Player? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var found: Player? = null
        scenario.onActivity { found = find(it.window.decorView)?.player }
        return found
    }

    /** Opens [item]'s detail as its home card does and presses the detail's [playLabel]. */
    private fun playFromDetail(item: () -> MediaItem?, playLabel: String) {
        waitFor { vm.currentScreen.value == AppScreen.MOVIE_DETAIL || item() != null }
        if (vm.currentScreen.value == AppScreen.CATALOG_HOME) {
            val card = item()!!
            scenario.onActivity { MainActivityCallback(it, 2).invoke(card) }
            waitFor { vm.currentScreen.value == AppScreen.MOVIE_DETAIL }
        }
        waitFor { shown(playLabel) }
        // Pressed through its click action: the detail may still be settling its layout.
        rule.onAllNodes(hasText(playLabel, substring = true) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor { vm.currentScreen.value == AppScreen.PLAYER }
        waitFor { player()?.playbackState == Player.STATE_READY }
    }

    private fun pressKey(keyCode: Int) = scenario.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun detailPlayPlaysTheFilmAndBackSavesWhereItWasLeftForTheNextPlay() {
        val film = { vm.categories.value.flatMap { it.items }.firstOrNull { it.title == "El Gran Viaje" } }
        playFromDetail(film, "Reproducir")
        val mediaId = vm.activePlaybackSession.value!!.mediaId
        assertTrue(vm.activePlaybackSession.value!!.videoUrl.startsWith("tdfile://1"))
        assertEquals(3000L, player()!!.duration / 100 * 100)
        waitFor { player()!!.currentPosition > 1500L }
        // Paused, the player shows the film's title over the progress bar.
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        waitFor { shown("El Gran Viaje") }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { vm.currentScreen.value == AppScreen.MOVIE_DETAIL }
        val dao = WatchProgressDatabase.getDatabase(ApplicationProvider.getApplicationContext()).watchProgressDao()
        waitFor { runBlocking { dao.getProgress(mediaId) } != null }
        val saved = runBlocking { dao.getProgress(mediaId) }!!.lastPositionMs
        assertTrue(saved > 1500L)
        // The play button starts from the view model's history, a flow of its own on the database.
        waitFor { vm.watchHistory.value.any { it.mediaId == mediaId } }
        // The detail now offers to go on, and going on starts there.
        playFromDetail(film, "Continuar Viendo")
        assertEquals(saved, vm.activePlaybackSession.value!!.startPositionMs)
        assertTrue(player()!!.currentPosition in saved until saved + 500L)
    }

    @Test
    fun aSagaFilmInTwoPartsPlaysThroughItsJoinedParts() {
        // Waits of up to a minute, for the saga detail and the parts it joins.
        val saga = { vm.categories.value.flatMap { it.items }.firstOrNull { it.chatId == SAGAS_CHAT_ID && it.title == "La Travesía" } }
        waitFor(60_000) { saga() != null }
        scenario.onActivity { MainActivityCallback(it, 2).invoke(saga()!!) }
        // The fetched list, not the cached one shown first, which may begin with the saga's own card.
        waitFor(60_000) { vm.currentScreen.value == AppScreen.SERIES_DETAIL && vm.activeSeriesEpisodes.value.isNotEmpty() && !vm.isLoadingEpisodes.value }
        // The saga's first film, La travesía, comes in two parts; its file plays in the app's player.
        waitFor(60_000) { rule.onAllNodes(hasText("Archivos")).fetchSemanticsNodes().isNotEmpty() }
        // Pressed through its click action: the detail may still be settling its layout.
        rule.onAllNodes(hasText("Archivos") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor(60_000) { vm.currentScreen.value == AppScreen.PLAYER }
        waitFor(60_000) { player()?.playbackState == Player.STATE_READY }
        val url = Uri.parse(vm.activePlaybackSession.value!!.videoUrl)
        assertEquals("tdjoin", url.scheme)
        assertEquals(listOf("tdfile://8", "tdfile://9"), url.getQueryParameters("p"))
        assertEquals(6820L + 6818L, url.getQueryParameters("s").sumOf { it.toLong() })
        // The joined parts play as the whole film, 4 s long.
        assertEquals(4000L, player()!!.duration / 100 * 100)
    }
}
