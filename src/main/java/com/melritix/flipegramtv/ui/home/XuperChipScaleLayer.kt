/*
 * Returns a graphicsLayer block that applies one chipScale value to both axes, reading it inside
 * the layer.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

object XuperChipScaleLayer {
    fun graphicsLayerScale(chipScale: State<Float>): GraphicsLayerScope.() -> Unit = {
        scaleX = chipScale.value
        scaleY = chipScale.value
    }
}
