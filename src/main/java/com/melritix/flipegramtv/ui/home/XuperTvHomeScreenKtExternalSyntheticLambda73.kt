/*
 * Puts two no-argument actions behind one class id. Id 0 clears a title when a float tick is
 * negative, and any other id calls a Boolean callback with false and then requests focus.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class XuperTvHomeScreenKtExternalSyntheticLambda73 : () -> Any? {
    // Selects which of the merged lambda bodies runs in invoke().
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?

    constructor(first: Any?, i: Int, second: Any?) {
        this.`$r8$classId` = i
        this.`f$0` = first
        this.`f$1` = second
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // The other id casts f$0 to a Boolean callback and f$1 to a FocusRequester. Values of
        // other types throw at the cast, and the callback always runs before focus is requested.
        when (this.`$r8$classId`) {
            0 -> {
                val effectTick = this.`f$0` as MutableFloatState
                val title = this.`f$1` as MutableState<Any?>
                // Only a negative tick clears the title: 0.0 or −0.0 and positive values leave it
                // in place.
                if (effectTick.floatValue < 0.0f) {
                    title.value = null
                }
                return Unit
            }
            else -> {
                (this.`f$0` as (Boolean) -> Any?).invoke(false)
                (this.`f$1` as FocusRequester).requestFocus()
                return Unit
            }
        }
    }
}
