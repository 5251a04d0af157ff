package com.melritix.flipegramtv.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

private val TeveDarkColorScheme = darkColorScheme(
    primary = TevePurplePrimary,
    onPrimary = TeveTextPrimary,
    secondary = TeveCyanAccent,
    onSecondary = TeveTextPrimary,
    tertiary = TevePurpleLight,
    background = TeveBackground,
    onBackground = TeveTextPrimary,
    surface = TeveSurface,
    onSurface = TeveTextPrimary,
    surfaceVariant = TeveSurfaceVariant,
    onSurfaceVariant = TeveTextSecondary,
    outline = TeveTextMuted,
)

/**
 * The app's root theme. The app has one palette, the dark one of Color.kt, so it is used whatever
 * isInDarkTheme says (MainActivity passes false). Text without its own colour reads as
 * TeveTextPrimary.
 */
@Composable
fun TeveFlipeTheme(isInDarkTheme: Boolean = true, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TeveDarkColorScheme) {
        CompositionLocalProvider(LocalContentColor provides TeveTextPrimary, content = content)
    }
}
