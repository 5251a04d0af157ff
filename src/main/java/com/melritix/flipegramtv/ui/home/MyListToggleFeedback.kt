/*
 * Confirms a list change by showing a short toast that names the item, with the message chosen by
 * variant. The select sound plays only for the two My List cases.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.theme.TvSoundManager
import kotlinx.coroutines.CoroutineScope

// variant 0: removed from "continue watching", 1: removed from My List, otherwise: added to My List
class MyListToggleFeedback(
    private val context: android.content.Context,
    private val item: MediaItem,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (variant == 0) {
            // Removal from continue watching shows its toast without the select sound.
            android.widget.Toast.makeText(context, "🗑️ Quitado de «Continuar viendo»: ${item.title}", android.widget.Toast.LENGTH_SHORT).show()
        } else if (variant == 1) {
            android.widget.Toast.makeText(context, "🗑️ Eliminado de Mi Lista: ${item.title}", android.widget.Toast.LENGTH_SHORT).show()
            TvSoundManager.playSelectSound()
        } else {
            android.widget.Toast.makeText(context, "⭐ Añadido a Mi Lista: ${item.title}", android.widget.Toast.LENGTH_SHORT).show()
            TvSoundManager.playSelectSound()
        }
    }
}
