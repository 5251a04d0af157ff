/*
 * Binds a fixed string to a one-argument callback so that it runs as a no-argument action.
 */
package com.melritix.flipegramtv.ui.home

internal class InvokeWithString(
    private val info: String,
    private val callback: (String) -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        callback(info)
    }

}
