package com.melritix.flipegramtv.ui.channels

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class ChannelSelectorScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val official = TelegramChatInfo(-1001000000003, "Cine Oficial", "channel", videoCount = 50)
    private val personal = TelegramChatInfo(-1001000000001, "acción Personal", "channel", videoCount = 5)
    private val series = TelegramChatInfo(-1001000000002, "Zeta Series", "forum", videoCount = 120, isForum = true)

    private var selected by mutableStateOf(setOf(series.id))
    private val toggled = mutableListOf<Long>()
    private var confirmed = 0
    private var cancelled = 0

    private fun showScreen() = rule.setContent {
        ChannelSelectorScreen(
            listOf(official, personal, series), selected, listOf(ManagedChannel(official.id, official.title)), false,
            { toggled += it }, { confirmed++ }, false, "normal", { cancelled++ }, {}, {}, {}
        )
    }

    private fun shownOrder(vararg titles: String) =
        titles.sortedBy { rule.onNodeWithText(it).getUnclippedBoundsInRoot().top.value }

    @Test
    fun filterTabsSearchAndSortOrderNarrowAndOrderTheList() {
        showScreen()
        // A - Z ignores case: "acción" comes before "Cine".
        assertEquals(listOf("acción Personal", "Cine Oficial", "Zeta Series"), shownOrder("Zeta Series", "Cine Oficial", "acción Personal"))

        rule.onNodeWithText("Personales").performClick()
        rule.onNodeWithText("Cine Oficial").assertDoesNotExist()
        rule.onNodeWithText("Oficiales Teleonda").performClick()
        rule.onNodeWithText("Cine Oficial").assertExists()
        rule.onNodeWithText("Zeta Series").assertDoesNotExist()
        rule.onNodeWithText("Todos").performClick()

        rule.onNode(hasSetTextAction()).performTextInput("ZETA")
        rule.onNodeWithText("Zeta Series").assertExists()
        rule.onNodeWithText("acción Personal").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()

        rule.onNodeWithText("⇅ A - Z").performClick()
        rule.onNodeWithText("Más contenido").performClick()
        rule.onNodeWithText("Ordenar Canales").assertDoesNotExist()
        assertEquals(listOf("Zeta Series", "Cine Oficial", "acción Personal"), shownOrder("acción Personal", "Zeta Series", "Cine Oficial"))

        rule.onNodeWithText("⇅ A - Z").assertDoesNotExist()
        rule.onNodeWithText("⇅ Más Vídeos").performClick()
        rule.onNodeWithText("Activados primero").performClick()
        assertEquals("Zeta Series", shownOrder("acción Personal", "Zeta Series", "Cine Oficial").first())

        rule.onNodeWithText("acción Personal").performClick()
        assertEquals(listOf(personal.id), toggled)
    }

    @Test
    fun confirmingNoChannelAsksAndCanLeaveWithoutSaving() {
        selected = emptySet()
        showScreen()
        rule.onNodeWithText("✓ Confirmar selección").performClick()
        rule.onNodeWithText("⚠️ Ningún canal seleccionado").assertExists()
        rule.onNodeWithText("Salir sin guardar").performClick()
        rule.onNodeWithText("⚠️ Ningún canal seleccionado").assertDoesNotExist()
        assertEquals(0, confirmed)
        assertEquals(1, cancelled)
    }
}
