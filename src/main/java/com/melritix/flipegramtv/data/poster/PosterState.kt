package com.melritix.flipegramtv.data.poster

/**
 * Representa el estado unificado del sistema de carátulas de la aplicación.
 */
data class PosterState(
    val status: PosterStatus = PosterStatus.UNKNOWN,
    val localThumbnailPath: String? = null,
    val remotePosterUrl: String = "",
    val backdropUrl: String = "",
    val title: String = "",
    val releaseYear: String = "",
    val rating: Double = 0.0,
    val overview: String = "",
    val isReady: Boolean = false,
    /**
     * Verifica si hay alguna URL remota de póster o backdrop. PosterManager also sets it when a
     * Telegram thumbnail is the image shown.
     */
    val hasRemoteImage: Boolean = remotePosterUrl.isNotEmpty() || backdropUrl.isNotEmpty(),
    val source: String = "UNKNOWN"
) {
    /**
     * Verifica si el sistema dispone de camino a imagen local.
     */
    val hasLocalThumbnail: Boolean
        get() = !localThumbnailPath.isNullOrEmpty()

    /**
     * Filtro para seleccionar la imagen web adecuada (Poster vs Backdrop).
     */
    fun getDisplayImage(preferBackdrop: Boolean): String {
        // Falls back to the other URL when the preferred one is empty. Returns "" when both are
        // empty, which hasRemoteImage reports as false.
        return if (preferBackdrop) {
            backdropUrl.ifEmpty { remotePosterUrl }
        } else {
            remotePosterUrl.ifEmpty { backdropUrl }
        }
    }
}
