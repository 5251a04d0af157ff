/*
 * Draws one row of a lazy audio-track list as a TV button. Its colors, border width, label weight
 * and trailing check mark depend on whether its position equals selectedTrackIndex. A click passes
 * both the option and its index back to the caller. Only the first row takes the focus requester.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

@Composable
fun LazyItemScope.AudioTrackItem(
    items: List<AudioTrackOption>,
    index: Int,
    selectedTrackIndex: Int,
    initialFocus: FocusRequester,
    onSelectAudioTrack: (AudioTrackOption, Int) -> Unit
) {
    // index must be a valid position in items, or the lookup throws IndexOutOfBoundsException.
    val option = items[index]
    // Selection is matched by position, not by the option itself, so a selectedTrackIndex of -1
    // leaves every row unselected.
    val isSelected = index == selectedTrackIndex
    Button(
        onClick = { onSelectAudioTrack(option, index) },
        modifier = if (index == 0) Modifier.focusRequester(initialFocus) else Modifier,
        shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (isSelected) Color(0xFF00E5FF).copy(alpha = 0.22f) else Color.White.copy(alpha = 0.08f),
            contentColor = if (isSelected) Color(0xFF00E5FF) else Color.White,
            focusedContainerColor = Color(0xFF00E5FF),
            focusedContentColor = Color.Black
        ),
        border = ButtonDefaults.border(
            border = Border(
                border = BorderStroke(
                    width = if (isSelected) 1.5.dp else 1.dp,
                    color = if (isSelected) Color(0xFF00E5FF) else Color.White.copy(alpha = 0.1f)
                )
            ),
            focusedBorder = Border(BorderStroke(2.dp, Color.White))
        )
    ) {
        Text(
            text = option.label + if (isSelected) "  ✓" else "",
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
