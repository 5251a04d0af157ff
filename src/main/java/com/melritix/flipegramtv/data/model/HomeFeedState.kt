package com.melritix.flipegramtv.data.model

/**
 * Every list defaults to empty, so HomeFeedState() is a valid feed state before any data arrives.
 */
data class HomeFeedState(
    val allItems: List<MediaItem> = emptyList(),
    val allMovies: List<MediaItem> = emptyList(),
    val allSeries: List<MediaItem> = emptyList(),
    val allKids: List<MediaItem> = emptyList(),
    val allAnime: List<MediaItem> = emptyList(),
    val allPersonalVideos: List<MediaItem> = emptyList(),
    val allPersonalCollections: List<MediaItem> = emptyList(),
    val topRated: List<MediaItem> = emptyList(),
    val homeCategories: List<MediaCategory> = emptyList(),
    // The sum of the categories' revisions, so items changed in place give a new feed state.
    val revision: Int = 0,
)
