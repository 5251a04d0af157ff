package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState

/** Sets [resetState] to false and then runs [action]. */
private class ResetStateThen(
    private val action: () -> Unit,
    private val resetState: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        // Cleared first, so action already sees the state as false.
        resetState.value = false
        action()
    }

}
