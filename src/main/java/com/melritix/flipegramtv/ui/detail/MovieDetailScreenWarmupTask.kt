/*
 * Holds a movie item for two suspend steps, callable separately: warming its stream through
 * StreamWarmup and parsing its title with TitleParser.
 */
package com.melritix.flipegramtv.ui.detail

import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup

internal class MovieDetailScreenWarmupTask(
    private val movieItem: MediaItem,
) {
    suspend fun run() {
                    StreamWarmup.warm(movieItem)
    }

    suspend fun parseTitle() = TitleParser.parse(movieItem.title)
}
