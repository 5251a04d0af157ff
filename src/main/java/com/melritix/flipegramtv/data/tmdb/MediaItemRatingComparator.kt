/*
 * Orders media items by rating, highest first, by swapping the arguments to compareValues.
 */
package com.melritix.flipegramtv.data.tmdb

import com.melritix.flipegramtv.data.model.MediaItem

private class MediaItemRatingComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int = compareValues(b.rating, a.rating)
}
