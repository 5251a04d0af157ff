package com.melritix.flipegramtv

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.openTestDatabase
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.stubs.remote.RemoteStoreServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity as the host starts it, against the TDLib stand-in and the local remote store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MainActivityStartTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var store: RemoteStoreServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: MainViewModel

    @Before
    fun startStore() {
        openTestDatabase()
        store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
        SeasonalThemeManager.baseUrl = store.url
    }

    @After
    fun stop() {
        scenario.close()
        store.stop()
        vm.clientManager.scope.cancel()
        vm.clientManager.closeClient()
        forgetInstance(TelegramClientManager::class.java)
        forgetInstance(RealTelegramService::class.java)
        // The activity's view-model factory is a process singleton holding this test's app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So are the stand-in account (read again from its data, QR delay and channels as given)
        // and the seasonal theme, which the start initialised.
        (staticField(Class.forName("org.drinkless.tdlib.SampleAccount"), "LOADED").get(null) as MutableMap<*, *>).clear()
        (staticField(SeasonalThemeManager::class.java, "realtimeJob").get(null) as Job?)?.cancel()
        staticField(SeasonalThemeManager::class.java, "isInitialized").setBoolean(null, false)
    }

    private fun staticField(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    private fun launch() {
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = it.viewModel }
    }

    /** Waits while the main looper runs the view model's coroutines (its clock moving with the wait). */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun waitForScreen(screen: AppScreen) = waitFor { vm.currentScreen.value == screen }

    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Presses the on-screen keys of a login screen, one per character. */
    private fun type(text: String) = text.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /** The intro shows its title; OK skips it once there is nothing to wait for. */
    private fun passIntro(next: AppScreen) {
        rule.onNodeWithText("TeveFlipe").assertExists()
        rule.mainClock.autoAdvance = true
        // OK leads where the account stands at that moment (a first sign-in's default channels
        // come with the store's answer); the intro refuses it until the catalogue is there.
        waitFor { vm.screenAfterIntro() == next && (next != AppScreen.CATALOG_HOME || vm.isInitialCatalogLoaded.value) }
        // The activity's own root: an announcement dialog may already stand over it. The intro also
        // leaves by itself once the catalogue is there: OK goes only to the intro, and the clock
        // stands while it is pressed, so no exit ends between press and release to hand the release
        // to the home's play button.
        rule.mainClock.autoAdvance = false
        if (vm.currentScreen.value == AppScreen.SPLASH_LOADING) rule.onAllNodes(isRoot())[0].performKeyInput { pressKey(Key.DirectionCenter) }
        rule.mainClock.autoAdvance = true
        waitForScreen(next)
    }

    /**
     * The stand-in's other device confirms a QR code after 5 s; the sign-in tests restart the
     * client with that delay long enough to step through the screens.
     */
    private fun holdQrCode() {
        val loaded = Class.forName("org.drinkless.tdlib.SampleAccount").getDeclaredField("LOADED").apply { isAccessible = true }.get(null) as Map<*, *>
        loaded.values.forEach { it!!.javaClass.getDeclaredField("qrConfirmDelayMs").apply { isAccessible = true }.setLong(it, 600_000) }
        TelegramClientManager.getInstance(ApplicationProvider.getApplicationContext()).closeClient()
    }

    @Test
    fun freshStartShowsTheIntroThenTheQrLogin() {
        holdQrCode()
        launch()
        passIntro(AppScreen.QR_LOGIN)
        waitForText("Esperando a que escanees el código...")
        rule.onNodeWithContentDescription("Código QR de inicio de sesión").assertExists()
    }

    /** A signed-in account with its films and series channels chosen, started up to the home. */
    private fun startSignedInToHome() {
        signInByPhone(TelegramClientManager.getInstance(ApplicationProvider.getApplicationContext()))
        ApplicationProvider.getApplicationContext<TeveFlipeApp>().getSharedPreferences("teveflipe_prefs", 0).edit()
            .putStringSet("selected_channel_ids", setOf("-1004010069172", "-1004457839581")).commit()
        launch()
        // The intro waits for the catalogue, then leaves on its own.
        rule.onNodeWithText("TeveFlipe").assertExists()
        rule.mainClock.autoAdvance = true
        waitForScreen(AppScreen.CATALOG_HOME)
        waitForText("El Gran Viaje")
    }

    @Test
    fun signedInStartWithSavedChannelsShowsTheHomeRows() {
        startSignedInToHome()
        waitForText("Los Vecinos")
    }

    @Test
    fun aHomeCardOpensItsDetailAndBackReturnsHome() {
        startSignedInToHome()
        rule.onAllNodes(hasText("El Gran Viaje"))[0].performClick()
        waitForScreen(AppScreen.MOVIE_DETAIL)
        waitForText("RESUMEN")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForScreen(AppScreen.CATALOG_HOME)
        waitForText("Los Vecinos")
    }

    @Test
    fun phoneSignInWithCodeAndPasswordReachesTheChannelSelector() {
        holdQrCode()
        launch()
        passIntro(AppScreen.QR_LOGIN)
        // The restarted client has its QR code: a number sent before it settles is answered with an error.
        waitForText("Esperando a que escanees el código...")
        rule.onNodeWithText("Usar número de teléfono").performClick()
        waitForScreen(AppScreen.PHONE_LOGIN)
        type("34600111222")
        rule.onNodeWithText("Enviar código").performClick()
        waitForText("Verificar código")
        type("24680")
        rule.onNodeWithText("Verificar código").performClick()
        waitForScreen(AppScreen.PASSWORD_2FA)
        type("palomitas")
        rule.onNodeWithText("Verificar contraseña").performClick()
        waitForScreen(AppScreen.CHANNEL_SELECTOR)
        // The account's own channels are listed beside the official ones.
        waitForText("Mis vídeos de Marta")
    }
}
