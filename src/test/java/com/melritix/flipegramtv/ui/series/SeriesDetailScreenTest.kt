package com.melritix.flipegramtv.ui.series

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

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

        rule.onNodeWithText("Temporada 2 (1)").performClick()
        waitFor("Capítulo 1 • Nuevos inquilinos")
        rule.onNodeWithText("Capítulo 1 • La junta").assertDoesNotExist()
        rule.onNodeWithText("Capítulo 1 • Nuevos inquilinos").performClick()
        assertEquals(listOf(episodes[3]), played)
    }
}
