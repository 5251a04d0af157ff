/*
 * Wraps a no-argument action as a Function0 whose invoke runs the action once and returns Unit,
 * discarding whatever the action returned. Every branch of the switch on switching_field,
 * including the else branch for values outside 0 to 11, runs the same two steps, so the selector
 * value never changes the outcome.
 */
package com.melritix.flipegramtv.ui.search

public final class SearchScreenKtExternalSyntheticLambda0(
    @JvmField val switching_field: Int,
    @JvmField val action: Function0<*>
) : Function0<Any> {
    /**
     * Exceptions thrown by action propagate to the caller, since no branch catches them.
     */
    override fun invoke(): Any {
        when (switching_field) {
            0 -> {
                action.invoke()
                return Unit
            }
            1 -> {
                action.invoke()
                return Unit
            }
            2 -> {
                action.invoke()
                return Unit
            }
            3 -> {
                action.invoke()
                return Unit
            }
            4 -> {
                action.invoke()
                return Unit
            }
            5 -> {
                action.invoke()
                return Unit
            }
            6 -> {
                action.invoke()
                return Unit
            }
            7 -> {
                action.invoke()
                return Unit
            }
            8 -> {
                action.invoke()
                return Unit
            }
            9 -> {
                action.invoke()
                return Unit
            }
            10 -> {
                action.invoke()
                return Unit
            }
            11 -> {
                action.invoke()
                return Unit
            }
            else -> {
                action.invoke()
                return Unit
            }
        }
    }
}
