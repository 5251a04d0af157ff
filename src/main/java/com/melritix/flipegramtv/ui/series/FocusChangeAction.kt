/*
 * Runs one of two focus-change reactions chosen by `kind` and writes the shared selection state.
 * Kind 0 treats `ep` as an episode, selects it and names it as the focused control. Any other kind
 * plays a click on `ep` as a View, stores `screenTag` as the selection and clears the control
 * name.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import android.view.SoundEffectConstants
import android.view.View

import androidx.compose.runtime.MutableState

import com.melritix.flipegramtv.data.telegram.EpisodeItem

class FocusChangeAction(
    private val ep: Any,
    private val screenTag: String,
    private val selectedEpisode: MutableState<Any?>,
    private val focusedControlName: MutableState<String?>,
    private val kind: Int ) : () -> Unit
{
    override fun invoke() {
        when (kind) {
            0 ->  {
                // The cast throws `ClassCastException` if kind 0 is used with something other than
                // an `EpisodeItem`.
                val episodeObj = ep as EpisodeItem
                selectedEpisode.value = episodeObj
                focusedControlName.value = "EPISODE_${episodeObj.episodeNumber}"
                Log.i("TEVEFLIPE_DETAIL_FOCUS", "FOCUS_CHANGE screen=$screenTag control=EPISODE_${episodeObj.episodeNumber} isFocused=true")
            }
            else ->  {
                // If the cast or the sound call throws, the exception is swallowed and the state
                // updates below still run.
                try {
                    (ep as View).playSoundEffect(SoundEffectConstants.CLICK)
                } catch (_: Exception) { }
                selectedEpisode.value = screenTag
                focusedControlName.value = null
            }
        }
    }
}
