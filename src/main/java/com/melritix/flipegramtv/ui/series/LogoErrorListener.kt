/*
 * Coil listener that reacts only to failure by setting the shared isLogoError flag to true;
 * nothing here sets it back to false, so the flag stays raised even after a later success.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableState
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class LogoErrorListener(
    private val isLogoError: MutableState<Boolean>
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {
        isLogoError.value = true
    }
    override fun onCancel(request: ImageRequest) {}
}
