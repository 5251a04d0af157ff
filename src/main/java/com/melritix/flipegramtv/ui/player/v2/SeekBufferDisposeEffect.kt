/*
 * Clears the seek-buffering flag and closes the menu when the effect is disposed. For a positive
 * file id, it also revokes that file's low-storage stream registration.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.stream.v3.LowStorageStreams

class SeekBufferDisposeEffect(
    private val fileId: Int,
    private val isSeekBuffering: MutableState<Boolean>,
    private val setMenuOpen: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        isSeekBuffering.value = false
        setMenuOpen(false)
        if (fileId > 0) {
            LowStorageStreams.revoke(fileId)
        }
    }
}
