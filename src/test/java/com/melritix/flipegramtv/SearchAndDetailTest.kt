package com.melritix.flipegramtv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.tmdb.TmdbStandIns
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Search and the detail screens as the user reaches them from home, through MainActivity and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SearchAndDetailTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val standIns = TmdbStandIns()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: MainViewModel

    @After
    fun stop() {
        scenario.close()
        vm.clientManager.scope.cancel()
        vm.clientManager.closeClient()
        forgetInstance(TelegramClientManager::class.java)
        forgetInstance(RealTelegramService::class.java)
        standIns.stop()
        // The activity's view-model factory is a process singleton holding this test's app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun waitForScreen(screen: AppScreen) = waitFor { vm.currentScreen.value == screen }

    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = waitFor { shows(text) }

    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** The sample account signed in with its films and series channels chosen, started up to the home. */
    private fun startAtHome() {
        signInByPhone(TelegramClientManager.getInstance(ApplicationProvider.getApplicationContext()))
        ApplicationProvider.getApplicationContext<TeveFlipeApp>().getSharedPreferences("teveflipe_prefs", 0).edit()
            .putStringSet("selected_channel_ids", setOf("-1004010069172", "-1004457839581")).commit()
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = it.viewModel }
        rule.mainClock.autoAdvance = true
        waitForScreen(AppScreen.CATALOG_HOME)
        // Its films get their TMDB titles as the catalogue is enriched.
        waitForText("El gran viaje")
    }

    private fun openSearch() {
        rule.onNode(hasText("🔍") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitForScreen(AppScreen.SEARCH)
    }

    private fun openFromHome(title: String, screen: AppScreen) {
        rule.onAllNodes(hasText(title) and hasClickAction() and !hasText("▶"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForScreen(screen)
    }

    // ---- issue 14: search ----

    /** Presses the clickable node through its click action: the screen may still be settling its layout. */
    private fun press(matcher: SemanticsMatcher) = rule.onNode(matcher and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aTypedTitleShowsOnlyTheMatchingFilmsAndSeriesAndAVipFilterAsksForPro() {
        startAtHome()
        openSearch()
        // "rio" is in a film's title and in a series' title, and nowhere else.
        rule.onNode(hasSetTextAction()).performTextInput("rio")
        waitForText("2 resultado(s) encontrado(s)")
        rule.onNodeWithText("Rio De Plata").assertExists()
        rule.onNodeWithText("Misterio en el faro", ignoreCase = true).assertExists()

        press(hasText("Por Actor"))
        rule.onNodeWithText("Este filtro requiere una cuenta PRO").assertExists()
        assertEquals("ALL", vm.globalSearchFilterName)
    }

    @Test
    fun aSpokenTitleBecomesTheQueryAndItsResultOpensTheDetailThenBackReturnsToSearch() {
        startAtHome()
        openSearch()
        press(hasText("🎤"))
        scenario.onActivity {
            val activity = shadowOf(it)
            val recognizer = activity.nextStartedActivityForResult.intent
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.action)
            activity.receiveResult(recognizer, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("vecinos")))
        }
        waitForText("1 resultado(s) encontrado(s)")
        assertEquals("vecinos", vm.globalSearchQuery)

        rule.onAllNodes(hasText("Los Vecinos") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForScreen(AppScreen.SERIES_DETAIL)
        waitForText("Lista de Capítulos (3)")
        back()
        waitForScreen(AppScreen.SEARCH)
        waitForText("1 resultado(s) encontrado(s)")
    }

    // ---- issue 15: detail ----

    @Test
    fun aFilmShowsItsTmdbDataAndContinuesFromTheSavedPosition() {
        startAtHome()
        val film = vm.homeFeedState.value.allItems.first { it.title == "El gran viaje" }
        runBlocking {
            vm.db.watchProgressDao().saveProgress(WatchProgressEntity(film.id, film.title, lastPositionMs = 1_500, totalDurationMs = 3_000, chatId = film.chatId, messageId = film.messageId))
        }
        openFromHome("El gran viaje", AppScreen.MOVIE_DETAIL)
        waitForText("7.4 TMDb")
        rule.onNodeWithText("Lucía Ferrer").assertExists()
        waitForText("Continuar Viendo (50%)")
        press(hasText("Continuar Viendo (50%)"))
        // The session opens once the stand-in's file is ready to stream.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); vm.activePlaybackSession.value != null }
        assertEquals(1_500L, vm.activePlaybackSession.value!!.startPositionMs)
    }

    @Test
    fun aForumSeriesShowsItsSeasonsAndEpisodes() {
        startAtHome()
        openFromHome("Los Vecinos", AppScreen.SERIES_DETAIL)
        waitForText("Lista de Capítulos (3)")
        waitForText("Capítulo 1 • La junta")
    }

    private fun film() = vm.homeFeedState.value.allItems.first { it.title == "El gran viaje" }

    private fun onHome(id: String) = vm.categories.value.flatMap { it.items }.first { it.id == id }

    @Test
    fun aFavouriteAChosenPosterAndACorrectionFromTheDetailAreKeptForHome() {
        startAtHome()
        val film = film()
        openFromHome("El gran viaje", AppScreen.MOVIE_DETAIL)
        press(hasContentDescription("Añadir a Mi Lista"))
        waitFor { shows("En Mi Lista") || rule.onAllNodes(hasContentDescription("En Mi Lista")).fetchSemanticsNodes().isNotEmpty() }
        press(hasContentDescription("Cambiar Carátula"))
        waitFor {
            shows("Confirmar") && rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        press(hasText("Confirmar"))
        press(hasText("Sí"))
        waitFor { ShadowToast.getTextOfLatestToast() == "🖼️ Carátula actualizada" }
        waitFor { onHome(film.id).posterUrl == "${standIns.tmdb.imageBase}/w500/el-gran-viaje-poster.png" }
        // The poster dialog stays open after the choice; Back closes it.
        back()
        waitFor { !shows("Confirmar") }

        // The correction to the 2008 film of the same name brings its title and poster.
        press(hasContentDescription("Corregir Información"))
        waitFor { rule.onAllNodes(hasText("2008", substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        press(hasText("2008", substring = true))
        press(hasText("CORRECTO"))
        val corrected = "${standIns.tmdb.imageBase}/w500/el-gran-viaje-2008-poster.png"
        waitFor { vm.homeFeedState.value.homeCategories.any { row -> row.items.any { it.id == film.id && it.title == "El gran viaje" && it.posterUrl == corrected } } }
        // The open detail shows the corrected film's summary.
        waitForText("Una familia despistada pierde el avión y emprende unas vacaciones por carretera llenas de imprevistos.")
        back()
        waitForScreen(AppScreen.CATALOG_HOME)

        // Home shows what the detail saved.
        waitForText("El gran viaje")
        assertEquals(corrected, onHome(film.id).posterUrl)
        assertTrue(runBlocking { vm.favoriteDao.isFavoriteDirect(film.id) })
        assertEquals(corrected, ManualPosterManager.getManualPosterForItem(onHome(film.id), vm.app))
        // The host's save of the correction keeps the original title it chose.
        assertEquals("El gran viaje", ManualMetadataManager.getOverride(film.id)!!.originalTitle)
    }

    @Test
    fun aChosenPosterAndACorrectionFromTheSeriesDetailReplaceTheOpenSeries() {
        startAtHome()
        openFromHome("Los Vecinos", AppScreen.SERIES_DETAIL)
        waitForText("Lista de Capítulos (3)")
        val series = vm.activeSeriesItem.value!!
        // The dialog lists the current poster first; the one found for another series is chosen.
        press(hasText("Cambiar póster"))
        waitFor { shows("Confirmar") && rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasSetTextAction()).performTextReplacement("Capitán Brisa")
        press(hasText("🔎"))
        val posters = hasClickAction() and hasAnyAncestor(isDialog()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        waitFor { rule.onAllNodes(posters).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(posters)[1].performSemanticsAction(SemanticsActions.OnClick)
        press(hasText("Sí"))
        waitFor { ShadowToast.getTextOfLatestToast() == "🖼️ Carátula actualizada" }
        assertEquals("${standIns.tmdb.imageBase}/w500/capitan-brisa-poster.png", vm.activeSeriesItem.value!!.posterUrl)
        back()
        waitFor { !shows("Confirmar") }

        // The correction to that series brings its summary to the open detail.
        press(hasText("Corregir datos"))
        press(hasText("📺 Series"))
        rule.onNode(hasSetTextAction()).performTextReplacement("Capitán Brisa")
        press(hasText("Buscar"))
        waitFor { rule.onAllNodes(hasText("2018", substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        press(hasText("2018", substring = true))
        press(hasText("CORRECTO"))
        val summary = "Un capitán de barco de juguete navega por la bañera en busca de aventuras."
        waitFor { onHome(series.id).overview == summary }
        rule.onNodeWithText(summary).assertExists()
    }

    @Test
    fun theTrailerOpensWithTheTmdbVideoKeyAndASimilarTitleOpensItsOwnDetail() {
        startAtHome()
        openFromHome("El gran viaje", AppScreen.MOVIE_DETAIL)
        waitForText("Ver Tráiler")
        press(hasText("Ver Tráiler"))
        waitForText("Tráiler: El gran viaje")
        scenario.onActivity {
            val url = shadowOf(findWebView(it.window.decorView)!!).lastLoadedUrl
            assertTrue(url, url.startsWith("https://www.youtube.com/embed/gV1aJe62xYz?"))
        }
        back()
        waitFor { !shows("Tráiler: El gran viaje") }
        assertEquals(AppScreen.MOVIE_DETAIL, vm.currentScreen.value)

        // TMDB recommends "Noche en la ciudad", which the channel holds.
        waitForText("Noche en la ciudad")
        rule.onAllNodes(hasText("Noche en la ciudad") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor { vm.selectedMovieItem.value?.title == "Noche en la ciudad" }
        waitForText("Tomás Berrocal")
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
