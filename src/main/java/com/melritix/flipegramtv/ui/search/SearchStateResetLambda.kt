/*
 * Resets a shared state to a constant chosen by kind: kinds 1 and 2 store null, kinds 3 and 4
 * store true, and kind 0 or any other kind stores false.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState

class SearchStateResetLambda(val state: MutableState<Any?>, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (this.kind) {
            0 -> this.state.value = false
            1 -> this.state.value = null
            2 -> this.state.value = null
            3 -> this.state.value = true
            4 -> this.state.value = true
            else -> this.state.value = false
        }
    }
}
