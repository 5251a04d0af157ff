package com.melritix.flipegramtv.data.db;

/**
 * Episodes are addressed by seriesId, seasonNumber and episodeNumber, and every call suspends and
 * delivers its result through the Continuation.
 */
public interface TmdbEpisodeDao {

    Object insertAll(java.util.List<com.melritix.flipegramtv.data.db.TmdbEpisodeEntity> episodes, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    Object getSeasonEpisodes(int seriesId, int seasonNumber, kotlin.coroutines.Continuation<? super java.util.List<com.melritix.flipegramtv.data.db.TmdbEpisodeEntity>> $completion);

    Object getEpisode(int seriesId, int seasonNumber, int episodeNumber, kotlin.coroutines.Continuation<? super com.melritix.flipegramtv.data.db.TmdbEpisodeEntity> $completion);

    Object deleteBySeriesId(int seriesId, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);
}
