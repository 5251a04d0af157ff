/*
 * Draws the default text cursor handle, either inside a box with a minimum size or directly with
 * the caller's modifier.
 */
package com.melritix.flipegramtv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.text.DefaultCursorHandle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
private fun StartPlaybackContent(modifier: Modifier, size: Long) {
    // size empaqueta ancho y alto en Dp; 0x7FC000007FC00000L marca un tamaño no especificado
    if (size != 0x7FC000007FC00000L) {
        // The high 32 bits are the raw float bits of the width, reinterpreted rather than
        // numerically converted.
        val width = Dp(Float.fromBits((size ushr 32).toInt()))
        val height = Dp(Float.fromBits((size and 0xFFFFFFFFL).toInt()))
        // requiredSizeIn enforces the minimum even against tighter parent constraints, and the
        // handle is anchored at the top centre.
        Box(modifier = modifier.requiredSizeIn(minWidth = width, minHeight = height), contentAlignment = Alignment.TopCenter) { DefaultCursorHandle() }
    } else {
        // When no size is given, the modifier goes straight to the handle instead of a wrapping
        // box.
        DefaultCursorHandle(modifier)
    }
}
