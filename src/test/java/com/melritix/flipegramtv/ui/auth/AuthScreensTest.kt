package com.melritix.flipegramtv.ui.auth

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.ui.theme.TeveFlipeTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class AuthScreensTest {

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun qrScreenDrawsACodeThatDecodesToItsLink() {
        val link = "tg://login?token=AQAA_teveflipe_session_1718000000000"
        var passwordScreens = 0
        var state by mutableStateOf<TelegramAuthState>(TelegramAuthState.QrCodeReady(link))
        rule.setContent { TelegramQrLoginScreen(link, state, {}, {}, { passwordScreens++ }) }
        rule.onNodeWithContentDescription("Código QR de inicio de sesión").assertExists()
        rule.onNodeWithText("Esperando a que escanees el código...").assertExists()

        val bitmap = qrCodeBitmap(link, 512)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        // A 2FA account ends the scan in PasswordRequested; the screen then leads to the password.
        state = TelegramAuthState.PasswordRequested("mascota")
        rule.onNodeWithText("Introducir contraseña").performClick()
        assertEquals(1, passwordScreens)
    }

    @Test
    fun passwordScreenSendsTheTypedPasswordAndShowsTheLayersError() {
        var state by mutableStateOf<TelegramAuthState>(TelegramAuthState.PasswordRequested("mascota"))
        val sent = mutableListOf<String>()
        rule.setContent { Password2FAScreen(null, state, { sent += it }, {}) }
        rule.onNodeWithText("💡 Pista: mascota").assertExists()

        rule.onNodeWithText("Verificar contraseña").performClick()
        rule.onNodeWithText("Introduce tu contraseña de doble factor (2FA)").assertExists()
        rule.onNodeWithText("g").performClick()
        rule.onNodeWithText("7").performClick()
        rule.onNodeWithText("Verificar contraseña").performClick()
        assertEquals(listOf("g7"), sent)

        state = TelegramAuthState.PasswordRequested("mascota", "Contraseña incorrecta. Inténtalo de nuevo.")
        rule.onNodeWithText("Contraseña incorrecta. Inténtalo de nuevo.").assertExists()
    }

    @Test
    fun theShortButtonsOfThePasswordScreenShowTheirWholeLabel() {
        rule.setContent { TeveFlipeTheme(false) { Password2FAScreen(null, TelegramAuthState.PasswordRequested(null), {}, {}) } }
        // 34 dp high buttons with 12 sp labels.
        listOf("Mostrar", "Limpiar").forEach { label ->
            val layouts = mutableListOf<TextLayoutResult>()
            rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            assertFalse(label, layouts.single().didOverflowHeight)
        }
    }
}
