package com.melritix.flipegramtv.ui.intro

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntroSplashScreenTest {

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTheTitleAndFinishesOnceTheCatalogIsReady() {
        var catalogReady by mutableStateOf(false)
        var finished = 0
        rule.mainClock.autoAdvance = false
        rule.setContent {
            IntroSplashScreen(
                isCatalogReady = catalogReady,
                isAudioEnabled = false,
                isTvMode = true,
                title = "TeveFlipe",
                onFinish = { finished++ }
            )
        }
        rule.onNodeWithText("TeveFlipe").assertExists()

        // The animation is over, but the intro waits for the catalog (the timeout is 10 s).
        rule.mainClock.advanceTimeBy(5_000)
        assertEquals(0, finished)

        catalogReady = true
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(1, finished)
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(1, finished)
    }
}
