/*
 * Selects a season and, when possible, its first episode. The inner pair's first value is compared
 * with the season number, and the first match in list order wins, so the order of `episodesParsed`
 * decides which episode is picked.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableState

import com.melritix.flipegramtv.data.telegram.EpisodeItem

import kotlin.Pair
import kotlin.Unit

class SeasonSelectAction(
    private val sNum: Int,
    private val episodesParsed: List<Pair<EpisodeItem, Pair<Int, Int>>>,
    private val selectedSeason: MutableState<Int?>,
    private val selectedEpisode: MutableState<EpisodeItem?>) : () -> Unit
{
    override fun invoke() {
        // The season is set even when no episode matches, in which case `selectedEpisode` keeps
        // its previous value.
        selectedSeason.value = sNum
        // Select the first episode of the chosen season, if there is one
        episodesParsed.find { it.second.first == sNum }?.first?.let { selectedEpisode.value = it }
    }
}
