/*
 * Calls a stored selection callback with a stored media item when run with no arguments, and
 * classId decides whether a null item or callback is skipped or forced through.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.model.MediaItem

class XuperTvHomeScreenLambda260(
    val item: MediaItem?,
    val onSelect: ((MediaItem?) -> Unit)?,
    val classId: Int
) : () -> Unit {
    /**
     * Builds the same object as the primary constructor, but takes the callback before the item.
     */
    constructor(onSelect: ((MediaItem?) -> Unit)?, item: MediaItem?, classId: Int) : this(
        item,
        onSelect,
        classId
    )

    override fun invoke() {
        // classId selects which of the merged lambda bodies runs
        when (this.classId) {
            0 -> {
                if (item != null) {
                    onSelect?.let { it(item) }
                }
                return Unit
            }

            1 -> {
                // Unlike branches 0 and else, a null onSelect throws here, and a null item is
                // still passed to the callback.
                onSelect!!(item)
                return Unit
            }

            2 -> {
                onSelect!!(item)
                return Unit
            }

            else -> {
                if (item != null) {
                    onSelect?.let { it(item) }
                }
                return Unit
            }
        }
    }
}
