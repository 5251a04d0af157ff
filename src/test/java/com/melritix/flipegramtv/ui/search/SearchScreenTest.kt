package com.melritix.flipegramtv.ui.search

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telemetry.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class SearchScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val matrix = MediaItem("1", "Matrix", "Un programador descubre la verdad", "", "", releaseYear = "1999", cast = listOf("Keanu Reeves"))
    private val johnWick = MediaItem("2", "John Wick", "Un asesino retirado vuelve", "", "", releaseYear = "2014", cast = listOf("Keanu Reeves"))
    private val fiesta = MediaItem("3", "Fiesta de 1999", "Concierto de fin de siglo", "", "", releaseYear = "2021")
    private val dark = MediaItem("4", "Dark", "Viajes en el tiempo", "", "", releaseYear = "2017", isSeries = true)
    private val catalogue = listOf(MediaCategory("Películas", listOf(matrix, johnWick, fiesta)), MediaCategory("Series", listOf(dark)))

    // The profile the app falls back to when the store serves none (FetchUserProfile).
    private val fallbackProfile = UserProfile(telegramId = 777L, rol = "demo", estado = "activo")

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(5_000) { shows(text) }

    @Test
    fun vipOnlyFilterShowsTheProDialogForTheFallbackProfileAndSearchesByActorForAVip() {
        var profile by mutableStateOf(fallbackProfile)
        val filters = mutableListOf<String>()
        rule.setContent {
            SearchScreen(catalogue, profile, onItemClick = {}, onBack = {}, initialQuery = "keanu", onFilterChanged = { filters += it })
        }
        waitFor("No se encontraron resultados en tus canales activos")

        rule.onNodeWithText("Por Actor").performClick()
        rule.onNodeWithText("Este filtro requiere una cuenta PRO").assertExists()
        rule.onNodeWithText("Entendido").performClick()
        assertFalse(shows("Este filtro requiere una cuenta PRO"))
        assertTrue(filters.isEmpty())

        profile = UserProfile(telegramId = 42L, rol = "vip")
        rule.onNodeWithText("Por Actor").performClick()
        waitFor("2 resultado(s) encontrado(s)")
        assertFalse(shows("Este filtro requiere una cuenta PRO"))
        assertEquals(listOf("ACTOR"), filters)
        assertTrue(shows("Matrix") && shows("John Wick"))
    }

    @Test
    fun theFirstRecognizedPhraseBecomesTheQuery() {
        val queries = mutableListOf<String>()
        rule.setContent {
            SearchScreen(catalogue, fallbackProfile, onItemClick = {}, onBack = {}, onQueryChanged = { queries += it })
        }
        rule.onNodeWithText("🎤").performClick()

        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("matrix", "matrics"))
        activity.receiveResult(started.intent, Activity.RESULT_OK, spoken)

        waitFor("1 resultado(s) encontrado(s)")
        assertEquals(listOf("matrix"), queries)
        assertTrue(shows("Matrix"))
    }

    @Test
    fun theFreeFilterAsksForAllAndShowsTheProvidedResultsUnfiltered() {
        val filters = mutableListOf<String>()
        rule.setContent {
            SearchScreen(
                catalogue, fallbackProfile, onItemClick = {}, onBack = {}, initialQuery = "1999",
                initialFilter = "YEAR", onFilterChanged = { filters += it }, providedResults = listOf(matrix, fiesta)
            )
        }
        // A filter restored by name still narrows the provided results on screen.
        waitFor("1 resultado(s) encontrado(s)")
        assertTrue(shows("Matrix") && !shows("Fiesta de 1999"))

        rule.onNodeWithText("Todo").performClick()
        waitFor("2 resultado(s) encontrado(s)")
        assertEquals(listOf("ALL"), filters)
        assertTrue(shows("Matrix") && shows("Fiesta de 1999"))
    }

    @Test
    fun theMicReachedByTheRemoteIsDrawnFocusedAndDownWithoutResultsLeavesTheField() {
        isDebugInspectorInfoEnabled = true
        rule.setContent { SearchScreen(catalogue, fallbackProfile, onItemClick = {}, onBack = {}) }
        rule.waitForIdle()
        // Focus starts on the search pill; right reaches the mic, which turns cyan.
        rule.onNodeWithContentDescription("Buscar").performKeyInput { pressKey(Key.DirectionRight) }
        rule.waitForIdle()
        val mic = rule.onNodeWithText("🎤").fetchSemanticsNode()
        val backgrounds = mic.layoutInfo.getModifierInfo().map { it.modifier }.filterIsInstance<InspectableValue>()
            .filter { it.nameFallback == "background" }.map { it.valueOverride }
        assertTrue(Color(0xFF00E5FF) in backgrounds)

        // OK on the pill opens the field; a search without results.
        rule.onNodeWithContentDescription("Buscar").requestFocus()
        rule.onNodeWithContentDescription("Buscar").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
        rule.onNode(hasSetTextAction()).assertIsFocused()
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor("No se encontraron resultados en tus canales activos")
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.DirectionDown) }
        rule.waitForIdle()
        rule.onNode(hasSetTextAction()).assertIsNotFocused()
        rule.onNodeWithContentDescription("Buscar").assertIsFocused()
    }
}
