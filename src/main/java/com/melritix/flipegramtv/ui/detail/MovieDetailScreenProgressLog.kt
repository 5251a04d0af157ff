/*
 * Logs the stored watch progress of a movie item on the detail screen, together with its resume
 * and watched flags.
 */
package com.melritix.flipegramtv.ui.detail

import com.melritix.flipegramtv.data.model.MediaItem

private class MovieDetailScreenProgressLog(
    private val progressEntity: com.melritix.flipegramtv.data.db.WatchProgressEntity?,
    private val movieItem: MediaItem,
    private val progressFraction: Float?,
    private val isWatched: Boolean,
) {
    fun logProgress() {
                // Nothing is logged without a progress entity. isResume only reports whether a
                // progress fraction was supplied.
                progressEntity?.let {
                    android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "PROGRESS_STATE screen=MOVIE_DETAIL itemId=${movieItem.id} posMs=${it.lastPositionMs} totalMs=${it.totalDurationMs} isResume=${progressFraction != null} isWatched=$isWatched")
                }
    }
}
