package com.melritix.flipegramtv.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import coil.compose.AsyncImage

import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurface
import com.melritix.flipegramtv.ui.theme.TeveSurfaceVariant
import com.melritix.flipegramtv.ui.theme.TeveTextMuted
import com.melritix.flipegramtv.ui.theme.TeveTextSecondary

import java.io.File

import kotlin.math.abs

/**
 * Lets the user pick the Telegram channels that feed the catalogue. [selectedIds] is the draft
 * being edited; the screen only reports toggles, and the caller applies the channel cap of
 * profiles without [hasUnlimitedChannels] (and raises the limit dialog). Confirming an empty
 * selection asks first (NoChannelSelectedDialog); repair asks before calling [onRepairChannel].
 */
@Composable
fun ChannelSelectorScreen(
    channels: List<TelegramChatInfo>,
    selectedIds: Set<Long>,
    officialChannels: List<ManagedChannel>,
    isLoading: Boolean,
    onToggleChannel: (Long) -> Unit,
    onConfirm: () -> Unit,
    hasUnlimitedChannels: Boolean,
    userRole: String,
    onCancel: () -> Unit,
    onRepairChannel: (Long) -> Unit,
    onClearSelection: () -> Unit,
    onChangeAccount: () -> Unit,
    modifier: Modifier = Modifier
) {
    var selectedTab by remember { mutableStateOf(ChannelFilterTab.ALL) }
    var searchQuery by remember { mutableStateOf("") }
    val sortOrder = remember { mutableStateOf(ChannelSortOrder.AZ_ASC) }
    val showSortDialog = remember { mutableStateOf(false) }
    val showNoChannelDialog = remember { mutableStateOf(false) }
    val channelToRepair = remember { mutableStateOf<TelegramChatInfo?>(null) }
    val listState = rememberLazyListState()
    val officialIds = remember(officialChannels) { officialChannels.map { it.id }.toSet() }
    val visibleChannels = filterAndSortChannels(channels, officialIds, selectedIds, selectedTab, sortOrder.value, searchQuery)
    // Back does what "Cancelar" does.
    BackHandler(onBack = onCancel)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TeveBackground)
            .padding(horizontal = 40.dp, vertical = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "Elige tus canales", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text(
                    text = "Marca los canales de Telegram con tus películas y series. Solo se sincronizan los canales activados.",
                    color = TeveTextSecondary,
                    fontSize = 14.sp
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = if (hasUnlimitedChannels) "Seleccionados: ${selectedIds.size}" else "Seleccionados: ${selectedIds.size}/3",
                    color = TeveCyanAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                if (userRole.isNotBlank()) {
                    Text(text = "Perfil: $userRole", color = TeveTextMuted, fontSize = 12.sp)
                }
                if (isLoading && channels.isNotEmpty()) {
                    Text(text = "Actualizando canales...", color = TeveTextMuted, fontSize = 12.sp)
                }
            }
        }
        Spacer(modifier = Modifier.height(14.dp))

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ChannelFilterTab.values().forEach { tab ->
                SelectorButton(tab.label, selected = tab == selectedTab) { selectedTab = tab }
            }
            SelectorButton("⇅ ${sortOrder.value.shortLabel}", selected = false) { showSortDialog.value = true }
            BasicTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                cursorBrush = SolidColor(TeveCyanAccent),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(TeveSurface)
                    .border(1.dp, TevePurplePrimary, RoundedCornerShape(8.dp))
                    .tvSoundFeedback()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                decorationBox = { field ->
                    Box {
                        if (searchQuery.isEmpty()) Text("🔍 Buscar canal...", color = Color.Gray, fontSize = 15.sp)
                        field()
                    }
                }
            )
        }
        Spacer(modifier = Modifier.height(12.dp))

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (visibleChannels.isEmpty()) {
                Text(
                    text = when {
                        isLoading -> "Cargando tus canales de Telegram..."
                        channels.isEmpty() -> "No se encontraron canales en tu cuenta de Telegram."
                        else -> "Ningún canal coincide con el filtro o la búsqueda."
                    },
                    color = TeveTextSecondary,
                    fontSize = 16.sp,
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(visibleChannels, key = { it.id }) { channel ->
                        ChannelListItem(
                            channel = channel,
                            isSelected = channel.id in selectedIds,
                            isOfficial = channel.id in officialIds,
                            onToggle = { onToggleChannel(channel.id) },
                            onRepair = { channelToRepair.value = channel }
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SelectorButton("✓ Confirmar selección", selected = true) {
                if (selectedIds.isEmpty()) showNoChannelDialog.value = true else onConfirm()
            }
            SelectorButton("Cancelar", selected = false, onClick = onCancel)
            SelectorButton("Desmarcar todos", selected = false, onClick = onClearSelection)
            SelectorButton("Cambiar de cuenta", selected = false, onClick = onChangeAccount)
        }
    }

    if (showSortDialog.value) {
        ChannelSortDialog(sortOrder, showSortDialog, listState)
    }
    if (showNoChannelDialog.value) {
        NoChannelSelectedDialog(onCancel, showNoChannelDialog)
    }
    channelToRepair.value?.let { channel ->
        RepairChannelDialog(
            channel = channel,
            onConfirm = {
                channelToRepair.value = null
                onRepairChannel(channel.id)
            },
            onDismiss = { channelToRepair.value = null }
        )
    }
}

/**
 * One channel row: OK toggles it, and a selected channel offers "Reparar" to its right. Rows that
 * are neither selected nor focused are dimmed.
 */
@Composable
fun ChannelListItem(
    channel: TelegramChatInfo,
    isSelected: Boolean,
    isOfficial: Boolean,
    onToggle: () -> Unit,
    onRepair: () -> Unit
) {
    val isFocused = remember { mutableStateOf(false) }
    @Suppress("UNCHECKED_CAST")
    val dimUnlessActive = `ChannelSelectorScreenKt$$ExternalSyntheticLambda56`(isFocused, isSelected) as GraphicsLayerScope.() -> Unit
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier
                .weight(1f)
                .graphicsLayer(dimUnlessActive)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    when {
                        isFocused.value -> Color.White.copy(alpha = 0.14f)
                        isSelected -> TevePurplePrimary.copy(alpha = 0.25f)
                        else -> TeveSurface
                    }
                )
                .border(
                    if (isFocused.value) 2.dp else 1.dp,
                    if (isFocused.value) Color(0xFF00E5FF) else if (isSelected) TevePurpleLight else Color.Transparent,
                    RoundedCornerShape(10.dp)
                )
                .onFocusChanged { isFocused.value = it.isFocused }
                .tvSoundFeedback()
                .clickable(onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(TeveSurfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                if (channel.photoUrl != null) {
                    AsyncImage(
                        model = File(channel.photoUrl),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Text(channel.title.take(1).uppercase(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(modifier = Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(channel.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(
                        if (isOfficial) "⭐ Oficial" else null,
                        if (channel.isForum) "Foro" else "Canal",
                        if (channel.videoCount > 0) "${channel.videoCount} vídeos" else null
                    ).joinToString(" · "),
                    color = TeveTextSecondary,
                    fontSize = 12.sp
                )
            }
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isSelected) TevePurplePrimary else Color.Transparent)
                    .border(2.dp, if (isSelected) TevePurpleLight else TeveTextMuted, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (isSelected) Text("✓", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
        }
        // Only a selected channel is synced, so only it can be repaired.
        if (isSelected) {
            SelectorButton("🔧 Reparar", selected = false, onClick = onRepair)
        }
    }
}

/**
 * The rows the selector shows: [tab] keeps official, personal or all channels, [query] keeps
 * titles that contain it (any case), and [sortOrder] orders them. Telegram hands out channel ids
 * in increasing order, so the id stands for when a channel came in.
 */
fun filterAndSortChannels(
    channels: List<TelegramChatInfo>,
    officialIds: Set<Long>,
    selectedIds: Set<Long>,
    tab: ChannelFilterTab,
    sortOrder: ChannelSortOrder,
    query: String
): List<TelegramChatInfo> {
    val needle = query.trim()
    val shown = channels.filter { channel ->
        val inTab = when (tab) {
            ChannelFilterTab.OFFICIAL -> channel.id in officialIds
            ChannelFilterTab.PERSONAL -> channel.id !in officialIds
            ChannelFilterTab.ALL -> true
        }
        inTab && (needle.isEmpty() || channel.title.contains(needle, ignoreCase = true))
    }
    val byTitle = compareBy(String.CASE_INSENSITIVE_ORDER) { channel: TelegramChatInfo -> channel.title }
    return when (sortOrder) {
        ChannelSortOrder.AZ_ASC -> shown.sortedWith(byTitle)
        ChannelSortOrder.AZ_DESC -> shown.sortedWith(byTitle.reversed())
        ChannelSortOrder.ACTIVE_FIRST -> shown.sortedWith(compareByDescending<TelegramChatInfo> { it.id in selectedIds }.then(byTitle))
        ChannelSortOrder.MORE_VIDEOS -> shown.sortedWith(compareByDescending<TelegramChatInfo> { it.videoCount }.then(byTitle))
        ChannelSortOrder.RECENT_FIRST -> shown.sortedByDescending { abs(it.id) }
        ChannelSortOrder.OLDEST_FIRST -> shown.sortedBy { abs(it.id) }
    }
}

@Composable
internal fun SelectorButton(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.tvSoundFeedback(),
        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) TevePurplePrimary else TeveSurfaceVariant,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black
        ),
        content = { Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    )
}
