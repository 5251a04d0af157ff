package com.melritix.flipegramtv.ui.home

/**
 * Passes a fixed reset value to [onValue]; [kind] picks it:
 * 0 gives null, 1 a single space, 2 gives -1, any other kind false.
 */
class ResetValueAction(
    private val kind: Int,
    private val onValue: Function1<Any?, Any?>,
) : () -> Unit {
    override fun invoke() {
        // onValue must accept null, a String, an Int and a Boolean.
        when (kind) {
            0 -> onValue(null)
            1 -> onValue(" ")
            2 -> onValue(-1)
            else -> onValue(false)
        }
    }
}
