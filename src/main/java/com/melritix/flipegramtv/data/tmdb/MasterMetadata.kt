package com.melritix.flipegramtv.data.tmdb

import com.google.gson.annotations.SerializedName

/**
 * DTO de metadatos.
 * Mapea los campos del JSON (incluidos sus nombres alternativos) a propiedades Kotlin.
 */
data class MasterMetadata(
    @SerializedName("title")
    val title: String? = null,
    
    @SerializedName(value = "poster_path", alternate = ["poster", "posterUrl", "poster_url"])
    val posterUrl: String? = null,
    
    @SerializedName(value = "backdrop_path", alternate = ["backdrop", "backdropUrl", "backdrop_url"])
    val backdropUrl: String? = null,
    
    @SerializedName("overview")
    val overview: String? = null,
    
    @SerializedName(value = "release_date", alternate = ["year", "release_year"])
    val releaseYear: String? = null,
    
    @SerializedName(value = "vote_average", alternate = ["rating"])
    val rating: Double? = null,
    
    @SerializedName("genres")
    val genres: String? = null,
    
    @SerializedName("director")
    val director: String? = null,
    
    @SerializedName("cast")
    val cast: List<String>? = null,
    
    @SerializedName(value = "logo_path", alternate = ["logo", "logoUrl", "logo_url"])
    val logoUrl: String? = null
)
