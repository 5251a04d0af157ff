/*
 * Renders one context-menu entry as a full-width row with an icon and a label, highlighted while
 * focused. A local focus flag drives a slight scale-up, a white fill, an accent border and black
 * text. isDanger changes both the accent and the unfocused label colour to red tones. Confirm keys
 * are taken in preview so onClick fires once per press, and other clicks go through clickable with
 * no visual indication.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.ui.components.tvSoundFeedback

/**
 * One row of the card context menu. [modifier] lets only the first option carry a focus requester;
 * [isDanger] paints the row red.
 */
@Composable
fun XuperContextMenuOption(
    icon: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isDanger: Boolean = false
) {
    var isFocused by remember { mutableStateOf(false) }
    // The row grows to 103% while focused and back to 100% otherwise, animated over 120 ms.
    val scale by animateFloatAsState(if (isFocused) 1.03f else 1f, tween(120), label = "menuOptionScale")
    // The accent is only drawn as the focused border colour: red for danger rows and cyan for the
    // rest.
    val accent = if (isDanger) Color(0xFFFF5252) else Color(0xFF00E5FF)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(12.dp))
            .background(if (isFocused) Color.White else Color.White.copy(alpha = 0.06f))
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) accent else Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .tvSoundFeedback()
            // OK acts on release only, so the press that opened the menu cannot select an option.
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
                    // Key-down and key-up are both returned as handled, so neither reaches
                    // clickable further down the chain. onClick runs only on KeyUp, giving exactly
                    // one call per press of center, Enter or NumPadEnter.
                    if (event.type == KeyEventType.KeyUp) onClick()
                    true
                } else false
            }
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon turns black while focused so it stays readable on the white fill.
        Text(text = icon, color = if (isFocused) Color.Black else Color.White, fontSize = 16.sp)
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = when {
                isFocused -> Color.Black
                // The red label tint shows only while unfocused. Focus switches it to black like
                // the other rows, because the focused fill is white.
                isDanger -> Color(0xFFFF8A80)
                else -> Color.White
            },
            fontSize = 14.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium
        )
    }
}
