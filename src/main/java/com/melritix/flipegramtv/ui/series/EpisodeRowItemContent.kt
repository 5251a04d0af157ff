/*
 * Stores the full argument list of one episode row: the item, an optional TmdbEpisodeEntity, the
 * playing and watched flags, two progress values, focusability, the modifier and four callbacks.
 * Invoking it with a Composer draws the row again with exactly those values.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import com.melritix.flipegramtv.data.db.TmdbEpisodeEntity
import com.melritix.flipegramtv.data.telegram.EpisodeItem

// Vuelve a componer EpisodeRowItem con los argumentos capturados.
internal class EpisodeRowItemContent(
    private val item: EpisodeItem,
    private val entity: TmdbEpisodeEntity?,
    private val playing: Boolean,
    private val watched: Boolean,
    private val progress: Int?,
    private val progressFraction: Float,
    private val focusable: Boolean,
    private val modifier: Modifier?,
    private val onClick: Function0<Unit>,
    private val onFocus: Function0<Unit>,
    private val onPlay: Function0<Unit>,
    private val onMore: Function0<Unit>,
    changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The nullable entity, progress and modifier are passed through unchanged, so EpisodeRowItem
     * decides what an absent value means.
     */
    override fun invoke(composer: Composer, i: Int) {
        SeriesDetailScreenKt.EpisodeRowItem(
            item, entity, playing, watched, progress, progressFraction, focusable, modifier,
            onClick, onFocus, onPlay, onMore, composer,
            Updater.updateChangedFlags(805306369)
        )
    }
}
