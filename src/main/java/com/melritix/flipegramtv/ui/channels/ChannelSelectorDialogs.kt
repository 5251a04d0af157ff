package com.melritix.flipegramtv.ui.channels

import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text

import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.ui.components.DialogCard
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.home.requestDialogFocusAfterDelay
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary

/**
 * Warns that no channel is marked when the selection is confirmed. "Seguir eligiendo" (focused
 * first) closes it; "Salir sin guardar" closes it and calls [onExit], which discards the edit.
 */
@Composable
fun NoChannelSelectedDialog(onExit: () -> Unit, dialogState: MutableState<Boolean>) {
    Dialog(onDismissRequest = { dialogState.value = false }) {
        val continueRequester = remember { FocusRequester() }
        val exitRequester = remember { FocusRequester() }
        LaunchedEffect(Unit) { requestDialogFocusAfterDelay(continueRequester, 3) }
        DialogCard(Color(0xFFEF4444), corner = 16.dp, padding = 24.dp, background = Color(0xFF1E202E), borderWidth = 1.dp) {
            Text("⚠️ Ningún canal seleccionado", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(
                "Debes marcar al menos un canal para que NovaTV pueda sincronizar y reproducir contenido.\n\nPuedes seguir eligiendo o salir descartando los cambios.",
                color = Color(0xCCFFFFFF),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val exitFocused = remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .focusRequester(exitRequester)
                        .focusProperties { right = continueRequester }
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = if (exitFocused.value) 0.25f else 0.1f))
                        .border(
                            if (exitFocused.value) 2.dp else 1.dp,
                            if (exitFocused.value) Color.White else Color.White.copy(alpha = 0.3f),
                            RoundedCornerShape(10.dp)
                        )
                        .onFocusChanged { exitFocused.value = it.isFocused }
                        .tvSoundFeedback()
                        .clickable {
                            dialogState.value = false
                            onExit()
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text("Salir sin guardar", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                val continueFocused = remember { mutableStateOf(false) }
                val accent = Color(0xFF00E5FF)
                Box(
                    modifier = Modifier
                        .focusRequester(continueRequester)
                        .focusProperties { left = exitRequester }
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (continueFocused.value) accent else accent.copy(alpha = 0.85f))
                        .border(if (continueFocused.value) 2.dp else 0.dp, Color.White, RoundedCornerShape(10.dp))
                        .onFocusChanged { continueFocused.value = it.isFocused }
                        .tvSoundFeedback()
                        .clickable { dialogState.value = false }
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text("Seguir eligiendo", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Lists the sort orders; the active one is ticked and takes focus. Choosing one applies it, closes
 * the dialog, scrolls the channel list back to the top and confirms with a toast.
 */
@Composable
fun ChannelSortDialog(
    currentSortOrder: MutableState<ChannelSortOrder>,
    isDialogVisible: MutableState<Boolean>,
    listState: LazyListState
) {
    val context = LocalContext.current
    Dialog(onDismissRequest = { isDialogVisible.value = false }) {
        DialogCard(Color(0xFF00E5FF), width = 520.dp, corner = 16.dp, padding = 24.dp, background = Color(0xFF141926), borderWidth = 2.dp, borderAlpha = 1f) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Ordenar Canales", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("D-Pad / OK para elegir", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))
            ChannelSortOrder.values().forEach { option ->
                val isActive = currentSortOrder.value === option
                val isFocused = remember(option.ordinal) { mutableStateOf(false) }
                val focusRequester = remember { FocusRequester() }
                if (isActive) {
                    LaunchedEffect(Unit) { requestDialogFocusAfterDelay(focusRequester, 4) }
                }
                val scale = animateFloatAsState(if (isFocused.value) 1.03f else 1.0f, tween(120), label = "sortItemScale")
                val onSelect = {
                    currentSortOrder.value = option
                    isDialogVisible.value = false
                    // Applied at the list's next layout: a coroutine of the closing dialog would be cancelled with it.
                    listState.requestScrollToItem(0)
                    Toast.makeText(context, "Ordenado: " + option.title, Toast.LENGTH_SHORT).show()
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            when {
                                isFocused.value -> Color.White
                                isActive -> TevePurplePrimary.copy(alpha = 0.35f)
                                else -> Color.White.copy(alpha = 0.05f)
                            }
                        )
                        .border(
                            if (isFocused.value) 3.dp else if (isActive) 1.5.dp else 0.dp,
                            if (isFocused.value) Color(0xFF00E5FF) else if (isActive) TevePurpleLight else Color.Transparent,
                            RoundedCornerShape(10.dp)
                        )
                        .focusRequester(focusRequester)
                        .onFocusChanged { isFocused.value = it.isFocused }
                        .tvSoundFeedback()
                        .clickable(onClick = onSelect)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                option.title,
                                color = if (isFocused.value) Color.Black else Color.White,
                                fontSize = 15.sp,
                                fontWeight = if (isFocused.value) FontWeight.Black else if (isActive) FontWeight.Bold else FontWeight.Medium
                            )
                            Text(
                                option.description,
                                color = if (isFocused.value) Color(0xFF1E202E) else Color.White.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                                fontWeight = if (isFocused.value) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                        if (isActive) {
                            Text(
                                "✓",
                                color = if (isFocused.value) Color(0xFF4F46E5) else Color(0xFF00E5FF),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Asks before a channel's local cache is purged and synced again from the start. */
@Composable
fun RepairChannelDialog(channel: TelegramChatInfo, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val cancelRequester = remember { FocusRequester() }
        LaunchedEffect(Unit) { requestDialogFocusAfterDelay(cancelRequester, 0) }
        DialogCard(Color(0xFF00E5FF), corner = 16.dp, padding = 24.dp, background = Color(0xFF1E202E), borderWidth = 1.dp, borderAlpha = 0.4f) {
            Text("🔧 Reparar canal", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(
                "Se borrará la caché local de «${channel.title}» y se volverá a sincronizar desde el principio. Tus favoritos y tu progreso se conservan.",
                color = Color(0xCCFFFFFF),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)
            ) {
                SelectorButton("Cancelar", selected = false, modifier = Modifier.focusRequester(cancelRequester), onClick = onDismiss)
                SelectorButton("Reparar", selected = true, onClick = onConfirm)
            }
        }
    }
}
