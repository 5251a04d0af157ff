package com.melritix.flipegramtv.data.model

/**
 * id defaults to title, so categories with equal titles share an id unless one is given.
 */
data class MediaCategory(
    val title: String,
    val items: List<MediaItem>,
    val id: String = title
)
