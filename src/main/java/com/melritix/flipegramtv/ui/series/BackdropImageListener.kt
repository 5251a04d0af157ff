/*
 * Coil image-request listener that logs a series backdrop's loading lifecycle under the
 * TEVEFLIPE_BACKDROP tag, labelling each entry with the series title and, on start and error, the
 * backdrop URL given at construction.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.melritix.flipegramtv.data.model.MediaItem

internal class BackdropImageListener(
    private val selectedSerie: MediaItem,
    private val activeBackdrop: String?
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        Log.i("TEVEFLIPE_BACKDROP", "onStart: cargando backdrop para serie '${selectedSerie.title}' url=$activeBackdrop")
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        Log.i("TEVEFLIPE_BACKDROP", "onSuccess: cargado backdrop exitosamente para serie '${selectedSerie.title}' fuente=${result.dataSource}")
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        Log.w("TEVEFLIPE_BACKDROP", "onError: error cargando backdrop para serie '${selectedSerie.title}' error=${result.throwable.message} url=$activeBackdrop")
    }

    /**
     * Cancellation is not logged, so a cancelled load leaves only its onStart entry.
     */
    override fun onCancel(request: ImageRequest) {}
}
