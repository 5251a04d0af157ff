/*
 * Implements one-argument focus handlers over a single MutableState, with classId choosing the
 * body. Some cases forward a focus state and the state to a shared helper. One case sets whether
 * the node can take focus, and one stores a String. Two cases store a section tag while focused
 * and clear it on leaving only if their own tag is still set.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusStateImpl

import okio.`FileSystem$$ExternalSyntheticOutline2`

/** Shared one-argument lambda class over a single state; [classId] selects which body runs. */
class SearchScreenKtExternalSyntheticLambda5(
    @JvmField val state: MutableState<Any?>,
    @JvmField val classId: Int,
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        when (classId) {
            0 -> `FileSystem$$ExternalSyntheticOutline2`.m(obj as FocusStateImpl, state)
            1 -> `FileSystem$$ExternalSyntheticOutline2`.m(obj as FocusStateImpl, state)
            2 -> {
                val properties = obj as FocusProperties
                // The state must hold a Boolean; its current value becomes the node's canFocus on
                // each call.
                properties.canFocus = state.value as Boolean
            }
            3 -> `FileSystem$$ExternalSyntheticOutline2`.m(obj as FocusStateImpl, state)
            4 -> `FileSystem$$ExternalSyntheticOutline2`.m(obj as FocusStateImpl, state)
            5 -> `FileSystem$$ExternalSyntheticOutline2`.m(obj as FocusStateImpl, state)
            6 -> state.value = obj as String
            7 -> {
                if (obj as Boolean) {
                    state.value = "SIMILAR_TITLES"
                } else if ((state.value as String?) == "SIMILAR_TITLES") {
                    state.value = null
                }
            }
            else -> {
                // Every classId above 7 lands here, and it takes obj as a focus state rather than
                // a Boolean.
                val focusState = obj as FocusStateImpl
                if (focusState.isFocused) {
                    state.value = "TRAILER"
                } else if ((state.value as String?) == "TRAILER") {
                    state.value = null
                }
            }
        }
        return Unit
    }
}
