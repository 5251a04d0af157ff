package com.melritix.flipegramtv.ui.detail

/**
 * Passes every value of [flow] through a `MainViewModelMapCollector`:
 * mode 0 uses collector variant 1, any other mode uses variant 2.
 */
internal class ActiveCatsFilterFlow(
    private val flow: kotlinx.coroutines.flow.Flow<List<com.melritix.flipegramtv.data.model.MediaCategory>>,
    private val mode: Int,
) : kotlinx.coroutines.flow.Flow<Any?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        // Each collect call wraps the given collector in a new MainViewModelMapCollector, so
        // wrappers are never reused.
        flow.collect(com.melritix.flipegramtv.MainViewModelMapCollector(collector, if (mode == 0) 1 else 2))
    }
}
