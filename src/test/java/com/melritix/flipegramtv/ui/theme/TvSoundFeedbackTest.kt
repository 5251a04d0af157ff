package com.melritix.flipegramtv.ui.theme

import android.app.Application
import android.content.Context
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.home.XuperSettingsActionButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TvSoundFeedbackTest {

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun focusPlaysTheMoveSoundOnlyWhileNavigationSoundsAreOn() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("pref_navigation_sounds", false).commit()
        val first = FocusRequester()
        val second = FocusRequester()
        rule.setContent {
            Column {
                for (requester in listOf(first, second)) {
                    Box(
                        Modifier.size(20.dp).focusRequester(requester).tvSoundFeedback().focusable()
                    )
                }
            }
        }

        rule.runOnIdle { first.requestFocus() }
        rule.waitForIdle()
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)

        prefs.edit().putBoolean("pref_navigation_sounds", true).commit()
        rule.runOnIdle { second.requestFocus() }
        rule.waitForIdle()
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun aSettingsButtonSoundsTheMoveWhenFocusedAndTheSelectWhenChosen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("pref_navigation_sounds", true).commit()
        ShadowToneGenerator.reset()
        val requester = FocusRequester()
        var clicks = 0
        rule.setContent { XuperSettingsActionButton(title = "Sincronizar ahora", focusRequester = requester, onClick = { clicks++ }) }

        rule.runOnIdle { requester.requestFocus() }
        rule.waitForIdle()
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        rule.onNodeWithText("Sincronizar ahora").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
        assertEquals(1, clicks)
    }
}
