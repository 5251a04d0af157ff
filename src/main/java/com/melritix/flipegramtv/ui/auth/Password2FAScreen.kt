package com.melritix.flipegramtv.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import com.melritix.flipegramtv.R
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurface
import com.melritix.flipegramtv.ui.theme.TeveSurfaceVariant
import com.melritix.flipegramtv.ui.theme.TeveTextSecondary

/**
 * The 2FA password step reached from the QR login (PASSWORD_2FA). [hint] is the hint the layer
 * reported; a wrong password comes back as PasswordRequested with its error, shown below the
 * input as the phone login screen does.
 */
@Composable
fun Password2FAScreen(
    hint: String?,
    authState: TelegramAuthState,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    var passwordInput by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // Back does what "Volver" does.
    BackHandler { onBack() }

    val shownHint = (authState as? TelegramAuthState.PasswordRequested)?.hint ?: hint
    val isLoading = authState is TelegramAuthState.Loading
    // A local message wins; it is cleared by the next key press or submit.
    val displayError = when {
        errorMessage.isNotEmpty() -> errorMessage
        authState is TelegramAuthState.PasswordRequested && !authState.error.isNullOrEmpty() -> authState.error
        authState is TelegramAuthState.Error -> authState.message
        else -> ""
    }
    val submit = {
        if (passwordInput.isNotEmpty()) {
            errorMessage = ""
            onSubmit(passwordInput)
        } else {
            errorMessage = "Introduce tu contraseña de doble factor (2FA)"
        }
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(TeveBackground)
            .padding(horizontal = 40.dp, vertical = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 32.dp),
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
                    Text(text = "Verificación en dos pasos", color = TeveCyanAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(modifier = Modifier.height(18.dp))
            Text(text = "🔐 Contraseña de la nube", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Tu cuenta tiene activada la verificación en dos pasos (2FA). Escribe tu contraseña para iniciar sesión.",
                color = TeveTextSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            if (!shownHint.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(TeveSurfaceVariant)
                        .border(1.dp, TevePurpleLight.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    Text(text = "💡 Pista: $shownHint", color = TeveCyanAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(TeveSurface)
                    .border(2.dp, TevePurplePrimary, RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = when {
                        passwordInput.isEmpty() -> "Escribe tu contraseña..."
                        passwordVisible -> passwordInput
                        else -> "•".repeat(passwordInput.length)
                    },
                    color = if (passwordInput.isEmpty()) Color.Gray else Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = if (!passwordVisible && passwordInput.isNotEmpty()) 5.sp else 2.sp
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PasswordActionButton(if (passwordVisible) "Ocultar" else "Mostrar") { passwordVisible = !passwordVisible }
                PasswordActionButton("Limpiar") {
                    passwordInput = ""
                    errorMessage = ""
                }
            }
            if (displayError.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(text = displayError, color = Color(0xFFFF5252), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(modifier = Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Button(
                    onClick = submit,
                    shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = TevePurplePrimary,
                        contentColor = Color.White,
                        focusedContainerColor = TevePurpleLight,
                        focusedContentColor = Color.White
                    ),
                    content = {
                        Text(if (isLoading) "Cargando..." else "Verificar contraseña", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                )
                Button(
                    onClick = onBack,
                    shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = TeveSurfaceVariant,
                        contentColor = Color.White,
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color.Black
                    ),
                    content = { Text("Volver", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                )
            }
        }

        TvAlphanumericKeypad(
            onKeyPress = { key ->
                passwordInput += key
                errorMessage = ""
            },
            onBackspace = { if (passwordInput.isNotEmpty()) passwordInput = passwordInput.dropLast(1) },
            onClear = { passwordInput = "" },
            onConfirm = submit
        )
    }
}

@Composable
private fun PasswordActionButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.height(34.dp),
        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
        colors = ButtonDefaults.colors(
            containerColor = TeveSurfaceVariant,
            contentColor = Color.White,
            focusedContainerColor = TevePurpleLight,
            focusedContentColor = Color.White
        ),
        content = { Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    )
}
