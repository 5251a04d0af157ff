package com.melritix.flipegramtv.ui.home

import android.app.Application
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melritix.flipegramtv.data.model.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class XuperVerticalGridScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private fun movie(id: String, title: String) = MediaItem(id, title, "", "", "")

    private fun shows(title: String) = rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aLetterNarrowsTheGridToItsTitlesAndIsReportedForTheSection() {
        val items = listOf(movie("1", "Batman"), movie("2", "Ávila"), movie("3", "alien"), movie("4", "Avatar"), movie("5", "300"))
        val reported = mutableListOf<Triple<String?, Char?, String>>()
        rule.setContent {
            XuperVerticalGridScreen(
                title = "Películas", items = items, sectionType = "movies", favoriteIds = emptySet(), seenIds = emptySet(),
                sidebarFocusRequester = remember { FocusRequester() }, contentFocusRequester = remember { FocusRequester() },
                firstGridItemRequester = remember { FocusRequester() }, gridState = rememberLazyGridState(),
                lastFocusedRowKey = null, lastFocusedIndex = null, lastFocusedMovieId = null, onItemClick = {},
                onItemLongClick = null, progressById = emptyMap(), onBack = {}, onRequestEnrichment = {},
                onFocusSidebar = {}, onItemFocused = {}, onMovieFocused = {}, onRowKeyFocused = {}, onIndexFocused = {},
                initialFilter = null, onFilterChanged = { chip, letter, query -> reported += Triple(chip, letter, query) },
                alphabetIndexOf = { _, list -> alphabetIndexMapOf(list.sortedWith(MediaItemTitleComparator())) },
                detailClosedEvent = 0, lastConsumedFeedScrollEvent = 0, onConsumeFeedScrollEvent = {},
                lastConsumedCardRestoreEvent = 0, onConsumeCardRestoreEvent = {}, isHomeActive = true
            )
        }
        rule.onNodeWithText("5 títulos").assertExists()

        rule.onNodeWithText("A").performClick()
        rule.waitForIdle()
        // Accented and lower-case titles are listed under their base letter; others and digits are not.
        rule.onNodeWithText("3 títulos").assertExists()
        assertTrue(shows("alien") && shows("Avatar") && shows("Ávila"))
        assertFalse(shows("Batman") || shows("300"))
        assertEquals(Triple<String?, Char?, String>("🕒 Últimas añadidas", 'A', ""), reported.last())

        rule.onNodeWithText("#").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("1 título").assertExists()
        assertTrue(shows("300"))

        rule.onNodeWithText("Todas").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("5 títulos").assertExists()
        assertEquals(null, reported.last().second)
    }
}
