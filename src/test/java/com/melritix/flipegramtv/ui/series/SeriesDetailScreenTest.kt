package com.melritix.flipegramtv.ui.series

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.tmdb.TmdbStandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The series detail with the episodes of the Telegram stand-in's forum topic, against the TMDB stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h2000dp")
class SeriesDetailScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val standIns = TmdbStandIns()

    @After
    fun stop() = standIns.stop()

    private val chatId = -1004457839581L
    private val series = MediaItem(
        "${chatId}_t2", "Los Vecinos (2021)", "", "", "", isSeries = true, channelName = "TeveFlipe Series",
        chatId = chatId, isForumTopic = true, topicId = 2
    )

    private fun episode(messageId: Long, season: Int, number: Int) = "Los.Vecinos.S0${season}E0$number.mp4".let {
        EpisodeItem("${chatId}_$messageId", chatId, messageId, 2, messageId.toInt(), number, it, it, 1_000_000L, 2, "2 s")
    }

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Presses the clickable node through its click action: the screen may still be settling its layout. */
    private fun press(matcher: SemanticsMatcher) = rule.onNode(matcher and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aSeriesShowsItsSeasonsAndTheirTmdbEpisodes() {
        val episodes = listOf(episode(3, 1, 1), episode(4, 1, 2), episode(5, 1, 3), episode(6, 2, 1))
        val played = mutableListOf<EpisodeItem>()
        rule.setContent {
            SeriesDetailScreen(series, episodes, emptyList(), false, 4, { played += it }, {}, {}, {}, {}, {}, 0)
        }
        rule.onNodeWithText("4 Capítulos").assertExists()
        rule.onNodeWithText("Temporada 2 (1)").assertExists()
        waitFor("Capítulo 2 • El ascensor")
        rule.onNodeWithText("Capítulo 1 • La junta").assertExists()
        rule.onNodeWithText("Capítulos - Temporada 1 (3)").assertExists()

        press(hasText("Temporada 2 (1)"))
        waitFor("Capítulo 1 • Nuevos inquilinos")
        rule.onNodeWithText("Capítulo 1 • La junta").assertDoesNotExist()
        press(hasText("Capítulo 1 • Nuevos inquilinos"))
        assertEquals(listOf(episodes[3]), played)
    }

    @Test
    fun aSagaListsEachFilmOnceAndAPersonalChannelKeepsItsOwnNames() {
        val sagaChat = -1004170022462L
        fun film(id: Long, name: String) = EpisodeItem("${sagaChat}_$id", sagaChat, id, 0, id.toInt(), id.toInt(), name, name, 1_000_000L, 3, "3 s")
        val saga = MediaItem("${sagaChat}_saga", "La travesía", "", "", "", durationText = "Saga", isSeries = true, channelName = "TeveFlipe Sagas", chatId = sagaChat)
        val sagaFilms = listOf(film(12, "La.Travesia.2019.mkv"), film(14, "El.Regreso.2020.mkv"), film(16, "1. La Travesia (2019).mp4"))
        // Marta's own channel: not official, so without a correction it is shown raw.
        val martaChat = -1001700000005L
        val folder = MediaItem("${martaChat}_f", "Mis vídeos de Marta", "", "", "", isSeries = true, chatId = martaChat)
        val videos = listOf(
            EpisodeItem("${martaChat}_1", martaChat, 1, 0, 19, 1, "Vacaciones", "Vacaciones.2023.mp4", 1_000L, 2, "2 s", caption = "Vacaciones en la playa"),
            EpisodeItem("${martaChat}_2", martaChat, 2, 0, 20, 2, "Cumple Abuela", "Cumple.Abuela.mp4", 1_000L, 2, "2 s")
        )
        var shown by mutableStateOf(saga to sagaFilms)
        rule.setContent {
            SeriesDetailScreen(shown.first, shown.second, emptyList(), false, 0, {}, null, {}, {}, {}, {}, 0)
        }
        rule.onNodeWithText("2 Películas").assertExists()
        assertEquals(1, rule.onAllNodesWithText("La Travesia").fetchSemanticsNodes().size)
        rule.onNodeWithText("El Regreso").assertExists()
        rule.onNodeWithText("Archivos").assertDoesNotExist()

        shown = folder to videos
        rule.onNodeWithText("Vacaciones en la playa").assertExists()
        rule.onNodeWithText("Cumple.Abuela.mp4").assertExists()
    }
}
