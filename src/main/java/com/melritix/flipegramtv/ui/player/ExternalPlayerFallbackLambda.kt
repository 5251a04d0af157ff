/*
 * Wraps a close-or-open-externally decision in a no-argument function object that holds the
 * callback and stream details until it is invoked.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context

/**
 * Runs [onClose] when given, otherwise opens the stream in an external player.
 */
class ExternalPlayerFallbackLambda(
    val onClose: (() -> Unit)?,
    val context: Context,
    val url: String,
    val title: String,
    val kind: Int
) : () -> Unit {

    override fun invoke() {
        val callback = onClose
        // Both kind branches run the same code, so any kind value has the same result: the
        // callback if one was given, otherwise openInExternalPlayer with the stored url and title.
        when (kind) {
            0 -> {
                if (callback != null) {
                    callback.invoke()
                } else {
                    openInExternalPlayer(context, url, title)
                }
            }
            else -> {
                if (callback != null) {
                    callback.invoke()
                } else {
                    openInExternalPlayer(context, url, title)
                }
            }
        }
    }
}
