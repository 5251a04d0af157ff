package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import kotlin.collections.getOrNull

/**
 * When [index] is 0, points focus left at the requester selected by [indexState], or the default one.
 */
private class FocusLeftIfFirst(
    private val index: Int,
    private val items: List<FocusRequester>,
    private val indexState: MutableIntState,
    private val kind: Int
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Other indices leave the left target as already set.
        if (index == 0) {
            // An out-of-range selection, negative included, falls back to Default instead of
            // throwing.
            properties.left = items.getOrNull(indexState.intValue) ?: FocusRequester.Default
        }
    }

}
