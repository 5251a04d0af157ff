package com.melritix.flipegramtv.data.tmdb

import com.google.gson.annotations.SerializedName

/**
 * Resultado de TMDB (película, serie o colección), tal como llega de /search o del caché.
 * Películas traen title; series y colecciones traen name. Every parameter has a default, so Gson
 * builds it through the no-argument constructor and keys missing from the JSON keep them.
 */
data class TmdbItem(
    val id: Int = 0,
    val title: String? = null,
    val name: String? = null,
    @SerializedName("original_title") val originalTitle: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    val overview: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("genre_ids") val genreIds: List<Int>? = null,
    val genres: List<String> = emptyList(),
    val director: String? = null,
    val cast: List<String> = emptyList(),
    val logoPath: String? = null
) {
    val movieTitle: String? get() = title
    val seriesName: String? get() = name
    val displayTitle: String get() = title ?: name ?: ""

    /** First four characters of the release (or first air) date: "" when there is none. */
    val releaseYear: String
        get() = (releaseDate?.takeIf { it.isNotBlank() } ?: firstAirDate).orEmpty().take(4)

    val posterFullUrl: String get() = TmdbRepository.formatPosterUrl(posterPath)
    val backdropFullUrl: String get() = TmdbRepository.formatBackdropUrl(backdropPath)
    val logoFullUrl: String get() = TmdbRepository.formatPosterUrl(logoPath)
}

/** Página de /search: los ids de género se traducen a las etiquetas de la app. */
data class TmdbSearchResponse(
    val page: Int = 0,
    @SerializedName("results") val items: List<TmdbItem>? = null
) {
    val results: List<TmdbItem>?
        get() = items?.map { item ->
            if (item.genres.isNotEmpty()) item
            else item.copy(genres = item.genreIds.orEmpty().mapNotNull { TmdbRepositoryKt.mapTmdbGenreId(it) }.distinct())
        }
}

/** Temporada de /tv/{id}/season/{n}. */
data class TmdbSeasonResponse(val episodes: List<TmdbSeasonEpisode>? = null)

data class TmdbSeasonEpisode(
    @SerializedName("episode_number") val episodeNumber: Int = 0,
    val name: String? = null,
    val overview: String? = null,
    @SerializedName("still_path") val stillPath: String? = null,
    val runtime: Int? = null
)
