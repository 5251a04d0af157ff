/*
 * Draws one row of a lazy subtitle-track list as a TV button. Its tint, border and label weight
 * depend on whether its position equals selectedSubtitleIndex. A click reports only that position,
 * and the caller maps it back to an option. No focus requester is attached here.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

@Composable
fun LazyItemScope.SubtitleTrackItem(
    items: List<SubtitleTrackOption>,
    index: Int,
    selectedSubtitleIndex: Int,
    onSelectSubtitleTrack: (Int) -> Unit
) {
    // index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val option = items[index]
    // Selection is by position, so a selectedSubtitleIndex outside the list range marks no row as
    // selected.
    val isSelected = index == selectedSubtitleIndex
    Button(
        onClick = { onSelectSubtitleTrack(index) },
        shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (isSelected) {
                // A selected row that is not focused gets a translucent tint of the accent color.
                // When focused, every row instead uses the solid focused fill with black text.
                Color(0xFF7C4DFF).copy(alpha = 0.25f)
            } else {
                Color.White.copy(alpha = 0.08f)
            },
            contentColor = if (isSelected) Color(0xFFB388FF) else Color.White,
            focusedContainerColor = Color(0xFFB388FF),
            focusedContentColor = Color.Black
        ),
        border = ButtonDefaults.border(
            border = Border(
                border = BorderStroke(
                    width = if (isSelected) 1.5.dp else 1.dp,
                    color = if (isSelected) Color(0xFFB388FF) else Color.White.copy(alpha = 0.1f)
                )
            ),
            focusedBorder = Border(BorderStroke(2.dp, Color.White))
        )
    ) {
        // The selected row's label gains two spaces and a check mark and is drawn bold.
        Text(
            text = option.label + if (isSelected) "  ✓" else "",
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
