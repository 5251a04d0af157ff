/*
 * Callback with no arguments that clears the selected result and then passes the focus requesters,
 * production details and changePoster flag to ChangePosterApplyPoster in a coroutine on the given
 * scope.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClearAndApplyAction(
    private val scope: CoroutineScope,
    private val selectedResult: MutableState<Any?>,
    private val buttonFocusRequester: FocusRequester,
    private val imdbFocusRequester: FocusRequester,
    private val productionDetails: MutableState<Any?>,
    private val changePoster: Boolean
) : () -> Unit {
    override fun invoke() {
        // The selection is cleared at once, before the coroutine is launched.
        selectedResult.value = null
        scope.launch {
            ChangePosterApplyPoster(buttonFocusRequester, imdbFocusRequester, productionDetails, changePoster)
        }
    }
}
