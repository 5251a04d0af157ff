/*
 * Tracks which detail-screen control currently holds focus by writing that control's name into a
 * shared MutableState. It also logs each change under the TEVEFLIPE_DETAIL_FOCUS tag. Each
 * instance serves exactly one control, chosen by classId: 0 FAVORITE, 1 POSTER, 2 BACK_BUTTON, 3
 * METADATA, 4 PLAY and any other value EXTERNAL_PLAYER. Gaining focus always overwrites the state,
 * but losing focus clears it only while the state still names this control. FocusPropertiesSetter
 * chooses its right-hand target by whether such a state is null, so the stored name decides where
 * the D-pad goes next.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ControlFocusListener(
    private val screen: String,
    private val focusedControl: MutableState<String?>,
    private val classId: Int,
) : Function1<FocusState, Unit> {
    /**
     * Runs on every focus change of the node this listener is attached to. state.isFocused is true
     * only for the node itself, while hasFocus also covers focused children and is logged only for
     * context.
     */
    override fun invoke(state: FocusState) {
        // classId never changes after construction, so an instance always reports the same control
        // name.
        when (classId) {
            0 -> {
                if (state.isFocused) {
                    focusedControl.value = "FAVORITE"
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=FAVORITE isFocused=true hasFocus=${state.hasFocus}",
                    )
                } else if (focusedControl.value == "FAVORITE") {
                    // Reached only while this control still owns the value. When focus moves from
                    // FAVORITE to POSTER, the result is POSTER in either event order: if the blur
                    // comes first it clears to null and POSTER then sets its name, and if POSTER's
                    // event comes first this blur sees POSTER and leaves it alone.
                    focusedControl.value = null
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=FAVORITE isFocused=false hasFocus=${state.hasFocus}",
                    )
                }
            }
            1 -> {
                if (state.isFocused) {
                    focusedControl.value = "POSTER"
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=POSTER isFocused=true hasFocus=${state.hasFocus}",
                    )
                } else if (focusedControl.value == "POSTER") {
                    focusedControl.value = null
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=POSTER isFocused=false hasFocus=${state.hasFocus}",
                    )
                }
            }
            2 -> {
                if (state.isFocused) {
                    focusedControl.value = "BACK_BUTTON"
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=BACK_BUTTON isFocused=true hasFocus=${state.hasFocus}",
                    )
                } else if (focusedControl.value == "BACK_BUTTON") {
                    focusedControl.value = null
                }
            }
            3 -> {
                if (state.isFocused) {
                    focusedControl.value = "METADATA"
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=METADATA isFocused=true hasFocus=${state.hasFocus}",
                    )
                } else if (focusedControl.value == "METADATA") {
                    focusedControl.value = null
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=METADATA isFocused=false hasFocus=${state.hasFocus}",
                    )
                }
            }
            4 -> {
                if (state.isFocused) {
                    focusedControl.value = "PLAY"
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=PLAY isFocused=true hasFocus=${state.hasFocus}",
                    )
                } else if (focusedControl.value == "PLAY") {
                    focusedControl.value = null
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=PLAY isFocused=false hasFocus=${state.hasFocus}",
                    )
                }
            }
            else -> {
                // Any classId outside 0 to 4, including negative values, is reported as
                // EXTERNAL_PLAYER.
                if (state.isFocused) {
                    focusedControl.value = "EXTERNAL_PLAYER"
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=EXTERNAL_PLAYER isFocused=true hasFocus=${state.hasFocus}",
                    )
                } else if (focusedControl.value == "EXTERNAL_PLAYER") {
                    focusedControl.value = null
                    Log.i(
                        "TEVEFLIPE_DETAIL_FOCUS",
                        "FOCUS_CHANGE screen=$screen control=EXTERNAL_PLAYER isFocused=false hasFocus=${state.hasFocus}",
                    )
                }
            }
        }
    }
}
