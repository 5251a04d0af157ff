package com.melritix.flipegramtv.data.parser

/**
 * Modelo de datos que representa el resultado de parsear un
 * nombre de archivo multimedia: título limpio, temporada,
 * episodio, año, idioma, calidad y si incluye subtítulos.
 */
data class ParsedMedia(
    /** Título limpio de la serie o película */
    val cleanTitle: String,

    /** true si el archivo es un episodio de una serie */
    val isSeries: Boolean,

    /** Número de temporada (ej: S01 → 1). Null si no se detectó. */
    val season: Int? = null,

    /** Número de episodio (ej: E02 → 2). Null si no se detectó. */
    val episode: Int? = null,

    /** Año extraído del archivo (ej: 2024). Null si no aplica. */
    val year: String? = null,

    /** true si el nombre indica varios idiomas de audio */
    val hasMultiAudio: Boolean = false,

    /** true si el nombre indica que incluye subtítulos */
    val hasSubtitles: Boolean = false,

    /** Etiqueta de calidad detectada (ej: "2160p", "1080p", "720p"); vacía si no hay */
    val qualityTag: String = "",

    /** Título secundario, si lo hay */
    val secondaryTitle: String? = null
)
