/*
 * Wraps the five inputs (mirror list, categories, layout flag, debug counters, enriched cache)
 * into one MainViewModel.ComputeInputs value, in the same order.
 */
package com.melritix.flipegramtv

class ComputeInputsCombiner {
    suspend operator fun invoke(
        mirror: List<MainViewModel.MediaItem>,
        categories: List<MainViewModel.MediaItem>,
        layoutMode: Boolean,
        debugStats: Map<String, Int>,
        enrichedCache: List<MainViewModel.MediaItem>
    ) = MainViewModel.ComputeInputs(mirror, categories, layoutMode, debugStats, enrichedCache)
}
