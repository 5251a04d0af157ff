/*
 * Each instance is a one-argument callback whose `classId` picks one of thirty ways to write into
 * the single `MutableState` it holds. Most ids store `FocusState.hasFocus`. Others store the
 * argument itself as a `MediaItem` or `Boolean`, id 0 stores a constant, and every other id stores
 * a nullable `TdDataSource`. Because the state is typed `Any?`, nothing checks at compile time
 * that the argument matches the branch; a wrong type shows up only as a cast failure when the
 * callback runs.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v3.TdDataSource

/** Shared state-updating callback; [classId] selects which callback body runs. */
class XuperTvHomeScreenLambda1(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : Function1<Any?, kotlin.Unit> {
    /**
     * Every branch ends in an assignment, so the `when` evaluates to `Unit`, which is what
     * `invoke` returns.
     */
    override fun invoke(p1: Any?): kotlin.Unit = when (classId) {
        0 -> {
            // Id 0 ignores `p1` entirely, so any call, even with null, sets the state to true.
            state.value = true
        }
        1 -> {
            // Only the `hasFocus` flag is kept, not the `FocusState`, so the state is true while
            // this node or any child of it holds focus.
            state.value = (p1 as FocusState).hasFocus
        }
        2 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        3 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        4 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        5 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        6 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        7 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        8 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        9 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        10 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        11 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        12 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        13 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        14 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        15 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        16 -> {
            // The cast is to a non-null type, so a null `p1` throws here instead of clearing the
            // state.
            state.value = p1 as MediaItem
        }
        17 -> {
            // The argument is stored as the Boolean it already is; a null or non-Boolean argument
            // throws.
            state.value = p1 as Boolean
        }
        18 -> {
            state.value = p1 as MediaItem
        }
        19 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        20 -> {
            state.value = p1 as MediaItem
        }
        21 -> {
            state.value = p1 as MediaItem
        }
        22 -> {
            state.value = p1 as MediaItem
        }
        23 -> {
            state.value = p1 as MediaItem
        }
        24 -> {
            state.value = p1 as MediaItem
        }
        25 -> {
            state.value = p1 as MediaItem
        }
        26 -> {
            state.value = p1 as MediaItem
        }
        27 -> {
            state.value = p1 as MediaItem
        }
        28 -> {
            state.value = (p1 as FocusState).hasFocus
        }
        else -> {
            // Any `classId` outside 0..28, negatives included, runs this branch; the nullable cast
            // lets a null argument clear the state.
            state.value = p1 as TdDataSource?
        }
    }
}
