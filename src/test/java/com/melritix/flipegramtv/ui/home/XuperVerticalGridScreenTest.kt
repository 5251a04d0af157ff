package com.melritix.flipegramtv.ui.home

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.platform.app.InstrumentationRegistry
import com.melritix.flipegramtv.data.model.MediaCategory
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

    /** The grid of the "movies" section showing [items] (read at each composition), reporting its filters to [onFilterChanged]. */
    private fun setGrid(items: () -> List<MediaItem>, onFilterChanged: (String?, Char?, String) -> Unit) = rule.setContent {
        XuperVerticalGridScreen(
            title = "Películas", items = items(), sectionType = "movies", favoriteIds = emptySet(), seenIds = emptySet(),
            sidebarFocusRequester = remember { FocusRequester() }, contentFocusRequester = remember { FocusRequester() },
            firstGridItemRequester = remember { FocusRequester() }, gridState = rememberLazyGridState(),
            lastFocusedRowKey = null, lastFocusedIndex = null, lastFocusedMovieId = null, onItemClick = {},
            onItemLongClick = null, progressById = emptyMap(), onBack = {}, onRequestEnrichment = {},
            onFocusSidebar = {}, onItemFocused = {}, onMovieFocused = {}, onRowKeyFocused = {}, onIndexFocused = {},
            initialFilter = null, onFilterChanged = onFilterChanged,
            alphabetIndexOf = { _, list -> alphabetIndexMapOf(list.sortedWith(MediaItemTitleComparator())) },
            detailClosedEvent = 0, lastConsumedFeedScrollEvent = 0, onConsumeFeedScrollEvent = {},
            lastConsumedCardRestoreEvent = 0, onConsumeCardRestoreEvent = {}, isHomeActive = true
        )
    }

    @Test
    fun aLetterNarrowsTheGridToItsTitlesAndIsReportedForTheSection() {
        val items = listOf(movie("1", "Batman"), movie("2", "Ávila"), movie("3", "alien"), movie("4", "Avatar"), movie("5", "300"))
        val reported = mutableListOf<Triple<String?, Char?, String>>()
        setGrid({ items }) { chip, letter, query -> reported += Triple(chip, letter, query) }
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

    /** The remote's OK on the control showing [text]. */
    private fun pressOk(text: String) {
        rule.onNodeWithText(text).requestFocus()
        rule.onNodeWithText(text).performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
    }

    @Test
    fun okOnALetterAndOnAChannelChipNarrowsTheCountedGridAndTheChipsStay() {
        val all = listOf(
            MediaItem("1", "Casablanca", "", "", "", channelName = "Cine A"),
            MediaItem("2", "Cielo", "", "", "", channelName = "Cine B"),
            MediaItem("3", "Batman", "", "", "", channelName = "Cine B")
        )
        var items by mutableStateOf(all)
        // As a section's view model does, the items come back narrowed to the chosen channel.
        setGrid({ items }) { chip, _, _ -> items = all.filter { chip == null || chip.endsWith(it.channelName) || chip.startsWith("🕒") } }
        pressOk("C")
        rule.onNodeWithText("2 títulos").assertExists()
        rule.onNodeWithText("C").assertIsFocused()
        assertFalse(shows("Batman"))

        pressOk("🎬 Cine B")
        rule.onNodeWithText("2 títulos").assertExists()
        assertTrue(shows("Batman") && shows("Cielo") && !shows("Casablanca"))
        assertTrue(shows("🎬 Cine A"))
    }

    @Test
    fun backFromTheSeeAllGridFocusesTheRowsCardPastItsFirstFifteen() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The home row as it comes back from its grid: its scroll kept, the 18th film to focus (a detail-closed event).
        val films = (1..20).map { movie("$it", "Film $it") }
        rule.setContent {
            XuperCategoryRow(
                category = MediaCategory("Últimas", films), firstItemFocusRequester = null, playFocusRequester = null,
                sidebarFocusRequester = null, onRequestEnrichment = {}, getItemProgress = { null }, onItemFocused = {},
                onItemClick = {}, onItemLongClick = {}, onSeeAllClick = {}, externalFocusedItemId = "18",
                detailClosedEvent = 1, sidebarRestoreEvent = 0, externalRowListState = remember { LazyListState(12) },
                lastConsumedCardRestoreEvent = 0, onConsumeCardRestoreEvent = {}, isAppInForeground = true
            )
        }
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(isFocused() and hasText("Film 18")).fetchSemanticsNodes().isNotEmpty())
    }
}
