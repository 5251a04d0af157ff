/*
 * Routes one incoming value into a shared MutableState and then to a callback, with kind choosing
 * how the value is cast and stored. Kinds 0 to 5 handle text, focus changes, booleans and a
 * clicked media item; any other kind reads an activity result. A value of the wrong type for the
 * kind throws ClassCastException.
 */
package com.melritix.flipegramtv.ui.search

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.home.NavigationFocusOrigin
import com.melritix.flipegramtv.ui.theme.TvSoundManager

class SearchCallbackLambda(val kind: Int, val state: MutableState<Any?>, val callback: ((Any?) -> Unit)?) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (this.kind) {
            0 -> { this.state.value = value as String; this.callback?.invoke(value) }
            // Plays the move sound only when focus changes from unfocused to focused. With state
            // false, a focused event plays it and stores true; a second focused event finds true
            // and stays silent. State must already hold a non-null Boolean.
            1 -> { val f = value as FocusState; if (f.isFocused && !(this.state.value as Boolean)) TvSoundManager.playMoveSound(); this.state.value = f.isFocused; this.callback?.invoke(f.isFocused) }
            // Kinds 2 and 3 require a callback and throw NullPointerException when it is null;
            // kinds 0, 4 and 5 skip a null callback.
            2 -> { this.state.value = value as Boolean; this.callback!!.invoke(value) }
            3 -> { val item = value as MediaItem; this.state.value = NavigationFocusOrigin.CONTENT_ITEM; this.callback!!.invoke(item) }
            4 -> { this.state.value = value as Boolean; this.callback?.invoke(value) }
            5 -> { this.state.value = value as Boolean; this.callback?.invoke(value) }
            // Speech recognition result: use the first recognized phrase if it is not blank
            else -> { val r = value as ActivityResult; if (r.resultCode == android.app.Activity.RESULT_OK) { val t = r.data?.getStringArrayListExtra("android.speech.extra.RESULTS")?.firstOrNull(); if (!t.isNullOrBlank()) { this.state.value = t; this.callback?.invoke(t) } } }
        }
    }
}
