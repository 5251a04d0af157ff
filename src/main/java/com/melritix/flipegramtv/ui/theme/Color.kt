package com.melritix.flipegramtv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors are 32-bit ARGB values. For example, 0xFFFFFFFF is opaque white, the value
 * TeveTextPrimary spells.
 */

/**
 * 0xFF0D0B14 is alpha 0xFF, red 0x0D, green 0x0B and blue 0x14.
 */
val TeveBackground = Color(0xFF0D0B14)
val TeveCyanAccent = Color(0xFF2AABEE)
val TeveFocusBorder = Color(0xFFFFFFFF)

val TevePurpleLight = Color(0xFF8B5CF6)
val TevePurplePrimary = Color(0xFF7C3AED)
val TeveSurface = Color(0xFF1A162B)
val TeveSurfaceVariant = Color(0xFF25203B)
val TeveTextMuted = Color(0xFF8E88A8)
val TeveTextPrimary = Color(0xFFFFFFFF)
val TeveTextSecondary = Color(0xFFC4B5FD)
