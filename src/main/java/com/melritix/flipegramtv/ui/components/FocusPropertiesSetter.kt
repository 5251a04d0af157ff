/*
 * Focus-properties block that sends sideways navigation to the button and down navigation to the
 * first result item. Down is set only when the results list is not empty.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class FocusPropertiesSetter(
    private val buttonFocusRequester: FocusRequester,
    private val firstItemFocusRequester: FocusRequester,
    private val searchResults: State<Any?>,
    private val direction: String
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Any direction other than exactly "right" takes the else branch.
        if (direction == "right") {
            properties.right = buttonFocusRequester
            // searchResults must hold a List. With no results, down keeps its default target.
            if ((searchResults.value as List<*>).isNotEmpty()) {
                properties.down = firstItemFocusRequester
            }
        } else {
            // Leftmost target: block moving further right
            properties.left = buttonFocusRequester
            properties.right = FocusRequester.Cancel
            if ((searchResults.value as List<*>).isNotEmpty()) {
                properties.down = firstItemFocusRequester
            }
        }
    }
}
