package com.melritix.flipegramtv.ui.auth

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.melritix.flipegramtv.R
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.home.requestDialogFocusAfterDelay
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurfaceVariant
import com.melritix.flipegramtv.ui.theme.TeveTextSecondary

/**
 * Login by QR: the Telegram app on the phone scans [qrUrl] (the tg://login link of
 * TelegramAuthState.QrCodeReady) and confirms this device. While there is no link yet the code
 * area shows the state text instead.
 */
@Composable
fun TelegramQrLoginScreen(
    qrUrl: String,
    authState: TelegramAuthState,
    onBack: () -> Unit,
    onShowPhoneLogin: () -> Unit,
    onShowPasswordLogin: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The bitmap is rebuilt only when the link changes; TDLib renews it about every 30 s.
    val qrBitmap = remember(qrUrl) { if (qrUrl.isBlank()) null else qrCodeBitmap(qrUrl, 512) }
    val primaryRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestDialogFocusAfterDelay(primaryRequester, 0) }

    val errorText = when (authState) {
        is TelegramAuthState.Error -> authState.message
        is TelegramAuthState.PasswordRequested -> authState.error.orEmpty()
        is TelegramAuthState.CodeRequested -> authState.error.orEmpty()
        else -> ""
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(TeveBackground)
            .padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 40.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(id = R.drawable.teveflipe_logo),
                    contentDescription = "TeveFlipe Logo",
                    modifier = Modifier.size(50.dp)
                )
                Spacer(modifier = Modifier.width(14.dp))
                Column {
                    Text(text = "TEVEFLIPE", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                    Text(text = "Conecta tu Telegram TV", color = TeveCyanAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(modifier = Modifier.height(18.dp))
            Text(text = "Inicia sesión con código QR", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "1. Abre Telegram en tu móvil.\n2. Ve a Ajustes > Dispositivos > Vincular un dispositivo.\n3. Apunta la cámara a este código.",
                color = TeveTextSecondary,
                fontSize = 15.sp,
                lineHeight = 24.sp
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(text = authStateText(authState), color = TeveCyanAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (errorText.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = errorText, color = Color(0xFFFF5252), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(modifier = Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // With a 2FA account the scan ends in PasswordRequested; the password step is then
                // the way on.
                if (authState is TelegramAuthState.PasswordRequested) {
                    QrLoginButton("Introducir contraseña", onShowPasswordLogin, Modifier.focusRequester(primaryRequester), primary = true)
                    QrLoginButton("Usar número de teléfono", onShowPhoneLogin)
                } else {
                    QrLoginButton("Usar número de teléfono", onShowPhoneLogin, Modifier.focusRequester(primaryRequester), primary = true)
                }
                QrLoginButton("Volver", onBack)
            }
        }

        // White quiet zone around the modules, as phone scanners expect.
        Box(
            modifier = Modifier
                .size(300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(3.dp, TevePurplePrimary, RoundedCornerShape(16.dp))
                .padding(14.dp),
            contentAlignment = Alignment.Center
        ) {
            if (qrBitmap != null) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "Código QR de inicio de sesión",
                    modifier = Modifier.fillMaxSize(),
                    filterQuality = FilterQuality.None
                )
            } else {
                Text(text = authStateText(authState), color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The text a login screen shows for each state of the Telegram layer. */
fun authStateText(state: TelegramAuthState): String = when (state) {
    is TelegramAuthState.Initial -> "Conectando con Telegram..."
    is TelegramAuthState.Loading -> "Cargando..."
    is TelegramAuthState.WaitPhoneNumber -> "Preparando el código QR..."
    is TelegramAuthState.QrCodeReady -> "Esperando a que escanees el código..."
    is TelegramAuthState.CodeRequested -> "Código enviado a ${state.phoneNumber}"
    is TelegramAuthState.PasswordRequested -> "Tu cuenta tiene verificación en dos pasos: introduce tu contraseña."
    is TelegramAuthState.Authenticated -> "¡Sesión iniciada!"
    is TelegramAuthState.Error -> "No se pudo iniciar sesión"
    else -> "Conectando con Telegram..."
}

/**
 * Encodes [content] as a QR code of [sizePx] square pixels, dark modules black on white, with a
 * one-module margin (the white box around it adds the rest of the quiet zone).
 */
fun qrCodeBitmap(content: String, sizePx: Int): Bitmap {
    val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

@Composable
private fun QrLoginButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = false) {
    Button(
        onClick = onClick,
        modifier = modifier.tvSoundFeedback(),
        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) TevePurplePrimary else TeveSurfaceVariant,
            contentColor = Color.White,
            focusedContainerColor = if (primary) TevePurpleLight else Color.White,
            focusedContentColor = if (primary) Color.White else Color.Black
        ),
        content = { Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
    )
}
