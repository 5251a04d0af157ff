/*
 * Configures a focusable's FocusProperties so that focus moves go to one FocusRequester, with the
 * variant choosing which property is set. Most variants set a single direction (up, down, left or
 * right). Variant 15 sets down only when a requester exists, and variant 16 blocks three
 * directions and leaves only down. Variant 0 and any unlisted value set the enter target. Variant
 * 13 sets no property: it returns the requester itself, and the enter lambda calls it on each
 * focus entry.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Applies focus navigation targets; variant 13 maps any focus direction to [focusRequester]. */
@OptIn(ExperimentalComposeUiApi::class)
class FocusPropertiesSetter(
    private val focusRequester: FocusRequester?,
    private val variant: Int,
) : Function1<Any?, Any?> {

    /**
     * Every branch except 13 casts the argument to FocusProperties; variant 13 ignores the
     * argument.
     */
    @Suppress("DEPRECATION")
    override fun invoke(p1: Any?): Any? {
        val requester = focusRequester
        when (variant) {
            0 -> {
                val properties = p1 as FocusProperties
                // The enter lambda delegates to a variant-13 instance that returns the same
                // requester for every FocusDirection, so entering from any side lands on it;
                // because the result is cast to FocusRequester, requester must be non-null here.
                val enterTarget = FocusPropertiesSetter(requester, 13)
                properties.enter = { direction -> enterTarget.invoke(direction) as FocusRequester }
                return Unit
            }
            1 -> {
                val properties = p1 as FocusProperties
                // Variants 1 to 14, apart from 13, use !!, so a null requester throws
                // NullPointerException when the properties are applied; only variant 15 accepts
                // null.
                properties.up = requester!!
                return Unit
            }
            2 -> {
                val properties = p1 as FocusProperties
                properties.down = requester!!
                return Unit
            }
            3 -> {
                val properties = p1 as FocusProperties
                properties.right = requester!!
                return Unit
            }
            4 -> {
                val properties = p1 as FocusProperties
                properties.left = requester!!
                return Unit
            }
            5 -> {
                val properties = p1 as FocusProperties
                properties.right = requester!!
                return Unit
            }
            6 -> {
                val properties = p1 as FocusProperties
                properties.left = requester!!
                return Unit
            }
            7 -> {
                val properties = p1 as FocusProperties
                properties.right = requester!!
                return Unit
            }
            8 -> {
                val properties = p1 as FocusProperties
                properties.left = requester!!
                return Unit
            }
            9 -> {
                val properties = p1 as FocusProperties
                properties.right = requester!!
                return Unit
            }
            10 -> {
                val properties = p1 as FocusProperties
                properties.left = requester!!
                return Unit
            }
            11 -> {
                val properties = p1 as FocusProperties
                properties.down = requester!!
                return Unit
            }
            12 -> {
                val properties = p1 as FocusProperties
                properties.up = requester!!
                return Unit
            }
            13 -> {
                return requester
            }
            14 -> {
                val properties = p1 as FocusProperties
                properties.left = requester!!
                return Unit
            }
            15 -> {
                val properties = p1 as FocusProperties
                // With a null requester, down keeps whatever value it already had.
                if (requester != null) {
                    properties.down = requester
                }
                return Unit
            }
            16 -> {
                val properties = p1 as FocusProperties
                // FocusRequester.Cancel stops focus from leaving in that direction, so with
                // requester R only the down key moves focus, and it goes to R; up, left and right
                // keep focus where it is.
                val cancel = FocusRequester.Cancel
                properties.up = cancel
                properties.left = cancel
                properties.right = cancel
                properties.down = requester!!
                return Unit
            }
            else -> {
                val properties = p1 as FocusProperties
                val enterTarget = FocusPropertiesSetter(requester, 13)
                properties.enter = { direction -> enterTarget.invoke(direction) as FocusRequester }
                return Unit
            }
        }
    }
}
