/*
 * Runs one of three focus actions by classId on a shared FocusRequester and MutableState. Id 0
 * records whether focus failed. Id 1 plays a select sound, sets the state to an empty string and
 * then requests focus. Any other id sets the state to true and then requests focus.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.ui.theme.TvSoundManager

class XuperTvHomeScreenKtExternalSyntheticLambda176(
    val requester: FocusRequester,
    val state: MutableState<Any?>,
    val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                var focused = false
                try {
                    // An exception leaves focused false, so it counts as a failure.
                    focused = requester.requestFocus()
                } catch (e: Exception) {
                }
                // The state records whether the focus request failed
                if (!focused) {
                    state.value = true
                } else {
                    state.value = false
                }
                // Returns true whatever the focus result.
                true
            }
            1 -> {
                TvSoundManager.playSelectSound()
                state.value = ""
                try {
                    requester.requestFocus()
                } catch (e: Exception) {
                }
                Unit
            }
            else -> {
                state.value = true
                requester.requestFocus()
                Unit
            }
        }
    }
}
