package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.theme.TevePurpleLight

/**
 * Long-press menu of a card: play (episodes for a forum topic), external player, details,
 * favourite and, for continue-watching cards, removal. A null callback hides its option. Focus
 * starts on the first option; back dismisses.
 */
@Composable
fun XuperContextMenuDialog(
    item: MediaItem,
    isFavorite: Boolean,
    canRemove: Boolean,
    onPlay: () -> Unit,
    onVlc: (() -> Unit)?,
    onDetails: () -> Unit,
    onFavorite: (() -> Unit)?,
    onRemove: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestDialogFocusAfterDelay(focusRequester, 0) }
    Dialog(onDismissRequest = onDismiss) {
        // The clip and the border share the 18 dp radius, so the background ends at the rounded
        // outline. Padding comes last, so content sits 24 dp inside the border.
        Box(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF14141E))
                .border(1.5.dp, TevePurpleLight.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
                .padding(24.dp)
        ) {
            Column {
                Text(
                    text = item.title,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Forum topics are labelled as series even when isSeries is false.
                    val typeLabel = if (item.isForumTopic || item.isSeries) "📺 Serie" else "🎬 Película"
                    Text(text = typeLabel, color = TevePurpleLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // A blank year hides the bullet too, so no separator is left dangling.
                    if (item.releaseYear.isNotBlank()) {
                        Text(text = " • ", color = Color.Gray, fontSize = 12.sp)
                        Text(text = item.releaseYear, color = Color.LightGray, fontSize = 12.sp)
                    }
                    // A zero or negative rating hides the star; 8.46 shows as "★ 8.5".
                    if (item.rating > 0) {
                        Text(text = " • ", color = Color.Gray, fontSize = 12.sp)
                        Text(
                            text = "★ ${"%.1f".format(item.rating)}",
                            color = Color(0xFFFFD700),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(18.dp))
                // Only the first option takes focusRequester, so requesting it lands focus on play.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    XuperContextMenuOption(
                        icon = "▶",
                        label = if (item.isForumTopic) "Ver Capítulos" else "Reproducir vídeo",
                        modifier = Modifier.focusRequester(focusRequester),
                        onClick = onPlay
                    )
                    // Forum topics never offer the external player, even when onVlc is supplied.
                    if (onVlc != null && !item.isForumTopic) {
                        XuperContextMenuOption(icon = "🚀", label = "Abrir con VLC / Just Player", onClick = onVlc)
                    }
                    XuperContextMenuOption(icon = "ℹ️", label = "Ver ficha de detalles", onClick = onDetails)
                    if (onFavorite != null) {
                        XuperContextMenuOption(
                            icon = if (isFavorite) "⭐" else "☆",
                            label = if (isFavorite) "Quitar de Favoritos" else "Añadir a Favoritos",
                            onClick = onFavorite
                        )
                    }
                    if (canRemove && onRemove != null) {
                        XuperContextMenuOption(
                            icon = "🗑️",
                            label = "Quitar de «Continuar viendo»",
                            onClick = onRemove,
                            isDanger = true
                        )
                    }
                }
            }
        }
    }
}
