package com.melritix.flipegramtv.data.model

/**
 * id defaults to title, so categories with equal titles share an id unless one is given.
 */
data class MediaCategory(
    val title: String,
    val items: List<MediaItem>,
    val id: String = title,
    // MediaItem equals by id alone, so a category whose items change in place counts one more
    // revision, and the flows holding it take the new items.
    val revision: Int = 0
)
