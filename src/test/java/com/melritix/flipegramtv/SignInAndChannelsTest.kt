package com.melritix.flipegramtv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivityExternalSyntheticLambda0
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.openTestDatabase
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.run.moveFocus
import com.melritix.stubs.remote.RemoteStoreServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Sign-in, logout and the channel selector through MainActivity as the host starts it, against
 * the TDLib stand-in's sample account and the local remote store (no paid profile: the fallback).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SignInAndChannelsTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var store: RemoteStoreServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private val vm get() = activity.viewModel

    private val peliculas = -1004010069172L
    private val accion = -1004296746003L
    private val cineDeAutor = -1001700000003L
    private val anime = -1004440781202L
    private val videoteca = -1001700000007L

    @Before
    fun startStore() {
        openTestDatabase()
        forgetViewModelFactory()
        // A Telegram manager that an earlier test stopped and left behind gives way to a fresh one.
        val teveFlipe = TeveFlipeApp.instance
        if (!teveFlipe.clientManager.scope.isActive) {
            forgetInstance(TelegramClientManager::class.java)
            forgetInstance(RealTelegramService::class.java)
            teveFlipe.clientManager = TelegramClientManager.getInstance(app)
            teveFlipe.telegramService = RealTelegramService.getInstance(app)
        }
        store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
    }

    @After
    fun stop() {
        // The stand-in's account lives in the process: the next test reads it afresh (joins and delay undone).
        standInAccounts().clear()
        scenario.close()
        store.stop()
        vm.clientManager.scope.cancel()
        vm.clientManager.closeClient()
        forgetInstance(TelegramClientManager::class.java)
        forgetInstance(RealTelegramService::class.java)
        forgetViewModelFactory()
    }

    /** The activity's view model factory is a process singleton that keeps the first application it saw. */
    private fun forgetViewModelFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

    /** Starts the activity and passes the intro (OK skips it) to [next]. */
    private fun start(next: AppScreen) {
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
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
        waitFor { vm.currentScreen.value == next }
    }

    /**
     * Starts signed in: the first sign-in picks the profile's default channels and lands on the
     * home; the settings' channel entry (activity action 13) then opens the selector.
     */
    private fun startAtTheChannelSelector() {
        signInByPhone(TelegramClientManager.getInstance(app))
        start(AppScreen.CATALOG_HOME)
        waitFor { category(peliculas)?.items?.isNotEmpty() == true }
        ComponentActivityExternalSyntheticLambda0(activity, 13).invoke()
        waitForText("TeveFlipe Acción Clásico")
    }

    /** Waits while the main looper runs the view model's coroutines (its clock moving with the wait). */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Presses the on-screen keys of a login screen, one per character. */
    private fun type(text: String) = text.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /** The stand-in's other device confirms a QR code after this delay; the client restarts to take it. */
    private fun qrConfirmDelay(ms: Long) {
        standInAccounts().values.forEach { it!!.javaClass.getDeclaredField("qrConfirmDelayMs").apply { isAccessible = true }.setLong(it, ms) }
    }

    private fun standInAccounts() =
        Class.forName("org.drinkless.tdlib.SampleAccount").getDeclaredField("LOADED").apply { isAccessible = true }.get(null) as MutableMap<*, *>

    private fun category(chatId: Long) = vm.categories.value.firstOrNull { it.id == "chat_$chatId" }

    /** A remote key as the device's window takes it (the start's runner): an arrow no view handles moves the focus. */
    private fun press(code: Int) {
        rule.waitForIdle()
        val window = activity.window.decorView
        if (!window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))) moveFocus(window, code)
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        rule.waitForIdle()
    }

    @Test
    fun aWrongCodeShowsTheLayersErrorAndASecondTryPasses() {
        qrConfirmDelay(600_000)
        TelegramClientManager.getInstance(app).closeClient()
        start(AppScreen.QR_LOGIN)
        // The restarted client has its QR code: a number sent before it settles is answered with an error.
        waitForText("Esperando a que escanees el código...")
        rule.onNodeWithText("Usar número de teléfono").performClick()
        waitFor { vm.currentScreen.value == AppScreen.PHONE_LOGIN }
        type("34600111222")
        rule.onNodeWithText("Enviar código").performClick()
        waitForText("Verificar código")
        type("13579")
        rule.onNodeWithText("Verificar código").performClick()
        waitForText("Código incorrecto. Verifica el código recibido en Telegram.")
        repeat(5) { rule.onNodeWithText("⌫").performClick() }
        type("24680")
        rule.onNodeWithText("Verificar código").performClick()
        waitFor { vm.currentScreen.value == AppScreen.PASSWORD_2FA }
        // Back does what "Volver" does: back to a new QR code.
        press(KeyEvent.KEYCODE_BACK)
        waitFor { vm.currentScreen.value == AppScreen.QR_LOGIN }
    }

    @Test
    fun thePhoneScreenIsUsedFromTheRemoteAndBackCancelsIt() {
        qrConfirmDelay(600_000)
        TelegramClientManager.getInstance(app).closeClient()
        start(AppScreen.QR_LOGIN)
        rule.onNodeWithText("Usar número de teléfono").performClick()
        waitFor { vm.currentScreen.value == AppScreen.PHONE_LOGIN }
        // Nothing has focus on the new screen: the first arrow moves it into the window, onto "1".
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitForText("+2")
        press(KeyEvent.KEYCODE_BACK)
        waitFor { vm.currentScreen.value == AppScreen.QR_LOGIN }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun qrSignInConfirmedByTheOtherDeviceLeadsToThePasswordStep() {
        qrConfirmDelay(4_000)
        TelegramClientManager.getInstance(app).closeClient()
        start(AppScreen.QR_LOGIN)
        waitForText("Esperando a que escanees el código...")
        rule.onNodeWithContentDescription("Código QR de inicio de sesión").assertExists()
        // The account has a 2FA password: the app moves on to it once the other device confirms.
        waitFor { vm.currentScreen.value == AppScreen.PASSWORD_2FA }
        waitForText("💡 Pista: lo que se come en el cine")
    }

    @Test
    fun logoutFromItsDialogReturnsToTheQrScreen() {
        qrConfirmDelay(600_000)
        signInByPhone(TelegramClientManager.getInstance(app))
        app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE).edit().putString("last_confirmed_announcement_id", "bienvenida-2026").commit()
        start(AppScreen.CATALOG_HOME)
        // Ajustes → Mi Cuenta → "Cerrar sesión", then the dialog's own "Cerrar sesión".
        rule.onAllNodes(hasText("⚙️"))[0].performClick()
        waitForText("🚪 Cerrar sesión")
        rule.onNodeWithText("🚪 Cerrar sesión").performClick()
        val logoutButton = hasText("Cerrar sesión") and hasClickAction()
        waitFor { rule.onAllNodes(logoutButton).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(logoutButton)[0].performClick()
        waitFor { vm.currentScreen.value == AppScreen.QR_LOGIN }
        waitForText("Esperando a que escanees el código...")
        rule.onNodeWithContentDescription("Código QR de inicio de sesión").assertExists()
    }

    @Test
    fun theAccountsChannelsAreListedAndATabASortOrderAndASearchNarrowThem() {
        startAtTheChannelSelector()
        rule.onNodeWithText("Cine de Autor").assertExists()
        rule.onNodeWithText("Personales").performClick()
        rule.onNodeWithText("TeveFlipe Acción Clásico").assertDoesNotExist()
        rule.onNodeWithText("Mis vídeos de Marta").assertExists()
        rule.onNodeWithText("⇅ A - Z").performClick()
        rule.onNodeWithText("Alfabético (Z - A)").performClick()
        val top = { title: String -> rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Mis vídeos de Marta") < top("Cine de Autor"))
        rule.onNodeWithText("Todos").performClick()
        // Another sort shows the list from its top again.
        val scrolled = { rule.onNode(hasScrollToIndexAction()).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cine de Autor"))
        assertTrue(scrolled() > 0f)
        rule.onNodeWithText("⇅ Z - A").performClick()
        rule.onNodeWithText("Alfabético (A - Z)").performClick()
        rule.waitForIdle()
        assertEquals(0f, scrolled())
        rule.onNode(hasSetTextAction()).performTextInput("anime")
        rule.onNodeWithText("TeveFlipe Anime").assertExists()
        rule.onNodeWithText("Cine de Autor").assertDoesNotExist()
    }

    @Test
    fun aFourthChannelShowsTheLimitDialogAndTwoConfirmedChannelsFillTheHome() {
        startAtTheChannelSelector()
        rule.onNodeWithText("Seleccionados: 3/3").assertExists()
        rule.onNodeWithText("Cine de Autor").performClick()
        waitForText("⭐ Límite de 3 Canales Simultáneos")
        rule.onNodeWithText("Entendido").performClick()
        rule.onNodeWithText("⭐ Límite de 3 Canales Simultáneos").assertDoesNotExist()
        rule.onNodeWithText("Seleccionados: 3/3").assertExists()
        assertTrue(cineDeAutor !in (vm.draftChannelIds.value ?: vm.selectedChannelIds.value))

        rule.onNodeWithText("Desmarcar todos").performClick()
        rule.onNodeWithText("Cine de Autor").performClick()
        rule.onNodeWithText("TeveFlipe Anime").performClick()
        rule.onNodeWithText("✓ Confirmar selección").performClick()
        waitFor { vm.currentScreen.value == AppScreen.CATALOG_HOME }
        assertEquals(setOf(cineDeAutor, anime), vm.selectedChannelIds.value)
        waitFor { category(anime)?.items?.isNotEmpty() == true && category(cineDeAutor)?.items?.isNotEmpty() == true }
    }

    @Test
    fun confirmingTheShownSelectionUnchangedGoesHome() {
        startAtTheChannelSelector()
        rule.onNodeWithText("✓ Confirmar selección").performClick()
        waitFor { vm.currentScreen.value == AppScreen.CATALOG_HOME }
    }

    @Test
    fun backOnTheSelectorDropsTheDraftAsCancelDoes() {
        startAtTheChannelSelector()
        rule.onNodeWithText("Desmarcar todos").performClick()
        rule.onNodeWithText("Seleccionados: 0/3").assertExists()
        press(KeyEvent.KEYCODE_BACK)
        waitFor { vm.currentScreen.value == AppScreen.CATALOG_HOME }
        assertNull(vm.draftChannelIds.value)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun repairOfAChannelLongerThanAHistoryPageSyncsItFromItsFirstMessage() {
        app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE).edit().putStringSet("selected_channel_ids", setOf(videoteca.toString())).commit()
        signInByPhone(TelegramClientManager.getInstance(app))
        start(AppScreen.CATALOG_HOME)
        // Its two films are its first and last messages, 131 messages apart.
        val films = setOf("${videoteca}_${1L shl 20}", "${videoteca}_${132L shl 20}")
        val cached = { runBlocking { vm.channelMediaCacheDao.getAllByChatId(videoteca) }.map { it.id }.toSet() }
        waitFor { cached() == films }
        // A manual sync ("Sincronizar", activity action 4) records the newest message it reached.
        ComponentActivityExternalSyntheticLambda0(activity, 4).invoke()
        waitFor { !vm.isManualSyncing.value }
        runBlocking { vm.channelMediaCacheDao.insertItems(listOf(ChannelMediaCacheEntity("${videoteca}_999", videoteca, 999, "Borrada", ""))) }
        ComponentActivityExternalSyntheticLambda0(activity, 13).invoke()
        waitForText("🔍 Buscar canal...")
        rule.onNode(hasSetTextAction()).performTextInput("Videoteca")
        rule.onNodeWithText("🔧 Reparar").performClick()
        rule.onNodeWithText("Reparar").performClick()
        waitFor { cached() == films }
    }

    @Test
    fun repairPurgesAChannelsCacheAndSyncsItAgain() {
        startAtTheChannelSelector()
        // The channel's first sync may still come after the films channel's.
        waitFor { category(accion)?.items?.isNotEmpty() == true }
        val synced = runBlocking { vm.channelMediaCacheDao.getAllByChatId(accion) }.map { it.id }.toSet()
        runBlocking { vm.channelMediaCacheDao.insertItems(listOf(ChannelMediaCacheEntity("${accion}_999", accion, 999, "Borrada", ""))) }
        // Rows A - Z: the first selected one is "TeveFlipe Acción Clásico".
        rule.onAllNodesWithText("🔧 Reparar")[0].performClick()
        rule.onNodeWithText("«TeveFlipe Acción Clásico»", substring = true).assertExists()
        rule.onNodeWithText("Reparar").performClick()
        waitFor { runBlocking { vm.channelMediaCacheDao.getAllByChatId(accion) }.map { it.id }.toSet() == synced }
        waitFor { category(accion)?.items?.isNotEmpty() == true }
    }
}
