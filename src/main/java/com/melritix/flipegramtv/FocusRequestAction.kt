/*
 * Requests focus on the FocusRequester; classId decides whether a failing request is swallowed or
 * passed to the caller.
 */
package com.melritix.flipegramtv

import androidx.compose.ui.focus.FocusRequester

class FocusRequestAction(
    private val focusRequester: FocusRequester,
    private val classId: Int
) {
    suspend fun run() {
        when (classId) {
            // Id 1, or any id outside 0..6 such as 7, ignores exceptions; ids 0 and 2 to 6 let
            // them propagate.
            1, !in 0..6 -> {
                try {
                    focusRequester.requestFocus()
                } catch (_: Exception) {
                }
            }
            else -> {
                focusRequester.requestFocus()
            }
        }
    }
}
