package com.melritix.flipegramtv.data.poster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Punto de entrada para obtener el estado de póster desde la UI Compose: the PosterManager is
 * looked up once per call site, the StateFlow is asked for again when the item or the priority
 * changes, and each emission recomposes.
 */
@Composable
fun rememberPosterState(item: MediaItem, priority: PosterPriority = PosterPriority.P2_BACKGROUND): State<PosterState> {
    val context = LocalContext.current
    val posterManager = remember { PosterManager.getInstance(context) }
    val stateFlow = remember(item.id, priority) { posterManager.getPosterState(item, priority) }
    return stateFlow.collectAsState()
}
