/*
 * Renders the body of a media item's context menu, choosing the body by classId. When classId is 0
 * it draws a fixed-width card with the item's title, a type, year and rating line, and a column of
 * option rows. Any other value passes the item and every callback to XuperContextMenuDialog. The
 * target field changes meaning with classId: it must be a FocusRequester for 0 and a
 * Function0<Unit> otherwise, or the cast fails when the body runs.
 */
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.theme.TevePurpleLight

/**
 * Holds everything one menu needs; the nullable callbacks onVlc, onFavorite and onRemove each
 * decide whether their option row appears at all.
 */
class XuperTvHomeScreenLambda197(
    private val item: MediaItem,
    private val target: Any,
    private val onPlay: Function0<Unit>,
    private val onVlc: Function0<Unit>?,
    private val onDetails: Function0<Unit>,
    private val onFavorite: Function0<Unit>?,
    private val isFavorite: Boolean,
    private val canRemove: Boolean,
    private val onRemove: Function0<Unit>?,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {
    /**
     * The caller must pass a Composer as p1 and an Int flags value as p2, since both are cast
     * without checks; the body lambda is rebuilt on every call.
     */
    override operator fun invoke(p1: Any?, p2: Any?) {
        // The cast of target sits inside each lambda, so a target of the wrong type fails only
        // when the chosen body actually composes, not when it is picked.
        val body: @Composable () -> Unit = if (classId == 0) {
            { composableBody(target as FocusRequester) }
        } else {
            {
                XuperContextMenuDialog(
                    item, isFavorite, canRemove, onPlay, onVlc,
                    onDetails, onFavorite, onRemove, target as Function0<Unit>
                )
            }
        }
        // Runs the selected composable body with the composer and flags handed in by the caller
        composableLambdaInstance(classId, true, body).invoke(p1 as Composer, p2 as Int)
    }

    /**
     * Lays out the card: a title of at most two lines, a metadata row, then the option rows, with
     * the first row tied to the given FocusRequester.
     */
    @Composable
    private fun composableBody(focusRequester: FocusRequester) {
        // Modifier order matters: clip comes before background, so the rectangular fill is cut to
        // the 18dp corners; the border reuses that shape, and padding comes last so the 24dp inset
        // lies inside the border.
        Box(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF14141E), RectangleShape)
                .border(
                    1.5.dp, TevePurpleLight.copy(
                        alpha = 0.5f
                    ), RoundedCornerShape(18.dp)
                ).padding(24.dp), contentAlignment = Alignment.TopStart
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = this@XuperTvHomeScreenLambda197.item.title,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A forum topic is labelled as a series even when isSeries is false, so either
                    // flag gives the series label.
                    val typeLabel = if (this@XuperTvHomeScreenLambda197.item.isForumTopic || this@XuperTvHomeScreenLambda197.item.isSeries) {
                        "📺 Serie"
                    } else {
                        "🎬 Película"
                    }
                    Text(text = typeLabel, color = TevePurpleLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // The bullet separator is drawn only together with the year, so an empty or
                    // whitespace-only year leaves no stray separator.
                    if (this@XuperTvHomeScreenLambda197.item.releaseYear.isNotBlank()) {
                        Text(text = " • ", color = Color.Gray, fontSize = 12.sp)
                        Text(text = this@XuperTvHomeScreenLambda197.item.releaseYear, color = Color.LightGray, fontSize = 12.sp)
                    }
                    // A rating of zero or below hides the block; otherwise it is shown to one
                    // decimal, e.g. 8.04 becomes "★ 8.0", using the default locale's decimal
                    // separator.
                    if (this@XuperTvHomeScreenLambda197.item.rating > 0) {
                        Text(text = " • ", color = Color.Gray, fontSize = 12.sp)
                        Text(
                            text = "★ ${"%.1f".format(this@XuperTvHomeScreenLambda197.item.rating)}",
                            color = Color(0xFFFFD700),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(18.dp))
                // The play option always comes first and carries the focusRequester, so requesting
                // focus on it lands on the top row; for forum topics its label switches to the
                // chapters text.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // 1. Reproducir vídeo
                    XuperContextMenuOption(
                        icon = "▶",
                        label = if (this@XuperTvHomeScreenLambda197.item.isForumTopic) "Ver Capítulos" else "Reproducir vídeo",
                        modifier = Modifier.focusRequester(focusRequester),
                        onClick = onPlay
                    )
                    // 2. VLC / Just Player
                    if (onVlc != null && !this@XuperTvHomeScreenLambda197.item.isForumTopic) {
                        // This row is left out for forum topics even when an onVlc callback is
                        // supplied.
                        XuperContextMenuOption(icon = "🚀", label = "Abrir con VLC / Just Player", onClick = onVlc)
                    }
                    // 3. Ver ficha de detalles
                    XuperContextMenuOption(icon = "ℹ️", label = "Ver ficha de detalles", onClick = onDetails)
                    // 4. Favoritos
                    if (onFavorite != null) {
                        // Both the icon and the label follow isFavorite, so the same callback
                        // serves as either the add or the remove action.
                        XuperContextMenuOption(
                            icon = if (isFavorite) "⭐" else "☆",
                            label = if (isFavorite) "Quitar de Favoritos" else "Añadir a Favoritos",
                            onClick = onFavorite
                        )
                    }
                    // 5. Continuar viendo
                    if (canRemove && onRemove != null) {
                        // Both conditions are required: canRemove alone shows nothing while
                        // onRemove is null, and a non-null onRemove alone shows nothing while
                        // canRemove is false.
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
