package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import com.melritix.flipegramtv.data.model.MediaItem

/** Border colour of a focused card or chip; the "pref_focus_glow" setting picks it. */
val LocalFocusGlowColor = compositionLocalOf(defaultFactory = focusGlowColorDefault)

/** Cards composed before the entrance animation of a row starts. */
internal object CardEntranceConfig {
    const val INITIAL_VISIBLE_CARDS = 6
}

/** Values of "pref_focus_glow" with their labels and colours; "white" is the default. */
internal val FOCUS_GLOW_OPTIONS = listOf(
    Triple("white", "Blanco", Color.White),
    Triple("cyan", "Cian", Color(0xFF00E5FF)),
    Triple("purple", "Morado", Color(0xFF8B5CF6)),
    Triple("gold", "Dorado", Color(0xFFFFD700))
)

internal fun focusGlowColorFor(value: String?): Color =
    FOCUS_GLOW_OPTIONS.firstOrNull { it.first == value }?.third ?: Color.White

/**
 * Letter of the A–Z scroller a title is listed under: leading spaces and symbols are skipped,
 * accented vowels and Ñ fold to their base letter, digits and other scripts go to '#'.
 */
internal fun alphabetLetterOf(title: String): Char {
    val clean = title.trimStart().dropWhile { !it.isLetterOrDigit() }
    if (clean.isEmpty()) return '#'
    val c = clean[0].uppercaseChar()
    return when (c) {
        'Á', 'À', 'Â', 'Ä' -> 'A'
        'É', 'È', 'Ê', 'Ë' -> 'E'
        'Í', 'Ì', 'Î', 'Ï' -> 'I'
        'Ó', 'Ò', 'Ô', 'Ö' -> 'O'
        'Ú', 'Ù', 'Û', 'Ü' -> 'U'
        'Ñ' -> 'N'
        in 'A'..'Z' -> c
        else -> '#'
    }
}

/** First index of each letter in a list sorted A–Z, in the order the letters appear. */
internal fun alphabetIndexMapOf(sortedAZ: List<MediaItem>): Map<Char, Int> {
    val map = LinkedHashMap<Char, Int>()
    sortedAZ.forEachIndexed { index, item -> map.putIfAbsent(alphabetLetterOf(item.title), index) }
    return map
}

/**
 * Items a section grid shows for a chip, a letter and a search text. The default chip (the first)
 * keeps the given order; a channel chip ("🎬 Name" / "📺 Name") keeps that channel's items. A
 * letter keeps the titles listed under it, sorted A–Z ignoring case; the search text matches
 * titles ignoring case and surrounding spaces.
 */
internal fun filterSectionItems(
    items: List<MediaItem>,
    chip: String?,
    defaultChip: String,
    letter: Char?,
    query: String
): List<MediaItem> {
    var result = items
    if (chip != null && chip != defaultChip) {
        val channel = chip.removePrefix("🎬").removePrefix("📺").trim()
        result = result.filter { it.channelName.trim().equals(channel, ignoreCase = true) }
    }
    if (letter != null) {
        result = result.filter { alphabetLetterOf(it.title) == letter }.sortedWith(MediaItemTitleComparator())
    }
    val q = query.trim()
    if (q.isNotEmpty()) {
        result = result.filter { it.title.contains(q, ignoreCase = true) }
    }
    return result
}

/** Default chip of a section grid, the same one the view model selects when a section opens. */
internal fun defaultChipFor(sectionType: String): String = when (sectionType.lowercase()) {
    "conciertos", "musica", "concerts" -> "🕒 Últimos Conciertos"
    "kids", "infantil" -> "👶 Todo Infantil"
    "saga", "sagas" -> "🪐 Todas las Sagas"
    "anime" -> "🔤 Todo el Anime"
    "personal_videos" -> "📁 Todos"
    "personal_collections" -> "📁 Todas las Colecciones"
    else -> "🕒 Últimas añadidas"
}
