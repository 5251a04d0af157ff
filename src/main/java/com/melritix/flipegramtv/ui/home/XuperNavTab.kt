package com.melritix.flipegramtv.ui.home

/**
 * Sidebar tabs of the home screen. The order is fixed: content sections are keyed by ordinal
 * (2 movies … 9 personal collections) and the grid section key of each tab is [sectionKey].
 */
enum class XuperNavTab(val label: String, val icon: String, val sectionKey: String?) {
    BUSCAR("Buscar", "🔍", null),
    DESTACADOS("Destacados", "🏠", null),
    PELICULAS("Películas", "🎬", "movies"),
    SAGAS("Sagas", "🪐", "sagas"),
    SERIES("Series", "📺", "series"),
    CONCIERTOS("Conciertos", "🎵", "concerts"),
    KIDS("Kids", "👶", "kids"),
    ANIME("Anime", "🎌", "anime"),
    VIDEOS_PERSONALES("Mis Vídeos", "📹", "personal_videos"),
    COLECCIONES_PERSONALES("Colecciones", "📁", "personal_collections"),
    SETTINGS("Ajustes", "⚙️", null)
}
