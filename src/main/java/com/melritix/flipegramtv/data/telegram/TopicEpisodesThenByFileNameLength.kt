package com.melritix.flipegramtv.data.telegram

import kotlin.comparisons.compareValues

/** Em caso de empate, preferir o nome de arquivo mais curto. */
internal class TopicEpisodesThenByFileNameLength(
    private val thenBy: java.util.Comparator<EpisodeItem>,
) : java.util.Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // Length decides only on a tie: "ab.mkv" (6) sorts before "abc.mkv" (7).
        return compareValues(a.fileName.length, b.fileName.length)
    }
}
