/*
 * Renders one of two home cards as a composable lambda taking a Composer and change flags. Kind 0
 * draws XuperContinueCard, and any other kind draws XuperPosterCard. The slots are typed Any and
 * cast at the call, so each kind needs its own argument types, and a mismatch fails with
 * ClassCastException.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem

private class XuperHomeCardContent(
    private val kind: Int,
    private val entity: WatchProgressEntity?,
    private val first: Any,
    private val modifier: Modifier,
    private val second: Any,
    private val third: Any,
    private val fourth: Any,
    private val fifth: Any,
) : Function2<Composer,Int,Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val flags = updateChangedFlags(1)
        when (kind) {
            // Needs a non-null entity and a List<MediaItem> in first. The argument order differs
            // from the field order: third goes before second, which is the (MediaItem) -> Unit
            // handler. The poster branch instead takes a MediaItem in first, a String in second
            // and an entity that may be null.
            0 -> XuperContinueCard(
                entity!!,
                first as List<MediaItem>,
                modifier,
                third as () -> Unit,
                second as (MediaItem) -> Unit,
                fourth as () -> Unit,
                fifth as () -> Unit,
                composer,
                flags,
            )
            else -> XuperPosterCard(
                first as MediaItem,
                modifier,
                entity,
                second as String,
                third as () -> Unit,
                fourth as () -> Unit,
                fifth as () -> Unit,
                composer,
                flags,
            )
        }
    }
}
