package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal class PosterFocusDelayedRequest(
    private val firstItemFocusRequester: FocusRequester,
    private val searchButtonFocusRequester: FocusRequester,
    private val posterOptions: State<List<String>>
) {
    suspend fun run() {
        // Short delay before moving focus to the first poster, or to the search button when there are none
        delay(60L)
        // A failing requestFocus is swallowed, and focus stays where it was.
        try {
            // The list is read after the delay, so options loaded during the wait decide the
            // target.
            if (posterOptions.value.isNotEmpty()) {
                firstItemFocusRequester.requestFocus()
            } else {
                searchButtonFocusRequester.requestFocus()
            }
        } catch (_: Exception) { }
    }
}
