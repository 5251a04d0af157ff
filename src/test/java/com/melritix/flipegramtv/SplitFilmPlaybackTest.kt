package com.melritix.flipegramtv

import android.net.Uri
import android.os.Looper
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
import com.melritix.flipegramtv.data.stream.SAGAS_CHAT_ID
import com.melritix.flipegramtv.data.stream.forgetInstance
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A film split in parts, as the sagas forum holds it, played from the app: the saga's card opens
 * its detail, whose file button starts the built-in player on the parts joined through tdjoin://.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SplitFilmPlaybackTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var store: RemoteStoreServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: MainViewModel

    @Before
    fun startSignedInToHome() {
        store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
        SeasonalThemeManager.baseUrl = store.url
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
        waitUntil("QR o contraseña") { manager.authState.value.let { it is TelegramAuthState.QrCodeReady || it is TelegramAuthState.PasswordRequested || it == TelegramAuthState.Authenticated } }
        if (manager.authState.value is TelegramAuthState.QrCodeReady) {
            signInByPhone(manager)
        } else if (manager.authState.value is TelegramAuthState.PasswordRequested) {
            manager.sendPassword("palomitas")
            waitUntil("sesión") { manager.authState.value == TelegramAuthState.Authenticated }
        }
        ApplicationProvider.getApplicationContext<TeveFlipeApp>().getSharedPreferences("teveflipe_prefs", 0).edit()
            .putStringSet("selected_channel_ids", setOf(SAGAS_CHAT_ID.toString())).commit()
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
        WatchProgressDatabase.getDatabase(app).close()
        forgetInstance(WatchProgressDatabase::class.java)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (staticField(Class.forName("org.drinkless.tdlib.SampleAccount"), "LOADED").get(null) as MutableMap<*, *>).clear()
        (staticField(SeasonalThemeManager::class.java, "realtimeJob").get(null) as Job?)?.cancel()
        staticField(SeasonalThemeManager::class.java, "isInitialized").setBoolean(null, false)
    }

    private fun staticField(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /** Moves the main looper and the Compose clock on together until [condition]. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Tiempo agotado en ${vm.currentScreen.value}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(10)
        }
    }

    private fun player(): Player? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var found: Player? = null
        scenario.onActivity { found = find(it.window.decorView)?.player }
        return found
    }

    @Test
    fun aSagaFilmInTwoPartsPlaysThroughItsJoinedParts() {
        val saga = { vm.categories.value.flatMap { it.items }.firstOrNull { it.chatId == SAGAS_CHAT_ID && it.title == "La Travesía" } }
        waitFor { saga() != null }
        scenario.onActivity { MainActivityCallback(it, 2).invoke(saga()!!) }
        waitFor { vm.currentScreen.value == AppScreen.SERIES_DETAIL && vm.activeSeriesEpisodes.value.isNotEmpty() }
        // The saga's first film, La travesía, comes in two parts; its file plays in the app's player.
        waitFor { rule.onAllNodes(hasText("Archivos")).fetchSemanticsNodes().isNotEmpty() }
        // Pressed through its click action: the detail may still be settling its layout.
        rule.onAllNodes(hasText("Archivos") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor { vm.currentScreen.value == AppScreen.PLAYER }
        waitFor { player()?.playbackState == Player.STATE_READY }
        val url = Uri.parse(vm.activePlaybackSession.value!!.videoUrl)
        assertEquals("tdjoin", url.scheme)
        assertEquals(listOf("tdfile://8", "tdfile://9"), url.getQueryParameters("p"))
        assertEquals(6820L + 6818L, url.getQueryParameters("s").sumOf { it.toLong() })
        // The joined parts play as the whole film, 4 s long.
        assertEquals(4000L, player()!!.duration / 100 * 100)
    }
}
