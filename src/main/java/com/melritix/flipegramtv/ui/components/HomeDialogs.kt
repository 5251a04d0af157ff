package com.melritix.flipegramtv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.melritix.flipegramtv.data.telemetry.GlobalAnnouncement
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import kotlinx.coroutines.delay

/** Button of the app's dialogs: accent fill, white while focused; OK or a click runs [onClick]. */
@Composable
private fun DialogButton(
    text: String,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true
) {
    var isFocused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (isFocused) 1.05f else 1f, label = "dialogButtonScale")
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    isFocused -> Color.White
                    filled -> accent.copy(alpha = 0.85f)
                    else -> Color.White.copy(alpha = 0.1f)
                }
            )
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) accent else Color.White.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .tvSoundFeedback()
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (isFocused || filled) Color.Black else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Card shared by the dialogs: fixed width, rounded, dark, with an accent border ([accent] at
 * [borderAlpha]). The defaults are this file's dialogs'; the home-screen and channel-selector
 * dialogs pass their own width, corner, padding, fill and border.
 */
@Composable
fun DialogCard(
    accent: Color,
    width: Dp = 480.dp,
    corner: Dp = 18.dp,
    padding: Dp = 26.dp,
    background: Color = Color(0xFF14141E),
    borderWidth: Dp = 1.5.dp,
    borderAlpha: Float = 0.6f,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .width(width)
            .clip(RoundedCornerShape(corner))
            .background(background)
            .border(borderWidth, accent.copy(alpha = borderAlpha), RoundedCornerShape(corner))
            .padding(padding)
    ) {
        Column(horizontalAlignment = horizontalAlignment) { content() }
    }
}

/**
 * Asked when back is pressed on the home screen. When "pref_auto_clean_cache_on_exit" is on (the
 * default) the text says that leaving also cleans the video cache.
 */
@Composable
fun ExitConfirmationDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val cleansCache = remember {
        context.getSharedPreferences("teveflipe_prefs", 0).getBoolean("pref_auto_clean_cache_on_exit", true)
    }
    ConfirmationDialog(
        "👋 ¿Salir de la aplicación?",
        if (cleansCache) "Al salir se limpiará la caché de vídeo para liberar espacio." else "Tu sesión y tu catálogo se conservan.",
        Color(0xFF00E5FF), "Salir", onConfirm, onDismiss
    )
}

/**
 * Asks before topics that a doubtful sync found missing in Telegram leave the catalogue (the view
 * model's deletion confirmation). Focus starts on "Cancelar".
 */
@Composable
fun DeletionConfirmationDialog(title: String, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    ConfirmationDialog(title, message, Color(0xFFFF9800), "Quitar", onConfirm, onDismiss)

/** A question with "Cancelar", which takes the focus first, and a red [confirmLabel]. */
@Composable
private fun ConfirmationDialog(title: String, message: String, accent: Color, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val cancelRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { cancelRequester.requestFocus() }
    }
    DialogCard(accent) {
        Text(text = title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(text = message, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
            DialogButton("Cancelar", accent, onDismiss, Modifier.focusRequester(cancelRequester), filled = false)
            DialogButton(confirmLabel, Color(0xFFFF5252), onConfirm)
        }
    }
}

/** Remote announcement; its button text comes with the announcement ("Entendido" by default). */
@Composable
fun GlobalAnnouncementDialog(announcement: GlobalAnnouncement, onDismiss: () -> Unit) {
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { requester.requestFocus() }
    }
    val accent = Color(0xFFFFD700)
    DialogCard(accent) {
        Text(text = "📢 ${announcement.title}", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        if (announcement.imageUrl.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            AsyncImage(
                model = announcement.imageUrl,
                contentDescription = announcement.title,
                modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(text = announcement.message, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        DialogButton(
            announcement.buttonText.ifBlank { "Entendido" }, accent, onDismiss,
            Modifier.align(Alignment.End).focusRequester(requester)
        )
    }
}

/** Shown when a video needs more free space than the device has; sizes are shown in MB. */
@Composable
fun InsufficientStorageDialog(info: InsufficientStorageInfo, onDismiss: () -> Unit) {
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { requester.requestFocus() }
    }
    val accent = Color(0xFFFF9800)
    val mb = 1024.0 * 1024.0
    DialogCard(accent) {
        Text(text = "💾 Espacio insuficiente", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            text = "No hay espacio suficiente para reproducir «${info.videoTitle}».\n\n" +
                "Necesario: ${"%.0f".format(info.requiredBytes / mb)} MB\n" +
                "Disponible: ${"%.0f".format(info.availableBytes / mb)} MB\n\n" +
                "Libera espacio en el dispositivo o activa «Limpiar caché al salir» en Ajustes.",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(22.dp))
        DialogButton("Entendido", accent, onDismiss, Modifier.align(Alignment.End).focusRequester(requester))
    }
}

/**
 * Tells the user which official channels were added; a single channel gets the singular
 * sentence. [onAccept] dismisses the announcement.
 */
@Composable
fun NewChannelAnnouncementDialog(newChannels: List<ManagedChannel>, onAccept: () -> Unit) {
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so focus moves onto the accept button once, when the dialog appears.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { requester.requestFocus() }
    }
    val accent = Color(0xFF00E5FF)
    DialogCard(accent) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "✨", fontSize = 24.sp)
            Spacer(Modifier.width(10.dp))
            Text(text = "¡Nuevo Contenido en NovaTV!", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = if (newChannels.size == 1) "Se ha añadido un nuevo canal oficial para enriquecer tu catálogo:"
            else "Se han añadido nuevos canales oficiales a la plataforma:",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            newChannels.forEach { channel ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row icon depends on isForum.
                    Text(text = if (channel.isForum) "📺" else "🎬", fontSize = 18.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(text = channel.name, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Ya puedes activarlo desde el Selector de Canales o disfrutarlo en tu catálogo.",
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 12.sp
        )
        Spacer(Modifier.height(22.dp))
        DialogButton("Aceptar", accent, onAccept, Modifier.align(Alignment.End).focusRequester(requester))
    }
}
