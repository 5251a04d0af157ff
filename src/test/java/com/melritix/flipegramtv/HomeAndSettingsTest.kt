package com.melritix.flipegramtv

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.PosterManager
import com.melritix.flipegramtv.data.poster.PosterStatus
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.v2.StreamingConfig
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.openTestDatabase
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.putJson
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.data.tmdb.stopTmdb
import com.melritix.flipegramtv.ui.intro.IntroSoundManager
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TvSoundManager
import com.melritix.stubs.remote.RemoteStoreServer
import com.melritix.stubs.tmdb.TmdbServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.TdApi
import org.drinkless.tdlib.relistTopics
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToneGenerator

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
        openTestDatabase()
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
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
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
    private fun startAtHome(announcementSeen: Boolean = true, channels: Set<String> = setOf("-1004010069172", "-1004457839581")) {
        signInByPhone(TelegramClientManager.getInstance(app))
        prefs.edit().putStringSet("selected_channel_ids", channels).commit()
        if (announcementSeen) prefs.edit().putString("last_confirmed_announcement_id", "bienvenida-2026").commit()
        launch()
        waitFor { vm.currentScreen.value == AppScreen.CATALOG_HOME }
        waitForText("El Gran Viaje")
    }

    /** Starts MainActivity; the intro is composed, its effects not yet run. */
    private fun launch() {
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = it.viewModel }
        rule.mainClock.autoAdvance = true
    }

    /** A held OK key on the focused card, as the remote sends it (a repeat flagged as long press). */
    private fun longPress(text: String) {
        rule.onAllNodes(hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))[0].performSemanticsAction(SemanticsActions.RequestFocus)
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val window = activity.window.decorView
            val down = SystemClock.uptimeMillis()
            window.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
            window.dispatchKeyEvent(KeyEvent(down, down + 700, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
            window.dispatchKeyEvent(KeyEvent(down, down + 800, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        }
    }

    /** The remote's OK key on the focused control. */
    private fun pressOk() = press(KeyEvent.KEYCODE_DPAD_CENTER)

    /** A remote's key, pressed and released on the focused control. */
    private fun press(keyCode: Int) {
        scenario.onActivity { activity ->
            val window = activity.window.decorView
            val down = SystemClock.uptimeMillis()
            window.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0))
            window.dispatchKeyEvent(KeyEvent(down, down + 100, KeyEvent.ACTION_UP, keyCode, 0))
        }
        rule.waitForIdle()
    }

    /** A sidebar tab, by its icon (the sidebar comes first in the tree). */
    private fun tab(icon: String) = rule.onAllNodes(hasText(icon))[0].performClick()

    private fun openSettings(section: String) {
        tab("⚙️")
        waitForText(section)
        click(section, substring = true)
    }

    /** Selects the [index]th control showing [text], wherever the settings panel has scrolled. */
    private fun select(text: String, index: Int = 0, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring))[index].performSemanticsAction(SemanticsActions.OnClick)

    /** Gives the focus to the first control that shows [text], as the remote's arrows do. */
    private fun focus(text: String): SemanticsNode {
        rule.onAllNodes(hasText(text, substring = true))[0].performSemanticsAction(SemanticsActions.RequestFocus)
        rule.waitForIdle()
        return rule.onAllNodes(hasText(text, substring = true))[0].fetchSemanticsNode()
    }

    /** Values of the [name] modifiers (border, background) of [node] and of the layouts around it. */
    private fun modifierValues(node: SemanticsNode, name: String) =
        generateSequence(node.layoutInfo) { it.parentInfo }.flatMap { it.getModifierInfo() }.map { it.modifier }
            .filterIsInstance<InspectableValue>().filter { it.nameFallback == name }.map { it.valueOverride }.toList()

    // ---- Issue 12: tabs, see-all grid, context menu, continue watching ----

    @Test
    fun theFilmsTabShowsTheFilmsAndSeeAllNarrowsByLetter() {
        isDebugInspectorInfoEnabled = true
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
        // The grid screen lies on the app's background, not on the bare window.
        assertTrue(TeveBackground in modifierValues(rule.onAllNodes(hasText(row.title))[0].fetchSemanticsNode(), "background"))
        rule.onNodeWithText("O").performClick()
        waitFor { !shows("El Gran Viaje") }
        assertTrue(shows("Ojos De Verano"))
        assertFalse(shows("Rio De Plata"))
    }

    @Test
    fun seeAllOfARowAcrossChannelsKeepsItsFilms() {
        // The films channel and the classic action channel: the latest films row mixes both.
        startAtHome(channels = setOf("-1004010069172", "-1004296746003"))
        val row = vm.homeFeedState.value.homeCategories.first { it.id == "latest_movies" }
        assertTrue(row.items.map { it.chatId }.distinct().size > 1)
        scenario.onActivity { MainActivityCallback(it, 10).invoke(row) }
        waitFor { vm.currentScreen.value == AppScreen.VERTICAL_GRID }
        waitForText("${row.items.size} títulos")
        // A reload by one channel's rows would have replaced them by now.
        Thread.sleep(1_000)
        rule.waitForIdle()
        assertEquals(row.items.map { it.id }, vm.fullGridItems.value.map { it.id })
        assertFalse(vm.fullGridItems.value.any { it.isSeries } || shows("SERIE"))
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
        // The focused option's icon stays readable on its white background.
        waitFor { iconColor("▶") == Color.Black }
        click("Añadir a Favoritos")
        waitFor { rule.onAllNodes(myList).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theFocusOfACardWhoseRowGoesMovesToTheFilmInTheNextRow() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        startAtHome()
        val film = vm.homeFeedState.value.allMovies.first { it.title == "El Gran Viaje" }
        runBlocking {
            vm.favoriteDao.insertFavorite(FavoriteMovieEntity.fromMediaItem(film))
            vm.db.watchProgressDao().saveProgress(WatchProgressEntity(film.id, film.title, lastPositionMs = 2_000, totalDurationMs = 3_000))
        }
        // The home's first focus (the hero) comes first.
        waitFor { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Continue watching, then Mi Lista, then the films' row hold the film; a card that goes
        // leaves the focus to the window, which gives it to the sidebar's first tab.
        for ((row, option) in listOf("Continuar viendo" to "Quitar de «Continuar viendo»", "⭐ Mi Lista" to "Quitar de Favoritos")) {
            waitForText(row)
            longPress("El Gran Viaje")
            waitForText(option)
            click(option)
            waitFor { !shows(row) && rule.onAllNodes(isFocused() and hasText("El Gran Viaje", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun upFromTheFirstRowScrolledUnderTheHeroFocusesItsPlayButton() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        startAtHome()
        val play = isFocused() and hasText("▶ Reproducir")
        waitFor { rule.onAllNodes(play).fetchSemanticsNodes().isNotEmpty() }
        // DOWN scrolls the hero away and focuses the first row's card; UP brings the hero back.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor { rule.onAllNodes(play).fetchSemanticsNodes().isEmpty() && rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        press(KeyEvent.KEYCODE_DPAD_UP)
        waitFor { rule.onAllNodes(play).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun iconColor(icon: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onAllNodes(hasText(icon), useUnmergedTree = true)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts[0].layoutInput.style.color
    }

    @Test
    fun aPartlyWatchedFilmContinuesAtItsPosition() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        startAtHome()
        val film = vm.homeFeedState.value.allMovies.first { it.title == "El Gran Viaje" }
        // The home's first focus (the hero) comes first; then a card of a row takes it.
        waitFor { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        focus("Ojos De Verano")
        runBlocking { vm.db.watchProgressDao().saveProgress(WatchProgressEntity(film.id, film.title, lastPositionMs = 2_000, totalDurationMs = 3_000)) }
        waitForText("Continuar viendo")
        // The row that appears above keeps the focus where it was.
        waitFor { rule.onAllNodes(isFocused() and hasText("Ojos De Verano", substring = true)).fetchSemanticsNodes().isNotEmpty() }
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
    fun refreshingTheMetadataAsksOnce() {
        startAtHome()
        openSettings("Catálogo")
        waitForText("Refrescar carátulas y metadatos")
        click("Refrescar carátulas y metadatos", substring = true)
        waitForText("¿Deseas reiniciar")
        click("Refrescar")
        waitFor { ShadowToast.showedToast("🔄 Refrescando carátulas y metadatos con títulos limpios...") }
        assertFalse(shows("¿Deseas reiniciar"))
    }

    @Test
    fun aNewAccountsFirstChannelsFollowTheStoresList() {
        // The store switched the classic action channel off; the built-in list still holds it.
        putJson("${store.url}/channels/accion/active.json", "false")
        signInByPhone(TelegramClientManager.getInstance(app))
        launch()
        waitFor { vm.currentScreen.value == AppScreen.CATALOG_HOME && prefs.contains("selected_channel_ids") }
        // Films, series and the sagas forum: the first three of the store's active channels.
        assertEquals(setOf(-1004010069172L, -1004457839581L, -1004170022462L), vm.selectedChannelIds.value)
    }

    @Test
    fun theUpdateDialogShowsOnlyForANewerVersion() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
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

        // Once the installer has the APK, the dialog offers its buttons again, the update button focused for the remote.
        select("Actualizar Ahora", substring = true)
        waitFor { shadowOf(app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        waitFor { shows("Más Tarde") && !shows("Descargando") }
        waitFor { rule.onAllNodes(isFocused() and hasText("Actualizar Ahora", substring = true)).fetchSemanticsNodes().isNotEmpty() }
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

    @Test
    fun theInterfaceTogglesChangeSoundsThemesGlowBackgroundAndSidebar() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        isDebugInspectorInfoEnabled = true
        prefs.edit().putString("pref_cached_theme_json", """{"activeThemeId": "NAVIDAD", "name": "Navidad"}""").commit()
        startAtHome()
        assertEquals("NAVIDAD", SeasonalThemeManager.themeConfig.value.activeThemeId)
        openSettings("Interfaz")
        waitForText("Sonidos de navegación")

        // Navigation sounds: OK on the switch sounds and turns them off; the next OK is silent (and turns them on).
        focus("Sonidos de navegación")
        ShadowToneGenerator.reset()
        pressOk()
        waitFor { !prefs.getBoolean("pref_navigation_sounds", true) }
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertFalse(TvSoundManager.isSoundEnabled)
        pressOk()
        waitFor { prefs.getBoolean("pref_navigation_sounds", false) }
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        // Seasonal themes off: the classic theme replaces the cached one.
        click("Temas de temporada", substring = true)
        waitFor { !prefs.getBoolean(SeasonalThemeManager.PREF_KEY_ENABLED, true) }
        assertEquals("DEFAULT", SeasonalThemeManager.themeConfig.value.activeThemeId)

        // Focus glow: the focused control's border takes the chosen colour.
        select("Dorado", substring = true)
        waitFor { prefs.getString("pref_focus_glow", null) == "gold" }
        assertTrue(Color(0xFFFFD700) in modifierValues(focus("Dorado"), "border"))

        // OLED black: the home screen's background turns pure black.
        val sidebarTitle = rule.onAllNodes(hasText("TF"))[0].fetchSemanticsNode()
        assertFalse(Color.Black in modifierValues(sidebarTitle, "background"))
        select("Sí")
        waitFor { prefs.getBoolean("pref_oled_black", false) }
        waitFor { Color.Black in modifierValues(rule.onAllNodes(hasText("TF"))[0].fetchSemanticsNode(), "background") }

        // Drawer mode: "Siempre abierto" keeps the sidebar open with the content focused.
        select("Siempre abierto", substring = true)
        waitFor { prefs.getString("pref_drawer_mode", null) == "expanded" }
        assertEquals("expanded", vm.drawerMode.value)
        waitFor { rule.onAllNodes(hasText("TeveFlipe")).fetchSemanticsNodes().isNotEmpty() }

        // Intro sound off: the next start shows the intro without it.
        click("Sonido de introducción", substring = true)
        waitFor { !prefs.getBoolean("pref_intro_sound", true) }
        scenario.close()
        // The host's player knows the intro sound as a short clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.intro_sound}"), ShadowMediaPlayer.MediaInfo(100, 0))
        launch()
        assertEquals(AppScreen.SPLASH_LOADING, vm.currentScreen.value)
        rule.waitForIdle()
        assertNull(IntroSoundManager.mediaPlayer)
    }

    @Test
    fun onlyPersonalContentAndRawPersonalChannelsChangeTheRowsAndThePosters() {
        val tmdb = TmdbServer(File("stubs/tmdb/tmdb.json")).startServer()
        try {
            // A poster manager left by an earlier test holds that test's database.
            PosterManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            // The films channel and Marta's personal channel, at home before TMDB renames their films.
            startAtHome(channels = setOf("-1004010069172", "-1001700000005"))
            TmdbRepository.apiBase = tmdb.apiBase
            TmdbRepository.imageBase = tmdb.imageBase
            val rowTitles = { vm.homeFeedState.value.homeCategories.flatMap { it.items }.map { it.title } }
            waitFor { "Vacaciones" in rowTitles() }
            openSettings("Catálogo")
            waitForText("Solo contenido personal")
            // The Sí/No rows: incomplete series, only personal content, raw personal channels.
            select("Sí", 1)
            waitFor { prefs.getBoolean("pref_only_personal_content", false) }
            waitFor { rowTitles().none { it.equals("El Gran Viaje", ignoreCase = true) } }
            assertTrue("Vacaciones" in rowTitles())

            // With raw personal channels off, a personal video gets its TMDB poster.
            select("No", 2)
            waitFor { !prefs.getBoolean("pref_raw_personal_channels", true) }
            val poster = PosterManager.getInstance(app).getPosterState(MediaItem("-1001700000003_3", "Silencio.2015.mp4", "", "", "", chatId = -1001700000003L))
            waitFor { poster.value.status == PosterStatus.TMDB_READY }
        } finally {
            stopTmdb(tmdb)
        }
    }

    @Test
    fun streamingV2AndTheExternalPlayerChoosePlayerAndServer() {
        startAtHome()
        val film = vm.homeFeedState.value.allMovies.first { it.title == "El Gran Viaje" }
        assertTrue(runBlocking { vm.resolveStreamUrl(film) }.startsWith("tdfile://"))
        openSettings("Reproducción")
        waitForText("Motor de streaming v2")
        // Every player can be seen and chosen: the options share the row.
        for (player in listOf("Preguntar siempre", "VLC", "Just Player", "Nova Player", "MX Player")) {
            assertTrue(player, rule.onAllNodes(hasText(player, substring = true))[0].fetchSemanticsNode().size.width > 0)
        }
        click("Motor de streaming v2", substring = true)
        waitFor { !StreamingConfig.isV2Enabled(app) }
        // Without v2 the film is served by the first local server, for the player of http streams.
        val url = runBlocking { vm.resolveStreamUrl(film) }
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/stream?file_id=${film.fileId}"))

        select("Nova Player", substring = true)
        waitFor { prefs.getString("pref_external_player", null) == "nova" }
        scenario.onActivity { it.openInExternalPlayer(url, film.title, 0L) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals("org.courville.nova", started.`package`)
        assertEquals(url, started.dataString)
        // The app counts as handing off to the player until it comes back; the next test starts without.
        MainActivity.isExternalPlayerActive = false
        LocalStreamingServerV2.isExternalPlaybackActive = false
    }

    @Test
    fun lowRamModeSizesTheImageCaches() {
        startAtHome()
        // Robolectric's device has a small app heap: low-RAM mode is on until the user says no.
        assertEquals(16 * 1024 * 1024, app.newImageLoader().memoryCache!!.maxSize)
        openSettings("Sistema")
        waitForText("Modo de poca memoria")
        // The Sí/No rows: cleaning on exit, low-RAM mode.
        select("No", 1)
        waitFor { prefs.contains("pref_low_ram_mode") }
        assertEquals(48 * 1024 * 1024, app.newImageLoader().memoryCache!!.maxSize)
    }

    // ---- Issue 24: a doubtful forum sweep is confirmed on screen ----

    private val series = -1004457839581L

    private fun inRows(title: String) = vm.categories.value.flatMap { it.items }.any { it.chatId == series && it.title == title }

    private fun topicDeleted(topicId: Int) = runBlocking { vm.channelMediaCacheDao.getById("${series}_topic_$topicId")!!.isDeleted }

    /**
     * The series forum synced at the start; then Capitán Brisa leaves the forum's topic list while
     * Telegram still answers for it. The next sync, which also sweeps the old topics the app keeps
     * for this forum, finds most of them gone but one not for sure, and asks.
     */
    private fun syncWithATopicOffTheList(answer: String) {
        startAtHome()
        waitFor { inRows("Capitán Brisa") }
        try {
            vm.telegramService.client!!.execute(TdApi.RemoveTopicFromList(series, TdApi.TopicListMain(), 4))
            openSettings("Sistema")
            waitForText("Sincronizar ahora")
            click("Sincronizar ahora", substring = true)
            waitForText("⚠️ Confirmar Limpieza de Canal")
            assertTrue(shows("temas eliminados en Telegram (TeveFlipe Series). ¿Deseas quitarlos del catálogo?"))
            click(answer)
            waitFor { !shows("Confirmar Limpieza de Canal") }
        } finally {
            relistTopics(series)
        }
    }

    @Test
    fun confirmingTheForumCleanupRemovesTheTopic() {
        syncWithATopicOffTheList("Quitar")
        waitFor { inRows("Los Vecinos") && !inRows("Capitán Brisa") }
        assertTrue(topicDeleted(4))
    }

    @Test
    fun cancellingTheForumCleanupKeepsTheTopic() {
        syncWithATopicOffTheList("Cancelar")
        waitFor { !vm.isManualSyncing.value }
        assertFalse(topicDeleted(4))
    }
}
