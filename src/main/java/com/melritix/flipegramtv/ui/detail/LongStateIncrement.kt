/*
 * Raises a shared MutableLongState by one on each call, whatever argument is passed; every variant
 * runs the same step, so composables that read longValue see a new count after each call.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableLongState

/** Increments [counter] by one each time it is invoked with a string. */
class LongStateIncrement(
    private val counter: MutableLongState,
    private val variant: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (variant) {
            0 -> {
                // Reads longValue and then writes it back plus one, so 41 becomes 42; at
                // Long.MAX_VALUE the addition wraps to Long.MIN_VALUE.
                counter.longValue = counter.longValue + 1L
                return Unit
            }
            1 -> {
                counter.longValue = counter.longValue + 1L
                return Unit
            }
            2 -> {
                counter.longValue = counter.longValue + 1L
                return Unit
            }
            3 -> {
                counter.longValue = counter.longValue + 1L
                return Unit
            }
            4 -> {
                counter.longValue = counter.longValue + 1L
                return Unit
            }
            else -> {
                counter.longValue = counter.longValue + 1L
                return Unit
            }
        }
    }
}
