/*
 * Forwards a click to onClick with the captured episode. Every classId behaves the same way, and a
 * null item makes the click a no-op instead of passing null on.
 */
package com.melritix.flipegramtv.ui.series

import com.melritix.flipegramtv.data.telegram.EpisodeItem

internal class EpisodeClickAction(
    private val classId: Int,
    private val item: EpisodeItem?,
    private val onClick: Function1<EpisodeItem, Unit>,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> if (item != null) {
                onClick.invoke(item)
            }
            else -> if (item != null) {
                onClick.invoke(item)
            }
        }
    }
}
