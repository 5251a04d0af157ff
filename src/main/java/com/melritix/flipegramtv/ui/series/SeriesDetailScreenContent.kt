/*
 * Captures every argument of SeriesDetailScreen: the media item, the episode and season lists, the
 * season number, six callbacks, resumeIndex and the modifier. Invoking it with a Composer redraws
 * the whole screen with the same values.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.EpisodeItem

// Vuelve a componer SeriesDetailScreen con los argumentos capturados.
internal class SeriesDetailScreenContent(
    private val item: MediaItem,
    private val episodes: List<EpisodeItem?>?,
    private val seasons: List<*>?,
    private val isSeries: Boolean,
    private val season: Int,
    private val onEpisodeClick: Function1<EpisodeItem?, Unit>?,
    private val onSeasonClick: Function1<Int?, Unit>?,
    private val onFavoriteClick: Function1<MediaItem?, Unit>?,
    private val onPlayClick: Function1<EpisodeItem?, Unit>?,
    private val onBackClick: Function1<Any?, Unit>?,
    private val onRetry: Function0<Unit>?,
    private val resumeIndex: Int,
    private val modifier: Modifier?,
    changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The lists, callbacks and modifier are all nullable here and are handed over unchanged, which
     * leaves any null handling to SeriesDetailScreen.
     */
    override fun invoke(composer: Composer, i: Int) {
        SeriesDetailScreenKt.SeriesDetailScreen(
            item, episodes, seasons, isSeries, season, onEpisodeClick, onSeasonClick, onFavoriteClick,
            onPlayClick, onBackClick, onRetry, resumeIndex, modifier, composer,
            Updater.updateChangedFlags(1)
        )
    }
}
