package com.melritix.flipegramtv

/**
 * Catalogue section a selected channel feeds; official channels go by category, personal ones by
 * whether they are forums.
 */
enum class CategoryDestination {
    PELICULAS_OFICIALES,
    SERIES_OFICIALES,
    SAGAS_OFICIALES,
    CONCIERTOS_CONDICIONAL,
    INFANTIL_CONDICIONAL,
    ANIME_CONDICIONAL,
    COLECCIONES_PERSONALES,
    VIDEOS_PERSONALES
}
