package com.melritix.flipegramtv

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.putJson
import com.melritix.stubs.remote.RemoteStoreServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The home screen and its settings and dialogs, through MainActivity from a signed-in start. The
 * rule's effects run on a queued test dispatcher, as the app's run on the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class HomeAndSettingsTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var store: RemoteStoreServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: MainViewModel
    private val app get() = ApplicationProvider.getApplicationContext<TeveFlipeApp>()
    private val prefs get() = app.getSharedPreferences("teveflipe_prefs", 0)

    @Before
    fun startStore() {
        // A database that a coroutine of an earlier test reopened was closed with that test's environment.
        forgetInstance(WatchProgressDatabase::class.java)
        store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
    }

    @After
    fun stop() {
        scenario.close()
        store.stop()
        vm.clientManager.scope.cancel()
        vm.clientManager.closeClient()
        forgetInstance(TelegramClientManager::class.java)
        forgetInstance(RealTelegramService::class.java)
        WatchProgressDatabase.getDatabase(app).close()
        forgetInstance(WatchProgressDatabase::class.java)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = waitFor { shows(text) }

    private fun click(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring))[0].performClick()

    /**
     * The sample account signed in with its films and series channels chosen, started up to the
     * home; [announcementSeen] marks the store's welcome announcement as already confirmed.
     */
    private fun startAtHome(announcementSeen: Boolean = true) {
        signInByPhone(TelegramClientManager.getInstance(app))
        prefs.edit().putStringSet("selected_channel_ids", setOf("-1004010069172", "-1004457839581")).commit()
        if (announcementSeen) prefs.edit().putString("last_confirmed_announcement_id", "bienvenida-2026").commit()
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = it.viewModel }
        rule.mainClock.autoAdvance = true
        waitFor { vm.currentScreen.value == AppScreen.CATALOG_HOME }
        waitForText("El Gran Viaje")
    }

    /** A held OK key on the focused card, as the remote sends it (a repeat flagged as long press). */
    private fun longPress(text: String) {
        rule.onAllNodes(hasText(text))[0].performSemanticsAction(SemanticsActions.RequestFocus)
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val window = activity.window.decorView
            val down = SystemClock.uptimeMillis()
            window.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
            window.dispatchKeyEvent(KeyEvent(down, down + 700, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
            window.dispatchKeyEvent(KeyEvent(down, down + 800, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        }
    }

    /** A sidebar tab, by its icon (the sidebar comes first in the tree). */
    private fun tab(icon: String) = rule.onAllNodes(hasText(icon))[0].performClick()

    private fun openSettings(section: String) {
        tab("⚙️")
        waitForText(section)
        click(section, substring = true)
    }

    // ---- Issue 12: tabs, see-all grid, context menu, continue watching ----

    @Test
    fun theFilmsTabShowsTheFilmsAndSeeAllNarrowsByLetter() {
        startAtHome()
        tab("🎬")
        waitForText("Ojos De Verano")
        assertTrue(shows("5 títulos"))
        assertFalse(shows("Los Vecinos"))

        // The sample rows are shorter than the 15 items that show a "Ver todo" card: its action (10) is called.
        val row = vm.homeFeedState.value.homeCategories.first { cat -> cat.items.any { it.title == "El Gran Viaje" } }
        scenario.onActivity { MainActivityCallback(it, 10).invoke(row) }
        waitFor { vm.currentScreen.value == AppScreen.VERTICAL_GRID }
        waitForText("Ojos De Verano")
        rule.onNodeWithText("O").performClick()
        waitFor { !shows("El Gran Viaje") }
        assertTrue(shows("Ojos De Verano"))
        assertFalse(shows("Rio De Plata"))
    }

    @Test
    fun aLongPressAddsAFavouriteThatShowsInMyList() {
        // A TV is never in touch mode: its cards take the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        startAtHome()
        val myList = hasText("⭐ Mi Lista")
        assertTrue(rule.onAllNodes(myList).fetchSemanticsNodes().isEmpty())
        longPress("El Gran Viaje")
        waitForText("Añadir a Favoritos")
        click("Añadir a Favoritos")
        waitFor { rule.onAllNodes(myList).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPartlyWatchedFilmContinuesAtItsPosition() {
        startAtHome()
        val film = vm.homeFeedState.value.allMovies.first { it.title == "El Gran Viaje" }
        runBlocking { vm.db.watchProgressDao().saveProgress(WatchProgressEntity(film.id, film.title, lastPositionMs = 2_000, totalDurationMs = 3_000)) }
        waitForText("Continuar viendo")
        // The continue card is the first card that holds the title.
        rule.onAllNodes(hasText("El Gran Viaje"))[0].performClick()
        waitForText("Continuar desde 0:02")
        click("Continuar desde 0:02")
        waitFor { vm.activePlaybackSession.value != null }
        assertEquals(film.id, vm.activePlaybackSession.value!!.mediaId)
        assertEquals(2_000L, vm.activePlaybackSession.value!!.startPositionMs)
    }

    // ---- Issue 13: settings and the app's dialogs ----

    @Test
    fun hidingIncompleteSeriesIsStoredAndRemovesOneFromTheRows() {
        // The app's pilot check found no first episode for Capitán Brisa (topic 4).
        prefs.edit().putBoolean("pref_hide_incomplete_series", false).putBoolean("pref_has_pilot_4", false).commit()
        startAtHome()
        waitForText("Capit")
        openSettings("Catálogo")
        waitForText("Ocultar series incompletas")
        click("Sí")
        waitFor { prefs.getBoolean("pref_hide_incomplete_series", false) }
        tab("🏠")
        waitForText("Los Vecinos")
        assertFalse(shows("Capit"))
    }

    @Test
    fun theUpdateDialogShowsOnlyForANewerVersion() {
        startAtHome()
        openSettings("Sistema")
        waitForText("Buscar actualizaciones")
        click("Buscar actualizaciones", substring = true)
        waitFor { ShadowToast.showedToast("✅ Tienes la última versión instalada.") }
        assertFalse(shows("Nueva Versión Disponible"))

        putJson("${store.url}/app_update.json", """{"versionCode": 2, "versionName": "1.1", "changelog": "Mejoras", "apkUrl": "${store.url}/teveflipe-update.apk"}""")
        click("Buscar actualizaciones", substring = true)
        waitForText("Nueva Versión Disponible")
        assertTrue(shows("TeveFlipe v1.1"))
    }

    @Test
    fun backOnHomeAsksToExitAndCleansTheCache() {
        startAtHome()
        // Cleaning on exit is on unless the user turned it off.
        val cached = File(app.cacheDir, "image_cache/poster.bin").apply { parentFile!!.mkdirs(); writeText("x") }
        // The first back leaves the content for the sidebar, the next one asks.
        repeat(2) { if (!shows("¿Salir de la aplicación?")) scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        waitForText("¿Salir de la aplicación?")
        click("Salir")
        waitFor { !cached.exists() }
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun theGlobalAnnouncementShowsOnce() {
        startAtHome(announcementSeen = false)
        waitForText("¡Bienvenido a TeveFlipe!")
        click("Entendido")
        waitFor { !shows("¡Bienvenido a TeveFlipe!") }
        vm.checkGlobalAnnouncement()
        Thread.sleep(500)
        rule.waitForIdle()
        assertNull(vm.activeGlobalAnnouncement.value)
        assertFalse(shows("¡Bienvenido a TeveFlipe!"))
    }
}
