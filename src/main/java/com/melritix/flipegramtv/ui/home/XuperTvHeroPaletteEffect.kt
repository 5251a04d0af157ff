/*
 * Picks a theme color for a hero item from its image, stores it in the shared cache under the
 * item's id and publishes it to the dominant-color state on the main thread. The image is decoded
 * at a tiny size and run through Palette. A missing bitmap, a missing swatch or any failure other
 * than cancellation all end in TevePurplePrimary.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.palette.graphics.Palette
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun XuperTvHeroPaletteEffect(
    context: Context,
    imageUrl: String,
    colorCache: LruCache<String, Color>,
    hero: MediaItem,
    dominantColor: MutableState<Color?>
) {
try {
    val request = ImageRequest.Builder(context)
        .data(imageUrl)
        .allowHardware(false)
        .size(64, 36) // Tamaño semilla para extracción ultrarrápida
        .build()

    // A failed request or a drawable that is not a BitmapDrawable leaves bitmap null, which
    // selects the fallback color.
    val drawable = (context.imageLoader.execute(request) as? SuccessResult)?.drawable
    val bitmap = (drawable as? BitmapDrawable)?.bitmap
    val themeColor = if (bitmap != null) {
        val palette = Palette.from(bitmap).generate()
        // The first swatch present wins, in the order vibrant, dominant, muted; only when all
        // three are missing is the fallback used.
        val vibrant = palette.getVibrantSwatch()?.rgb
            ?: palette.getDominantSwatch()?.rgb
            ?: palette.getMutedSwatch()?.rgb
        
        if (vibrant != null) {
            Color(vibrant)
        } else {
            TevePurplePrimary
        }
    } else {
        TevePurplePrimary
    }
    // The key is hero.id, not imageUrl, so lookups must use the item's id.
    colorCache.put(hero.id, themeColor)
    withContext(Dispatchers.Main) { dominantColor.value = themeColor }
} catch (e: Exception) {
    // Cancellation is rethrown so a cancelled effect neither writes the fallback color into the
    // cache nor updates the state.
    if (e is CancellationException) throw e
    // Si falla la extracción se usa el color del tema
    colorCache.put(hero.id, TevePurplePrimary)
    withContext(Dispatchers.Main) { dominantColor.value = TevePurplePrimary }
}

}
