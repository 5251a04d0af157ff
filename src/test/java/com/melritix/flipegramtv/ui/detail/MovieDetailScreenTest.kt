package com.melritix.flipegramtv.ui.detail

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.poster.PosterManager
import com.melritix.flipegramtv.data.tmdb.TmdbStandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowToast

/** The film detail against the TMDB stand-in, with the film as the Telegram stand-in's catalogue holds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class MovieDetailScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val standIns = TmdbStandIns()

    @After
    fun stop() = standIns.stop()

    private val film = MediaItem(
        "-1004010069172_2", "El.Gran.Viaje.1962.mp4", "", "", "", chatId = -1004010069172L,
        channelName = "TeveFlipe Películas", durationMs = 104 * 60_000L, rawFileName = "El.Gran.Viaje.1962.1080p.Latino.AC3.mp4"
    )
    private val otherFilm = MediaItem("-1004296746003_3", "Ojos.De.Verano.1971.mp4", "", "", "", chatId = -1004296746003L)
    private val played = mutableListOf<MediaItem>()
    private val opened = mutableListOf<MediaItem>()
    private val corrected = mutableListOf<MediaItem>()

    private fun showDetail(onPosterChanged: ((String) -> Unit)? = null) = rule.setContent {
        MovieDetailScreen(film, listOf(film, otherFilm), { played += it }, null, { opened += it }, onPosterChanged, { corrected += it }, {}, 0)
    }

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Presses the clickable node through its click action: the screen may still be settling its layout. */
    private fun press(matcher: SemanticsMatcher) = rule.onNode(matcher and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aFilmShowsItsTmdbDataBadgesAndSimilarTitles() {
        showDetail()
        waitFor("7.4 TMDb")
        rule.onNodeWithText("Aventura").assertExists()
        rule.onNodeWithText("Lucía Ferrer").assertExists()
        rule.onNodeWithText("Andrés Molina, Carmen Ruiz").assertExists()
        // Badges from the file name; the duration stays in the line above them.
        rule.onNodeWithText("1 h 44 min").assertExists()
        rule.onNodeWithText("5.1").assertExists()
        rule.onNodeWithText("Latino • 1080p").assertExists()

        // TMDB recommends "Ojos de verano", which the library holds.
        waitFor("Ojos.De.Verano.1971.mp4")
        rule.onNodeWithText("Ojos.De.Verano.1971.mp4").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf(otherFilm), opened)
    }

    @Test
    fun theTrailerOpensItsOverlayWithTheTmdbVideoKey() {
        showDetail()
        waitFor("Ver Tráiler")
        press(hasText("Ver Tráiler"))
        waitFor("Tráiler: El.Gran.Viaje.1962.mp4")
        val webView = findWebView(rule.activity.window.decorView)!!
        assertTrue(shadowOf(webView).lastLoadedUrl, shadowOf(webView).lastLoadedUrl.startsWith("https://www.youtube.com/embed/gV1aJe62xYz?"))

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Tráiler: El.Gran.Viaje.1962.mp4").assertDoesNotExist()
    }

    @Test
    fun aChosenPosterIsKeptAndPlayedWith() {
        val context = rule.activity.applicationContext
        // The host stores the choice as MainViewModel.updateItemPoster does.
        showDetail { PosterManager.getInstance(context).updatePosterManually(film, it) }
        press(hasContentDescription("Cambiar Carátula"))
        rule.waitUntil(30_000) {
            rule.onAllNodesWithText("Confirmar").fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        press(hasText("Confirmar"))
        press(hasText("Sí"))
        rule.waitForIdle()
        assertEquals("🖼️ Carátula actualizada", ShadowToast.getTextOfLatestToast())

        // The first poster TMDB offers is the one confirmed; it outlives a restart of the app.
        val chosen = "${standIns.tmdb.imageBase}/w500/el-gran-viaje-poster.png"
        standIns.forgetManagers()
        assertEquals(chosen, ManualPosterManager.getManualPosterForItem(film, context))
        press(hasText("Reproducir"))
        assertEquals(chosen, played.single().posterUrl)
    }

    @Test
    fun aSpokenTitleFindsTheProductionThatCorrectsTheFilm() {
        showDetail()
        press(hasContentDescription("Corregir Información"))
        // The dialog's own first search has answered: the last answer to arrive is the one shown.
        waitFor("2008 • Terminado")
        press(hasContentDescription("Buscar por voz"))
        val activity = shadowOf(rule.activity)
        val recognizer = activity.nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Noche en la ciudad"))
        rule.runOnUiThread { activity.receiveResult(recognizer, Activity.RESULT_OK, spoken) }

        waitFor("1958 • Terminado")
        press(hasText("1958 • Terminado"))
        press(hasText("CORRECTO"))
        waitFor("Tomás Berrocal")
        rule.onNodeWithText("7.1 TMDb").assertExists()
        // The host hears of it once the corrected film's trailer has been looked up.
        rule.waitUntil(30_000) { corrected.isNotEmpty() }
        assertEquals("Noche en la ciudad", corrected.single().title)
        standIns.forgetManagers()
        assertEquals(9102, ManualMetadataManager.getOverride(film.id, rule.activity)!!.tmdbId)
    }

    /** A remote key, to the focused node of the top window (the dialog's over the detail's). */
    private fun key(key: Key) = rule.onAllNodes(isFocused()).onLast().performKeyInput { pressKey(key) }

    @Test
    fun theRemoteReachesACorrectionResultAndConfirmsIt() {
        showDetail()
        press(hasContentDescription("Corregir Información"))
        waitFor("2008 • Terminado")
        // From the search button down through the tabs to the results, the 2008 film picked.
        rule.onNodeWithText("Buscar").performSemanticsAction(SemanticsActions.RequestFocus)
        key(Key.DirectionDown)
        key(Key.DirectionDown)
        rule.onNodeWithText("1962 • Terminado").assertIsFocused()
        ShadowToneGenerator.reset()
        key(Key.DirectionDown)
        // Moving onto a result sounds the move tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        key(Key.DirectionCenter)
        waitFor("CORRECTO")
        key(Key.DirectionLeft)
        key(Key.DirectionCenter)
        rule.waitUntil(30_000) { corrected.isNotEmpty() }
        rule.onNodeWithText("Julián Pardo").assertExists()
        assertEquals(9114, ManualMetadataManager.getOverride(film.id, rule.activity)!!.tmdbId)
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
