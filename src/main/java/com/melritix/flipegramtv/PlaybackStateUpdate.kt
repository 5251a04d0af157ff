package com.melritix.flipegramtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes the artwork resolved for the item being prebuffered so the UI
 * can show it.
 */
internal suspend fun MainViewModel.publishPrebufferingArtwork(
    resolvedBackdropUrl: String?,
    resolvedPosterUrl: String?,
    resolvedLogoUrl: String?,
) {
    // All three values are set together on the main thread. A null clears that artwork.
    withContext(Dispatchers.Main) {
        prebufferingBackdropUrl.value = resolvedBackdropUrl
        prebufferingPosterUrl.value = resolvedPosterUrl
        prebufferingLogoUrl.value = resolvedLogoUrl
    }
}
