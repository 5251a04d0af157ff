/*
 * Sets the shared Compose flag to true when the logo image fails to load; the other callbacks do
 * nothing, and nothing here resets the flag.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableState

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class LogoErrorListener(
    private val isLogoError: MutableState<Boolean>
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        isLogoError.value = true
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
    }

    override fun onCancel(request: ImageRequest) {
    }
}
