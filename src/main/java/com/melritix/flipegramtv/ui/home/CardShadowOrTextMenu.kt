/*
 * Applies one of two behaviours chosen by kind. Kinds 0 and 1 style a graphics layer with scale, a
 * rounded clip and a tinted shadow. Any other kind runs a process-text menu click for a packed
 * text range and then closes the menu session. The fields a mode does not read may stay null, and
 * the secondary constructor fills only the text-menu ones.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import android.content.pm.ResolveInfo
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.contextmenu.ProcessTextApi23Impl
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.text.TextRange

private class CardShadowOrTextMenu(
    private val selected: Boolean,
    private val shape: RoundedCornerShape?,
    private val packedValue: Long,
    private val scale: State<Float>?,
    private val shadowVisible: MutableState<Boolean>?,
    private val kind: Int,
    private val context: Context? = null,
    private val resolveInfo: ResolveInfo? = null,
    private val text: String? = null,
) : Function1<Any?,Unit> {

    /**
     * Fixes kind at 2 so invoke takes the text-menu path; shape, scale and shadowVisible are null,
     * which the layer path would reject with !!.
     */
    constructor(context: Context, resolveInfo: ResolveInfo, selected: Boolean, text: String, range: Long) :
        this(selected, null, range, null, null, 2, context, resolveInfo, text)

    override fun invoke(target: Any?) {
        when (kind) {
            0, 1 -> {
                // The layer path needs a ReusableGraphicsLayerScope target and non-null scale,
                // shadowVisible and shape, or the cast or !! throws.
                val scope = target as ReusableGraphicsLayerScope
                scope.scaleX = scale!!.value
                scope.scaleY = scale.value
                // Elevation is 12 only when the shadow is visible and the card is selected;
                // otherwise it is 0, which removes the shadow.
                scope.shadowElevation =
                    if (shadowVisible!!.value && selected) 12f else 0f
                scope.shape = shape!!
                scope.clip = true
                scope.spotShadowColor = if (shadowVisible.value && selected) {
                    // packedValue is read as packed Color bits; only its alpha is replaced, with
                    // 0.65.
                    Color(packedValue.toULong()).copy(alpha = 0.65f)
                } else {
                    Color.Transparent
                }
                scope.ambientShadowColor = Color.Black
            }
            else -> {
                val session = target as TextContextMenuSession
                // For example, packedValue 0x0000000500000009 yields TextRange(5, 9).
                ProcessTextApi23Impl.onClickProcessTextItem.invoke(
                    context!!,
                    resolveInfo!!,
                    selected,
                    text!!,
                    // the range is packed as start (high 32 bits) and end (low 32 bits)
                    TextRange((packedValue shr 32).toInt(), packedValue.toInt()),
                )
                // Runs after the click handler returns, so the menu closes even when the handler
                // does nothing.
                session.close()
            }
        }
    }

}
