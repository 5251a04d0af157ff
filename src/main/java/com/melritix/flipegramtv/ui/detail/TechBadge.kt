package com.melritix.flipegramtv.ui.detail

import androidx.compose.ui.graphics.Color

/**
 * One technical badge of a detail screen. Both colors are Compose Color values; equality compares
 * all four fields, and toString formats the colors as colors.
 */
data class TechBadge(
    val label: String,
    val type: TechBadgeType,
    val accentColor: Color,
    val containerColor: Color
)
