package com.melritix.flipegramtv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import kotlin.collections.getOrNull

/**
 * When [index] is 0, points focus left at the third requester in [items], or the default one if it is missing.
 */
private class FocusLeftFirstOrDefault(
    private val index: Int,
    private val items: List<FocusRequester>,
    private val kind: Int
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Other indices keep the left target already set.
        if (index == 0) {
            // A list shorter than three yields Default instead of throwing.
            properties.left = items.getOrNull(2) ?: FocusRequester.Default
        }
    }

}
