package com.melritix.flipegramtv.ui.home

/** Callback that accepts a Long value and does nothing with it. */
internal object XuperCategoryRowLongSink : (Long) -> Unit {
    /**
     * Discards the value, for callers that require a (Long) -> Unit.
     */
    override fun invoke(value: Long) {
    }
}
