/*
 * Holds seasonal theme settings as strings and flags, and turns the hex strings into Compose
 * colours when read, with fallbacks equal to the default hex values.
 */
package com.melritix.flipegramtv.data.theme

import androidx.compose.ui.graphics.Color

/**
 * Seasonal theme configuration.
 */
data class SeasonalThemeConfig(
    val activeThemeId: String = "DEFAULT",
    val name: String = "Clásico",
    val accentColorHex: String = "#00E5FF",
    val secondaryColorHex: String = "#7C4DFF",
    val backgroundUrl: String = "",
    val enableSeasonalRow: Boolean = false,
    val seasonalRowTitle: String = "",
    val logoBadgeEmoji: String = "",
    val updatedAt: Long = 0L
) {
    /** Converts the Hex string into a Compose Color, falling back to a default. */
    val parsedAccentColor: Color
        get() = parseHexColor(accentColorHex, Color(0xFF00E5FF))

    val parsedSecondaryColor: Color
        get() = parseHexColor(secondaryColorHex, Color(0xFF7C4DFF))

    /**
     * The blank check keeps an empty or whitespace id from counting as active just because it
     * differs from "DEFAULT".
     */
    val isSeasonalActive: Boolean
        get() = activeThemeId != "DEFAULT" && activeThemeId.isNotBlank()
}
