/*
 * Logs each stage of a Coil backdrop image request under one tag: the start with its URL, a
 * failure as a warning with the throwable's message, and a success with the data source Coil
 * reports. The callbacks only log and change no state.
 */
package com.melritix.flipegramtv.ui.detail

import android.util.Log

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Each callback reads only its own constructor values, so the start and error lines can name
 * different items or URLs if callers pass different ones.
 */
class BackdropListener(
    private val movieItemStart: MediaItem,
    private val backdropStart: String,
    private val movieItemError: MediaItem,
    private val backdropError: String,
    private val movieItemSuccess: MediaItem
) : coil.request.ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        Log.i("TEVEFLIPE_BACKDROP", "onStart: cargando backdrop para '${movieItemStart.title}' url=$backdropStart")
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        Log.w("TEVEFLIPE_BACKDROP", "onError: error cargando backdrop para '${movieItemError.title}' error=${result.throwable.message} url=$backdropError")
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        Log.i("TEVEFLIPE_BACKDROP", "onSuccess: cargado backdrop exitosamente para '${movieItemSuccess.title}' fuente=${result.dataSource}")
    }
}
