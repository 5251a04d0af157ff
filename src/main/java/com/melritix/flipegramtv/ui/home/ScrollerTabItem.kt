/*
 * Draws the "Todas" chip of the alphabet scroller. Choosing it clears the letter filter by passing
 * null to onLetterSelected, and it looks selected whenever selectedLetter is null. A local focus
 * flag drives an animated scale, the background, the border and the text style, and focus takes
 * priority over selection in each. D-pad moves are routed explicitly: Up, Down and Left go to the
 * supplied requesters, and Right goes through the focus manager. Selection happens on click or on
 * release of Enter or the center key.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary

// "All" entry of the alphabet scroller; shown as selected while no letter is chosen.
@Composable
internal fun LazyItemScope.AllLettersScrollerItem(
    selectedLetter: Char?,
    allRequester: FocusRequester,
    upRequester: FocusRequester,
    downRequester: FocusRequester,
    leftRequester: FocusRequester,
    onLetterSelected: (Char?) -> Unit,
    onNavigateLeft: () -> Unit,
    focusManager: FocusManager
) {
    val isSelected = selectedLetter == null
    // This is local to this item, kept across recompositions by remember and updated only by
    // onFocusChanged below.
    var isFocused by remember { mutableStateOf(false) }
    // The chip grows to 115% while focused and eases back to 100% when focus leaves, over 120 ms
    // each way.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.15f else 1.0f,
        animationSpec = tween(durationMillis = 120),
        label = "alpha_all_scale"
    )
    Box(
        modifier = Modifier
            .focusRequester(allRequester)
            .focusProperties {
                up = upRequester
                down = downRequester
                left = leftRequester
            }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(12.dp))
            .background(
                when {
                    // The checks run in order, so a focused chip is white even when it is also
                    // selected. The border and text colour use the same order.
                    isFocused -> Color.White
                    isSelected -> TevePurplePrimary.copy(alpha = 0.85f)
                    else -> Color(0xFF20202C)
                }
            )
            .border(
                width = if (isFocused) 2.5.dp else if (isSelected) 1.5.dp else 0.5.dp,
                color = if (isFocused) Color(0xFF00E5FF)
                else if (isSelected) TeveCyanAccent
                else Color.White.copy(alpha = 0.2f),
                shape = RoundedCornerShape(12.dp)
            )
            .onFocusChanged { isFocused = it.isFocused }
            .tvSoundFeedback()
            .clickable { onLetterSelected(null) }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Only key-down is handled here. Key-up passes on, so the onKeyEvent handler
                    // below can see the release of Enter or center.
                    false
                } else when (event.key) {
                    // onNavigateLeft runs before focus moves to the left target. Returning true
                    // consumes the key, so the default focus search does not move focus a second
                    // time.
                    Key.DirectionLeft -> {
                        onNavigateLeft()
                        leftRequester.requestFocus()
                        true
                    }
                    // Down and Up jump straight to their requesters, whatever the geometric
                    // neighbour is.
                    Key.DirectionDown -> {
                        downRequester.requestFocus()
                        true
                    }
                    Key.DirectionUp -> {
                        upRequester.requestFocus()
                        true
                    }
                    // Right has no requester, so the focus manager picks the nearest focusable to
                    // the right, usually the next letter.
                    Key.DirectionRight -> {
                        focusManager.moveFocus(FocusDirection.Right)
                        true
                    }
                    else -> false
                }
            }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.Enter || event.key == Key.DirectionCenter)
                ) {
                    // This acts on release, not press. Null means no letter filter, the same value
                    // the click handler sends.
                    onLetterSelected(null)
                    true
                } else {
                    false
                }
            }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text is black on the white focused fill, white when selected, and light grey
        // otherwise. It is normal weight only when the chip is neither focused nor selected.
        Text(
            text = "Todas",
            color = if (isFocused) Color.Black else if (isSelected) Color.White else Color.LightGray,
            fontSize = 11.sp,
            fontWeight = if (!isFocused && !isSelected) FontWeight.Normal else FontWeight.Bold
        )
    }
}
