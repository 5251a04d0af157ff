/*
 * Sets a card's focus targets. Up uses the given requester whenever one exists. Left is overridden
 * only for index 0, so every other card keeps the default left movement.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class XuperCardFocusModifier(
    private val upFocusRequester: FocusRequester?,
    private val leftFocusRequester: FocusRequester?,
    private val index: Int,
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        if (upFocusRequester != null) properties.up = upFocusRequester
        if (leftFocusRequester != null && index == 0) properties.left = leftFocusRequester
    }
}
