/*
 * Sets explicit D-pad neighbours for a focusable node. Left is cancelled so that move is blocked,
 * and up and down go to fixed requesters. With rightIsPoster set, right always goes to the poster.
 * Otherwise right goes to selectedRequester while focusedControl names some control, and to
 * defaultRequester when it is null.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class FocusPropertiesSetter(
    private val rightIsPoster: Boolean,
    private val posterRequester: FocusRequester,
    private val selectedRequester: FocusRequester,
    private val defaultRequester: FocusRequester,
    private val upRequester: FocusRequester,
    private val downRequester: FocusRequester,
    private val focusedControl: MutableState<String?>,
) : Function1<FocusProperties, Unit> {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = FocusRequester.Cancel
        focusProperties.right = if (rightIsPoster) posterRequester else if (focusedControl.value != null) selectedRequester else defaultRequester
        focusProperties.up = upRequester
        focusProperties.down = downRequester
    }
}
