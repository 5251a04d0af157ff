/*
 * Suspending helper that waits 100 ms and then requests focus on the first poster item. It does
 * this only when the options list is not empty and nothing is loading, and it ignores focus
 * errors.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

class FirstItemFocusRequest(
    private val requester: FocusRequester,
    private val posterOptions: MutableState<Any?>,
    private val isLoading: MutableState<Boolean>
) {
    suspend fun request() {
        // posterOptions must hold a List, or this cast throws.
        val isEmpty = (posterOptions.value as List<*>).isEmpty()
        if (isEmpty) {
            return
        }
        if (isLoading.value) {
            return
        }
        delay(100L)
        try {
            requester.requestFocus()
        } catch (_: Exception) {
        }
    }
}
