/*
 * Sets focus links on a FocusProperties object, choosing the links from the list and the requester
 * by classId. Case 0 only links downward, while the other cases also link left to the fifth list
 * entry and cancel either up or down movement.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Focus-properties lambdas; [classId] selects which focus links are set. */
class SearchScreenKtExternalSyntheticLambda8(
    @JvmField val list: List<*>,
    @JvmField val requester: FocusRequester,
    @JvmField val classId: Int,
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        val properties = obj as FocusProperties
        when (classId) {
            0 -> {
                // With an empty list, down is left unset.
                if (!list.isEmpty()) {
                    properties.down = requester
                }
            }
            1 -> {
                // The list needs at least five entries, with a FocusRequester at index 4, or this
                // line throws.
                properties.left = list[4] as FocusRequester
                properties.up = FocusRequester.Cancel
                properties.down = requester
            }
            else -> {
                properties.left = list[4] as FocusRequester
                properties.up = requester
                // Mirrors case 1: up goes to the requester and down is cancelled.
                properties.down = FocusRequester.Cancel
            }
        }
        return Unit
    }
}
