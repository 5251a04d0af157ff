package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.db.TmdbEpisodeEntity
import com.melritix.flipegramtv.data.tmdb.TmdbRepository

/**
 * Loads the selected season's episodes from TMDB and stores them in
 * [seasonEpisodesMap], keyed by episode number.
 *
 * Does nothing when TMDB is skipped, for sagas, or without a TMDB id;
 * an empty result clears the map.
 */
internal suspend fun loadSeasonEpisodes(
    skipTmdbForSeries: Boolean,
    isSaga: Boolean,
    repository: TmdbRepository,
    currentTmdbId: MutableIntState,
    selectedSeason: MutableState<Int>,
    seasonEpisodesMap: MutableState<Map<Int, TmdbEpisodeEntity>>,
) {
    if (skipTmdbForSeries) return
    // A zero or negative id counts as no TMDB id, so no request is made.
    if (currentTmdbId.intValue <= 0 || isSaga) return
    val list = repository.getSeasonEpisodes(currentTmdbId.intValue, selectedSeason.value)
    // associateBy keeps the last episode when two share a number; an empty list clears the
    // map.
    seasonEpisodesMap.value = list.associateBy(
        TmdbEpisodeEntity::episodeNumber,
    )
}
