/*
 * Calls the given suspend callback right away, suspending the caller until it finishes.
 */
package com.melritix.flipegramtv

internal suspend fun confirmDeletion(onConfirm: suspend () -> Unit) {
    onConfirm()
}
