/*
 * Draws one filter chip as a focusable TV box and routes selection and D-pad focus through state
 * that all chips share. The class holds the chip labels, several focus requesters and two shared
 * MutableStates, and invoke is called once per lazy-list index. Clicking a chip or pressing a
 * confirm key on it writes its label into selectedChip and clears selectedLetterFilter, so every
 * chip recomposes and the matching one is drawn as selected. Up presses are caught before focus
 * search and sent to the letter picker, and the other directions follow focusProperties.
 */
package com.melritix.flipegramtv.ui.home

import android.view.SoundEffectConstants
import android.view.View
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melritix.flipegramtv.ui.components.tvSoundFeedback

/**
 * Content of a single filter chip in the vertical grid screen's chip list.
 */
class ChipItemContent(
    val items: List<String>,
    val contentFocusRequester: FocusRequester,
    val selectedChipFocusRequester: FocusRequester,
    val sidebarFocusRequester: FocusRequester,
    val searchFilteredList: List<*>,
    val selectedLetterFilter: MutableState<Char?>,
    val firstGridItemRequester: FocusRequester,
    val sectionType: String,
    val view: View,
    val selectedChip: MutableState<String>,
    val searchContainerFocusRequester: FocusRequester,
    val selectedLetterFocusRequester: FocusRequester,
    val alphabetFocusRequester: FocusRequester
) {

    /**
     * Reads items[index], so index must lie within items. A chip counts as selected when its label
     * equals selectedChip.value, so equal labels would all show as selected and all attach
     * selectedChipFocusRequester.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val chip = items[index]
        val isSel = selectedChip.value == chip
        // Keyed on the label, so the focus flag resets when a different label lands in this slot.
        val isFocused = remember(chip) { mutableStateOf(false) }
        val focusGlowColor = LocalFocusGlowColor.current
        // A focused chip has a white background, so a white glow from the theme is replaced by
        // cyan to keep the border visible.
        val glowCol = if (focusGlowColor == Color.White) Color(0xFF00E5FF) else focusGlowColor
        // Focus grows the chip to 110% over 150 ms and shrinks it back when focus leaves.
        val chipScale by animateFloatAsState(
            targetValue =
                if (isFocused.value) {
                    1.10f
                } else {
                    1f
                },
            animationSpec = tween(150, easing = FastOutSlowInEasing),
            label = "chipScale"
        )
        // Only the first chip takes contentFocusRequester, and only the selected chip takes
        // selectedChipFocusRequester, so focus can be sent to either from outside.
        androidx.compose.foundation.layout.Box(
            modifier =
                Modifier
                    .then(if (index == 0) Modifier.focusRequester(contentFocusRequester) else Modifier)
                    .then(if (isSel) Modifier.focusRequester(selectedChipFocusRequester) else Modifier)
                    .focusProperties {
                        // Leftward moves are blocked, and rightward moves go to the sidebar.
                        left = androidx.compose.ui.focus.FocusRequester.Cancel
                        right = sidebarFocusRequester
                        // Down goes to the first grid item only when the filtered list has
                        // entries. With an empty list, focus stays on the chip.
                        down = if (searchFilteredList.isNotEmpty()) {
                            firstGridItemRequester
                        } else {
                            androidx.compose.ui.focus
                                .FocusRequester
                                .Cancel
                        }
                        up = when {
                            selectedLetterFilter.value != null ->
                                androidx.compose.ui.focus
                                    .FocusRequester
                                    .Cancel

                            index == 0 -> searchContainerFocusRequester
                            else -> searchContainerFocusRequester
                        }
                    }.graphicsLayer {
                        // graphicsLayer comes before clip, background and border, so the whole
                        // drawn chip, border included, scales together.
                        scaleX = chipScale
                        scaleY = chipScale
                    }.clip(RoundedCornerShape(16.dp))
                    .background(
                        if (isFocused.value) {
                            // Focus takes priority over selection: white when focused, translucent
                            // purple when selected, dark otherwise.
                            Color.White
                        } else if (isSel) {
                            com.melritix.flipegramtv.ui.theme.TevePurplePrimary.copy(
                                alpha = 0.65f
                            )
                        } else {
                            Color(
                                0xFF181824
                            )
                        }
                    ).border(
                        width =
                            if (isFocused.value) {
                                // Border width follows the same priority: 3 dp focused, 1.5 dp
                                // selected, 1 dp idle.
                                3.dp
                            } else if (isSel) {
                                1.5.dp
                            } else {
                                1.dp
                            },
                        color =
                            when {
                                isFocused.value -> glowCol
                                isSel -> com.melritix.flipegramtv.ui.theme.TevePurpleLight
                                else -> Color.White.copy(alpha = 0.08f)
                            },
                        shape = RoundedCornerShape(16.dp)
                    ).onFocusChanged {
                        // This flag drives the scale, background, border and text style together.
                        isFocused.value = it.isFocused
                    }.tvSoundFeedback()
                    .clickable {
                        // Same effect as the confirm-key path: click sound, select this chip, drop
                        // any letter filter.
                        view.playSoundEffect(SoundEffectConstants.CLICK)
                        selectedChip.value = chip
                        // Clearing the letter filter means picking a chip always resets it.
                        selectedLetterFilter.value = null
                    }.onPreviewKeyEvent {
                        // The preview handler runs before focus search. On Up key-down it moves
                        // focus itself and returns true, so no default Up move follows. Example:
                        // with selectedLetterFilter set to 'B', Up focuses the selected-letter
                        // item; with null, it focuses the alphabet.
                        if (
                            it.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
                            it.key == androidx.compose.ui.input.key.Key.DirectionUp
                        ) {
                            when {
                                selectedLetterFilter.value != null -> {
                                    selectedLetterFocusRequester.requestFocus()
                                    true
                                }
                                else -> {
                                    alphabetFocusRequester.requestFocus()
                                    true
                                }
                            }
                        } else {
                            // Any other key or event type is passed on, so Left, Right and Down
                            // fall through to focusProperties.
                            false
                        }
                    }.onKeyEvent {
                        // Confirm keys select the chip like a click
                        if (
                            it.type == KeyEventType.KeyUp &&
                            (it.key == Key.DirectionCenter || it.key == Key.Enter)
                        ) {
                            // Acts on KeyUp of DirectionCenter or Enter, so a single press fires
                            // only once.
                            view.playSoundEffect(SoundEffectConstants.CLICK)
                            selectedChip.value = chip
                            selectedLetterFilter.value = null
                            // Returning true consumes the key so it does not also trigger other
                            // handlers up the tree.
                            true
                        } else {
                            false
                        }
                    }.padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Black text on the white focused background, white on the purple selected one, light
            // gray otherwise. Weight steps from ExtraBold to Bold to Normal in the same order.
            androidx.tv.material3.Text(
                text = chip,
                color =
                    when {
                        isFocused.value -> Color.Black
                        isSel -> Color.White
                        else -> Color.LightGray
                    },
                fontSize = 13.sp,
                fontWeight = when {
                    isFocused.value -> androidx.compose.ui.text.font.FontWeight.ExtraBold
                    isSel -> androidx.compose.ui.text.font.FontWeight.Bold
                    else -> androidx.compose.ui.text.font.FontWeight.Normal
                }
            )
        }
    }
}
