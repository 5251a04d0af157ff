/*
 * Maps each kind to a fixed left-focus target in items. Kinds 2 and 3 share index 2, and index 4
 * is never read. A kind outside 0 to 5 needs at least seven requesters, or indexing throws
 * IndexOutOfBoundsException.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/**
 * Points focus left at a requester from [items] picked by [kind]; every kind except 3 also cancels moving up.
 */
private class FocusLeftLinks(
    private val items: List<FocusRequester>,
    private val kind: Int
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        when (kind) {
            0 -> {
                properties.left = items[0]
                properties.up = FocusRequester.Cancel
            }
            1 -> {
                properties.left = items[1]
                properties.up = FocusRequester.Cancel
            }
            2 -> {
                properties.left = items[2]
                properties.up = FocusRequester.Cancel
            }
            // Same left target as kind 2; the up target is left as it was.
            3 -> properties.left = items[2]
            4 -> {
                properties.left = items[3]
                properties.up = FocusRequester.Cancel
            }
            5 -> {
                // Index 4 is skipped here, so kind 5 needs at least six requesters.
                properties.left = items[5]
                properties.up = FocusRequester.Cancel
            }
            else -> {
                // Any negative kind or kind above 5 lands here and reads the seventh requester.
                properties.left = items[6]
                properties.up = FocusRequester.Cancel
            }
        }
    }

}
