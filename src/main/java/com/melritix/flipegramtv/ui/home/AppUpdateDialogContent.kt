/*
 * Renders the body of the app-update dialog for a TV remote. It shows a title, then the version
 * and changelog from UpdateInfo, then either a progress bar or two action buttons, chosen by
 * downloadProgress. Each button's focus state is kept in a local remembered flag that drives its
 * scale animation, colors, border and text. Whenever the buttons show the update button is asked
 * to take focus, so D-pad navigation starts there. Both buttons report only through the onUpdate and
 * onDismiss callbacks, and the caller owns the download progress and error text.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.ui.components.tvSoundFeedback

import com.melritix.flipegramtv.data.updater.UpdateInfo

/**
 * Body of the update dialog. A negative [downloadProgress] means no download is running,
 * so the update / later buttons are shown instead of the progress bar.
 */
@Composable
internal fun AppUpdateDialogContent(
    info: UpdateInfo,
    downloadProgress: Float,
    errorMessage: String?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each flag is written only by its own button's onFocusChanged and read for that button's
    // scale, fill, border and text styling.
    var updateFocused by remember { mutableStateOf(false) }
    var dismissFocused by remember { mutableStateOf(false) }
    // Attached only to the update button, so the focus request lands there.
    val focusRequester = remember { FocusRequester() }
    // Keyed on whether the buttons show, so it runs when they appear (with the dialog, and again
    // after a download) and not on each progress recomposition.
    LaunchedEffect(downloadProgress < 0f) {
        if (downloadProgress < 0f) focusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .width(520.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF14141E))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
            .padding(32.dp)
    ) {
        // Centers every child horizontally, including the progress block and the button row.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "\ud83d\ude80 \u00a1Nueva Versi\u00f3n Disponible!",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(10.dp))
            // Built by prefixing info.versionName with a fixed label.
            Text(
                "TeveFlipe v" + info.versionName,
                color = Color(0xFF38BDF8),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(14.dp))
            // The changelog is one centered text with no line limit, so a long changelog makes the
            // dialog taller while its width stays at 520dp.
            Text(
                info.changelog,
                color = Color(0xDDFFFFFF),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))

            // Zero counts as a running download, so a download that has just started shows 0%
            // rather than the buttons. Only strictly negative values show the buttons.
            if (downloadProgress >= 0f) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The percentage is truncated by toInt, not rounded. For example, 0.425 reads
                    // 42% and 0.999 reads 99%.
                    Text(
                        "Descargando actualizaci\u00f3n: " + (100f * downloadProgress).toInt() + "%",
                        color = Color.White,
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    // Track of the progress bar, full width and 8dp high, drawn in translucent
                    // white behind the fill.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x33FFFFFF))
                    ) {
                        // The fill fraction is clamped to 0..1 for layout only, while the label
                        // above uses the raw value. So 0.425 fills 42.5% of the track, and 1.2
                        // draws a full bar while the label reads 120%.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(downloadProgress.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color.White)
                        )
                    }
                }
            } else {
                // Error text appears only in the button state, above the buttons, so it is visible
                // whenever the caller passes both a negative progress and a message.
                if (errorMessage != null) {
                    Text(errorMessage, color = Color.Red, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Animates between 1 and 1.08 as focus changes. It is applied through
                    // graphicsLayer, so the scaling is visual only and does not shift the
                    // neighbouring button.
                    val updScale by animateFloatAsState(
                        if (updateFocused) 1.08f else 1f,
                        label = "updScale"
                    )
                    // Modifier order matters here. focusRequester and onFocusChanged come before
                    // clickable, so they attach to this button's focus node. Padding comes last,
                    // so it sits inside the background, border and click area.
                    Box(
                        modifier = Modifier
                            .graphicsLayer {
                                scaleX = updScale
                                scaleY = updScale
                            }
                            .focusRequester(focusRequester)
                            .clip(RoundedCornerShape(50))
                            .background(if (updateFocused) Color.White else Color(0xFF4F46E5))
                            .border(
                                if (updateFocused) 3.dp else 1.5.dp,
                                Color(if (updateFocused) 0xFF00E5FF else 0xFF818CF8),
                                RoundedCornerShape(50)
                            )
                            .onFocusChanged { updateFocused = it.isFocused }
                            .tvSoundFeedback()
                            .clickable { onUpdate() }
                            .onKeyEvent {
                                // Acts only on key release of Enter or the D-pad center and then
                                // consumes the event. Other keys return false, so D-pad navigation
                                // can still move focus to the other button.
                                if (it.type == KeyEventType.KeyUp &&
                                    (it.key == Key.Enter || it.key == Key.DirectionCenter)
                                ) {
                                    onUpdate()
                                    true
                                } else {
                                    false
                                }
                            }
                            .padding(horizontal = 26.dp, vertical = 13.dp)
                    ) {
                        Text(
                            "\u26a1 Actualizar Ahora",
                            color = if (updateFocused) Color.Black else Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    // Fixed 16dp gap between the two buttons.
                    Spacer(Modifier.width(16.dp))
                    // Same focus animation as the update button, but it scales to 1.06 instead of
                    // 1.08.
                    val dsmScale by animateFloatAsState(
                        if (dismissFocused) 1.06f else 1f,
                        label = "dsmScale"
                    )
                    // Same modifier chain as the update button except there is no focusRequester,
                    // so this button gets focus only by D-pad navigation.
                    Box(
                        modifier = Modifier
                            .graphicsLayer {
                                scaleX = dsmScale
                                scaleY = dsmScale
                            }
                            .clip(RoundedCornerShape(50))
                            .background(if (dismissFocused) Color(0xFF374151) else Color(0xFF1F2937))
                            .border(
                                if (dismissFocused) 2.5.dp else 1.dp,
                                if (dismissFocused) Color.White else Color.White.copy(alpha = 0.25f),
                                RoundedCornerShape(50)
                            )
                            .onFocusChanged { dismissFocused = it.isFocused }
                            .tvSoundFeedback()
                            .clickable { onDismiss() }
                            .onKeyEvent {
                                // Same key-release handling as the update button, but it calls
                                // onDismiss.
                                if (it.type == KeyEventType.KeyUp &&
                                    (it.key == Key.Enter || it.key == Key.DirectionCenter)
                                ) {
                                    onDismiss()
                                    true
                                } else {
                                    false
                                }
                            }
                            .padding(horizontal = 24.dp, vertical = 13.dp)
                    ) {
                        // Only the weight changes with focus. The text stays white because the
                        // focused background is still dark.
                        Text(
                            "M\u00e1s Tarde",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = if (!dismissFocused) FontWeight.SemiBold else FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
    }
}
