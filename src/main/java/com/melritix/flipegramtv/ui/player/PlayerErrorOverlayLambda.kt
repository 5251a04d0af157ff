/*
 * Function object that renders PlayerErrorOverlay with the captured message, url, title and retry
 * and close callbacks when Compose calls it with a Composer.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class PlayerErrorOverlayLambda(
    val message: String,
    val url: String,
    val title: String,
    val onRetry: () -> Unit,
    val onClose: () -> Unit,
    val changed: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        // Flags come from the captured changed mask with its lowest bit set; the second invoke
        // argument is ignored.
        val flags = updateChangedFlags(changed or 1)
        PlayerErrorOverlay(message, url, title, onRetry, onClose, composer, flags)
        return Unit
    }
}
