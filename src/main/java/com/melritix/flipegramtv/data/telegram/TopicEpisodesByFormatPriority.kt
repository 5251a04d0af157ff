/*
 * Orders episodes by the format priority that SourceResolver gives each file name, with smaller
 * values first. Ties compare as equal, so a wrapper such as TopicEpisodesThenByFileNameLength can
 * break them.
 */
package com.melritix.flipegramtv.data.telegram

import com.melritix.flipegramtv.data.parser.SourceResolver
import kotlin.comparisons.compareValues

/** Ordena por prioridade de formato do nome do arquivo ([SourceResolver.formatPriority]). */
internal data object TopicEpisodesByFormatPriority : java.util.Comparator<EpisodeItem> {
    override fun compare(a: EpisodeItem, b: EpisodeItem): Int =
        compareValues(
            SourceResolver.INSTANCE.formatPriority(a.fileName),
            SourceResolver.INSTANCE.formatPriority(b.fileName),
        )
}
