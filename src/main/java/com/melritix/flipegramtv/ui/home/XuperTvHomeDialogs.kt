package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.ui.components.DialogCard
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary

/**
 * Two-button row of the home dialogs. Each button grows to 1.05 while focused; the scale is applied
 * in graphicsLayer, so the other button does not shift. OK on release runs the button's action.
 */
@Composable
private fun RowScope.HomeDialogButton(text: String, modifier: Modifier, primary: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (focused) 1.05f else 1.0f, label = "homeDialogButtonScale")
    Box(
        modifier = modifier
            .weight(1f)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) Color.White else if (primary) TevePurplePrimary else Color.White.copy(alpha = 0.12f))
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) Color(0xFF00E5FF) else Color.White.copy(alpha = 0.2f),
                RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .tvSoundFeedback()
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                    onClick()
                    true
                } else false
            }
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = if (focused) Color.Black else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Asks before the poster cache is reset and TMDb is searched again with the cleaned titles.
 * Focus starts on "Refrescar".
 */
@Composable
fun RefreshTmdbConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val confirmRequester = remember { FocusRequester() }
    // Keyed on Unit, so this runs once each time the dialog enters composition.
    LaunchedEffect(Unit) { requestDialogFocusAfterDelay(confirmRequester, 2) }
    DialogCard(Color(0xFF00E5FF), corner = 20.dp, padding = 28.dp, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "🔄 Refrescar Carátulas y Metadatos",
            color = Color(0xFF00E5FF),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "¿Deseas reiniciar la caché de carátulas y volver a buscar los pósters en TMDb con los títulos limpios?\n\nLos vídeos de Telegram y tu sesión permanecerán intactos.",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally)
        ) {
            HomeDialogButton("Refrescar", Modifier.focusRequester(confirmRequester), true, onConfirm)
            HomeDialogButton("Cancelar", Modifier, false, onDismiss)
        }
    }
}

/**
 * Shown while the user's access has expired (UserProfile.isExpired). It offers a retry, which
 * asks for the profile again, and [onDismiss]; nothing here lets the catalogue be used.
 */
@Composable
fun ExpiredAccessDialog(profile: UserProfile, onDismiss: () -> Unit, onRetry: (() -> Unit)? = null) {
    val retryRequester = remember { FocusRequester() }
    val isRetrying = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { requestDialogFocusAfterDelay(retryRequester, 9) }
    if (isRetrying.value && onRetry != null) {
        LaunchedEffect(Unit) { retryRefreshEffect(onRetry, isRetrying) }
    }
    DialogCard(Color(0xFFFF5252), width = 500.dp, corner = 20.dp, padding = 28.dp, borderAlpha = 0.7f, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "⛔ Acceso vencido", color = Color(0xFFFF8A80), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            text = (if (profile.fechaLimite.isNotBlank()) "Tu acceso venció el ${profile.fechaLimite}." else "Tu acceso ha vencido.") +
                "\n\nContacta con el administrador para renovarlo. Tu sesión y tus canales se conservan.",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        if (profile.notas.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(text = profile.notas, color = Color.LightGray, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally)
        ) {
            if (onRetry != null) {
                HomeDialogButton(
                    if (isRetrying.value) "Comprobando…" else "Reintentar",
                    Modifier.focusRequester(retryRequester),
                    true
                ) { if (!isRetrying.value) isRetrying.value = true }
                HomeDialogButton("Salir", Modifier, false, onDismiss)
            } else {
                HomeDialogButton("Salir", Modifier.focusRequester(retryRequester), true, onDismiss)
            }
        }
    }
}

/** What the app keeps and sends, as shown from the settings screen. */
@Composable
fun PrivacyDialog(onDismiss: () -> Unit) {
    val closeRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestDialogFocusAfterDelay(closeRequester, 4) }
    DialogCard(Color(0xFF00E5FF), width = 520.dp, corner = 20.dp, padding = 28.dp) {
        Text(text = "🛡️ Privacidad", color = Color(0xFF00E5FF), fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            text = "• Tu sesión de Telegram, tus vídeos en caché y tu progreso se guardan solo en este dispositivo.\n" +
                "• Para comprobar tu perfil de acceso se envían tu id de Telegram, tu nombre, tu usuario y los canales elegidos.\n" +
                "• Para buscar carátulas se envían a TMDb los títulos de los vídeos.\n" +
                "• Cerrar sesión borra la sesión de Telegram de este dispositivo.",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(22.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            HomeDialogButton("Entendido", Modifier.focusRequester(closeRequester), true, onDismiss)
        }
    }
}
