/*
 * Runs one of several no-argument actions over a single MutableState and an optional callback,
 * chosen by classId. Some actions reset the state and notify the callback; others play the select
 * sound and send the current query to the callback.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState

import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.ui.theme.TvSoundManager

/** Shared no-argument lambda class; [classId] selects which body runs. */
class SearchScreenKtExternalSyntheticLambda4(
    @JvmField val classId: Int,
    @JvmField val state: MutableState<Any?>,
    @JvmField val callback: Function1<Any?, Any?>?,
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                state.value = ""
                // The state is cleared before the callback runs, and a null callback is simply
                // skipped.
                callback?.invoke("")
            }
            1 -> {
                TvSoundManager.playSelectSound()
                // The callback must be non-null here, since the non-null assertion throws
                // otherwise, and the state must hold a String.
                callback!!.invoke(state.value as String)
            }
            2 -> {
                TvSoundManager.playSelectSound()
                callback!!.invoke(state.value as String)
            }
            else -> {
                // The state must hold a non-null WatchProgressEntity; it is cleared before the
                // callback receives the value, so the callback sees the state already at null.
                val value = state.value as WatchProgressEntity
                state.value = null
                callback?.invoke(value)
            }
        }
        return Unit
    }
}
