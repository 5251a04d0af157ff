/*
 * Shows a card that counts down to the following episode, with one button to start it now and one
 * to close it, drawn inside an AnimatedVisibilityScope the caller supplies. The countdown and
 * overlay-visibility states belong to the caller. The card only reads countdown.intValue, so each
 * change to it recomposes the label and the badge. "Siguiente ahora" runs a remembered
 * NextEpisodeClickAction built from the playback fields, onPlay and positionState, while "Cerrar"
 * runs a remembered XuperTvHomeScreenFocusAction built from nextFocusRequester and
 * showOverlayState. focusRequester is attached to the first button so the caller can move focus
 * onto it.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.ui.home.XuperTvHomeScreenFocusAction
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent

/**
 * Holds everything the two button actions need. The class changes none of these values itself, and
 * it passes the mutable states on to those actions instead of writing them.
 */
class NextEpisodeOverlay(
    private val item: EpisodeItem?,
    private val countdown: MutableIntState,
    private val focusRequester: FocusRequester,
    private val positionMs: Long,
    private val showId: String,
    private val dao: WatchProgressDao,
    private val videoId: String,
    private val mediaPath: String,
    private val autoPlay: Boolean,
    private val seasonIndex: Int,
    private val durationMs: Long,
    private val lastPositionMs: Long,
    private val episodeIndex: Int,
    private val quality: String,
    private val onPlay: (EpisodeItem) -> Unit,
    private val positionState: MutableLongState,
    private val nextFocusRequester: FocusRequester,
    private val showOverlayState: MutableState<Boolean>
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Rebuilt only when one of the listed keys changes. Between such changes, recompositions
        // such as each countdown tick hand the button the same action instance.
        val onClickSiguiente = remember(item, positionMs, showId, dao, videoId, mediaPath, autoPlay, seasonIndex, durationMs, lastPositionMs, episodeIndex, quality, onPlay) {
            NextEpisodeClickAction(item, positionMs, showId, onPlay, positionState, dao, videoId, mediaPath, autoPlay, seasonIndex, durationMs, lastPositionMs, episodeIndex, quality)
        }
        // A fixed 360dp width with 18dp inner padding leaves 324dp for content, and because the
        // padding comes after the border, the border sits at the outer edge.
        Box(
            modifier = Modifier
                .width(360.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFA121524))
                .border(1.5.dp, TeveCyanAccent, RoundedCornerShape(16.dp))
                .padding(18.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This label and the circular badge read the same countdown value, so at 5 the
                    // label reads "en 5s" and the badge shows "5".
                    Text(
                        text = "⏭️ Siguiente episodio en ${countdown.intValue}s",
                        color = TeveCyanAccent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = countdown.intValue.toString(),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                // A null item still renders the card with a generic title, and long titles are cut
                // to two lines with an ellipsis.
                Text(
                    text = item?.title ?: "Episodio siguiente",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons take weight 1f, so they split the 324dp row equally after the
                    // 12dp gap: (324 − 12) / 2 = 156dp each.
                    Button(
                        onClick = onClickSiguiente,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = TeveCyanAccent,
                            contentColor = Color.Black,
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black
                        )
                    ) {
                        Text(text = "Siguiente ahora", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }

                    // Remembered with no keys, so the action is created once for this spot in the
                    // composition and keeps the first nextFocusRequester and showOverlayState it
                    // was given.
                    val onClickMenuBtn = remember { XuperTvHomeScreenFocusAction(nextFocusRequester, showOverlayState) }
                    // Turns red only while focused, which sets the close choice apart from the
                    // cyan next button.
                    Button(
                        onClick = onClickMenuBtn,
                        modifier = Modifier.weight(1f),
                        shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = Color.White.copy(alpha = 0.12f),
                            contentColor = Color.White,
                            focusedContainerColor = Color(0xFFFF5252),
                            focusedContentColor = Color.White
                        )
                    ) {
                        Text(text = "Cerrar", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
