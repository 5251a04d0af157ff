package com.melritix.flipegramtv.data.metadata

/**
 * Corrección manual de metadatos de un ítem, guardada como JSON por ManualMetadataManager bajo
 * [itemId]. Every parameter has a default, so Gson keeps them for keys an older entry lacks.
 */
data class ManualMetadataOverride(
    val itemId: String = "",
    val tmdbId: Int = 0,
    val title: String = "",
    val originalTitle: String = "",
    val overview: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val releaseYear: String = "",
    val rating: Double = 0.0,
    val genres: List<String> = emptyList(),
    val durationText: String = "",
    val durationMs: Long = 0L,
    val isSeries: Boolean = false,
    val director: String = "",
    val cast: List<String> = emptyList(),
    val logoUrl: String? = null,
    val updatedAt: Long = 0L
)
