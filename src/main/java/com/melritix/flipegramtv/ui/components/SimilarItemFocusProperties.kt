/*
 * Sets the focus-movement targets for one item of a row, in the FocusProperties lambda shape that
 * Compose focus properties take. Up goes to the requester, down is always cancelled, and left and
 * right are cancelled only on the first and last items, so focus cannot leave the row sideways.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.ui.focus.FocusRequester

// Restricts focus movement of a row item: up to the requester, never down, not past the row's ends
class SimilarItemFocusProperties(
    private val upFocusRequester: FocusRequester?,
    private val isFirst: Boolean,
    private val isLast: Boolean,
    private val variant: Int
) : (androidx.compose.ui.focus.FocusProperties) -> Unit {
    override fun invoke(focusProperties: androidx.compose.ui.focus.FocusProperties) {
        val requester = upFocusRequester
        
        when (variant) {
            0 -> {
                // Variant 0 tolerates a null requester and then leaves up to the default focus
                // search.
                if (requester != null) {
                    focusProperties.up = requester
                }
                focusProperties.down = FocusRequester.Cancel
                if (isFirst) {
                    focusProperties.left = FocusRequester.Cancel
                }
                if (isLast) {
                    focusProperties.right = FocusRequester.Cancel
                }
            }
            else -> {
                // Every other variant needs a requester, because a null one throws
                // NullPointerException here.
                focusProperties.up = requester!!
                focusProperties.down = FocusRequester.Cancel
                if (isFirst) {
                    focusProperties.left = FocusRequester.Cancel
                }
                if (isLast) {
                    focusProperties.right = FocusRequester.Cancel
                }
            }
        }
    }
}
