/*
 * Shows a centred, muted progress message for a list that is still loading. It picks one of four
 * texts by whether any items have been counted yet and whether they are movies or episodes.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api

import com.melritix.flipegramtv.ui.theme.TeveTextMuted

/**
 * Renderiza un mensaje de carga con contador de items encontrados
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
internal fun LoadingMessageItem(count: Int, isMovies: Boolean) {
    // Full width plus 32 dp of vertical padding keeps the text centred in its own row.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        androidx.tv.material3.Text(
            text = if (count > 0) {
                // A positive count is appended to the text, e.g. count 3 with isMovies true shows
                // "(3 encontradas)".
                if (isMovies) {
                    "⏳ Cargando películas desde Telegram... ($count encontradas)"
                } else {
                    "⏳ Cargando capítulos desde Telegram... ($count encontrados)"
                }
            } else {
                // A count of zero or below lands here and shows no number.
                if (isMovies) {
                    "⏳ Conectando con Telegram y buscando películas..."
                } else {
                    "⏳ Conectando con Telegram y buscando capítulos..."
                }
            },
            color = TeveTextMuted,
            fontSize = 16.sp
        )
    }
}
