package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Records where the selection came from and forwards the selected item.
 * With [kind] 0 [onSelect] replaces [onItemClick]; otherwise [onSelect] is told about the hero play
 * and [onItemClick] always gets the item.
 */
class ItemSelectHandler(
    private val onSelect: Function1<Any?, Unit>?,
    private val onItemClick: Function1<Any?, Unit>,
    private val heroFocusRequested: MutableState<NavigationFocusOrigin>,
    private val kind: Int,
) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        when (kind) {
            0 -> {
                // The origin is set before any callback runs, so callbacks read the updated value.
                heroFocusRequested.value = NavigationFocusOrigin.CONTENT_ITEM
                if (onSelect != null) {
                    onSelect.invoke(item)
                } else {
                    onItemClick.invoke(item)
                }
            }
            else -> {
                heroFocusRequested.value = NavigationFocusOrigin.HERO_PLAY
                if (onSelect != null) {
                    // In this branch onSelect gets the literal string "HERO_PLAY", not the item,
                    // so its handler must accept a String.
                    onSelect.invoke("HERO_PLAY")
                }
                onItemClick.invoke(item)
            }
        }
    }
}
