/*
 * Both comparators order by the Locale.ROOT lowercase form, so case never decides the order and
 * the device locale does not change it: "apple" sorts before "Banana", and "ABC" against "abc"
 * gives 0.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.model.MediaItem
import java.util.Locale

class CaseInsensitiveComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        a.lowercase(java.util.Locale.ROOT).compareTo(b.lowercase(java.util.Locale.ROOT))
}

class MediaItemTitleComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        a.title.lowercase(Locale.ROOT).compareTo(b.title.lowercase(Locale.ROOT))
}
