/*
 * Watches a lifecycle and, on each ON_RESUME, puts focus back on one requester when both flags are
 * false and both values are null. Every other event, and a resume with a flag set or a value
 * present, leaves focus alone. Both variant branches test the same condition.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Requests focus again on resume when no flag is set and both values are empty. */
class ResumeFocusObserver(
    private val focusRequester: FocusRequester,
    private val firstFlag: MutableState<Boolean>,
    private val secondFlag: MutableState<Boolean>,
    private val firstValue: State<String?>,
    private val secondValue: State<String?>,
    private val variant: Int,
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (variant) {
            0 -> {
                // Example: a resume with both flags false, firstValue "x" and secondValue null
                // skips the request, because firstValue is not null.
                if (event == Lifecycle.Event.ON_RESUME && !firstFlag.value && !secondFlag.value
                    && firstValue.value == null && secondValue.value == null) {
                    try {
                        // Any Exception thrown by requestFocus, such as when the requester is not
                        // yet attached to a node, is caught and dropped, so the resume carries on
                        // without a focus change.
                        focusRequester.requestFocus()
                    } catch (e: Exception) {
                    }
                }
                return
            }
            else -> {
                // Same condition as variant 0.
                if (event == Lifecycle.Event.ON_RESUME && !firstFlag.value
                    && !secondFlag.value
                    && firstValue.value == null && secondValue.value == null) {
                    try {
                        focusRequester.requestFocus()
                    } catch (e: Exception) {
                    }
                }
                return
            }
        }
    }
}
