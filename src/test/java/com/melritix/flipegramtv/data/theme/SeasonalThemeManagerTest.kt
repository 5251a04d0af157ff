package com.melritix.flipegramtv.data.theme

import android.app.Application
import androidx.compose.ui.graphics.Color
import com.melritix.flipegramtv.data.telemetry.putJson
import com.melritix.flipegramtv.data.telemetry.waitUntil
import com.melritix.stubs.remote.RemoteStoreServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SeasonalThemeManagerTest {

    @Test
    fun theSeasonalThemeIsReadFollowedLiveAndKeptInTheCache() {
        val store = RemoteStoreServer(File("stubs/remote/theme-rtdb.json")).startServer()
        val context = RuntimeEnvironment.getApplication()
        val theme = SeasonalThemeManager.themeConfig
        try {
            SeasonalThemeManager.baseUrl = store.url
            SeasonalThemeManager.init(context)
            waitUntil { theme.value.activeThemeId == "NAVIDAD" }
            assertEquals(Color(0xFFE53935), theme.value.parsedAccentColor)

            // A change in the store arrives through the event stream, without a restart.
            putJson("${store.url}/app_theme/name.json", "\"Navidad Mágica\"")
            waitUntil { theme.value.name == "Navidad Mágica" }
        } finally {
            store.stop()
        }
        // Offline, turning the themes off and on again shows the cached theme.
        SeasonalThemeManager.setSeasonalThemesEnabled(context, false)
        assertEquals(SeasonalThemeManager.DEFAULT_THEME, theme.value)
        SeasonalThemeManager.setSeasonalThemesEnabled(context, true)
        assertEquals("Navidad Mágica", theme.value.name)
    }
}
