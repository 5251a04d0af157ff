/*
 * Renders one round letter cell of a TV alphabet scroller inside a lazy list. The cell reads its
 * letter from items by index and checks it against selectedLetter. It keeps a focus flag in local
 * state, and that flag drives the scale animation, text colour, background, border and font
 * weight. A preview key handler takes over D-pad up and down and Back before the default focus
 * movement runs. A regular key handler turns confirm keys into onLetterSelected calls.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

/**
 * LazyItemScope content for one cell of the alphabet scroller.
 *
 * Renders one letter cell with:
 *   - FocusRequester binding on the selected letter
 *   - Explicit D-pad up/down focus properties for the vertical edges
 *   - Focus-driven scale animation for TV feedback
 *   - Border and background that reflect the focused / selected state
 *   - tvSoundFeedback on the focusable cell
 *   - preview key handler for up/down/back navigation, regular key handler for OK selection
 *   - Static Text child so the content stays lightweight
 */
@Composable
internal fun LazyItemScope.AlphabetScrollerItemContent(
    index: Int,
    items: List<Char>,
    alphabetIndexMap: Map<Char, *>,
    selectedLetter: Char?,
    selectedLetterFocusRequester: FocusRequester?,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    onLetterSelected: (Char) -> Unit,
    onNavigateDown: () -> Unit,
    focusManager: FocusManager
) {
            // items[index] throws if index is outside the list, so the caller must pass an index
            // below items.size.
            val char = items[index]
            val isSelected = char == selectedLetter
            // Keyed on char, so if this slot is reused for another letter the state is rebuilt and
            // the new letter starts unfocused instead of inheriting the old flag.
            val isFocused = remember(char) { mutableStateOf(false) }

            // A focused cell grows to 1.25 times over 120 ms, so a 26dp circle draws at about
            // 32.5dp. A graphicsLayer scale does not change the layout size, so neighbouring cells
            // stay where they are.
            val scale by animateFloatAsState(
                targetValue = if (isFocused.value) 1.25f else 1f,
                animationSpec = tween(durationMillis = 120),
                label = "alpha_scale"
            )

            // Focus is checked before selection, so a focused letter that is also selected shows
            // black text on the white focused background.
            val menuTextColor = when {
                isFocused.value -> Color.Black
                isSelected -> Color.White
                else -> Color.White.copy(alpha = 0.85f)
            }

            val focusedBg = Color.White
            val selectedBg = TevePurplePrimary
            val unselectedBg = Color(0xFF20202C)

            // graphicsLayer comes before size, clip, background and border, so the scale applies
            // to the whole drawn circle including its border. onFocusChanged sits ahead of
            // clickable and reports the focus of the target that clickable adds.
            Box(
                modifier = Modifier
                            .then(
                                if (isSelected && selectedLetterFocusRequester != null) {
                                    // Only the selected cell attaches the external requester, so a
                                    // requestFocus on it lands on the current letter. When no
                                    // letter is selected or the requester is null, no cell is
                                    // bound.
                                    Modifier.focusRequester(selectedLetterFocusRequester)
                                } else {
                                    Modifier
                                }
                            )
                            .focusProperties {
                                // These targets guide the focus system's own search. The preview
                                // handler below also moves focus to the same requesters directly.
                                up = upFocusRequester
                                down = downFocusRequester
                            }
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                            }
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    isFocused.value -> focusedBg
                                    isSelected -> selectedBg
                                    else -> unselectedBg
                                }
                            )
                            .border(
                                width = if (isFocused.value) 2.dp else if (isSelected) 1.5.dp else 0.5.dp,
                                color = when {
                                    isFocused.value -> Color(0xFF00E5FF)
                                    isSelected -> TeveCyanAccent
                                    else -> Color.White.copy(alpha = 0.2f)
                                },
                                shape = CircleShape
                            )
                            .onFocusChanged { isFocused.value = it.isFocused }
                            .tvSoundFeedback()
                            .clickable { onLetterSelected(char) }
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown) {
                                    // Key down is matched on native Android key codes. Returning
                                    // true consumes the event before the default traversal acts.
                                    // Key up and any other key return false and pass through.
                                    when (event.nativeKeyEvent.keyCode) {
                                        android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                                            // Focus jumps straight to the given requester rather
                                            // than the next letter, so up and down leave the
                                            // scroller instead of stepping through it.
                                            upFocusRequester.requestFocus()
                                            true
                                        }
                                        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                                            downFocusRequester.requestFocus()
                                            true
                                        }
                                        android.view.KeyEvent.KEYCODE_BACK -> {
                                            // Focus is cleared before onNavigateDown runs, so that
                                            // callback starts with nothing focused.
                                            focusManager.clearFocus()
                                            onNavigateDown()
                                            true
                                        }

                                        else -> false
                                    }
                                } else false
                            }
                            .onKeyEvent {
                                // Only key down selects, so one press calls onLetterSelected once
                                // from this handler.
                                if (it.type == KeyEventType.KeyDown) {
                                    when (it.key) {
                                        // Enter, the numpad Enter key and the D-pad centre button
                                        // all count as confirm.
                                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                                            onLetterSelected(char)
                                            true
                                        }
                                        else -> false
                                    }
                                } else false
                            },
                contentAlignment = Alignment.Center
            ) {
                // The 11sp letter fits inside the 26dp circle. It turns bold when the cell is
                // focused or selected, and uses medium weight otherwise.
                Text(
                    text = char.toString(),
                    color = menuTextColor,
                    fontSize = 11.sp,
                    fontWeight = if (isFocused.value || isSelected) FontWeight.Bold else FontWeight.Medium
                )
            }
}
