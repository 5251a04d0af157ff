/*
 * Drawing and layout callbacks driven by one animated State, with switching_field choosing the
 * effect: arcs with a gradient or solid color, a layer's vertical scale, a horizontal offset, or a
 * clip that reveals content from the left. Each branch reads the state's value as a Number at call
 * time, so a value of another type throws ClassCastException.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.SweepGradient
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.unit.IntOffset
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import kotlin.math.roundToInt
import okio.`FileSystem$$ExternalSyntheticOutline2`

public final class SearchScreenKtExternalSyntheticLambda12(
    @JvmField val animatedValue: State<*>,
    @JvmField val switching_field: Int
) : Function1<Any?, Any> {
    override fun invoke(obj: Any?): Any {
        val unit = Unit
        when (switching_field) {
            0 -> {
                val it = obj as DrawScope
                val colors = listOf(Color(58879), Color(4278248959L))
                val gradient = SweepGradient(colors)
                val sweepAngle = (animatedValue.value as Number).toFloat()
                // Stroke widths are given in dp and converted to pixels for the current density: 4
                // here and in branches 11 and else, 2 in branch 9.
                val stroke = Stroke(1, 0, it.toPx_0680j_4(4.0f), 0.0f, 26)
                // The arc covers the full draw area from offset zero, with its angle taken from
                // the animated value.
                it.drawArc_illE91I(gradient, sweepAngle, DrawScope.offsetSize_PENXr5M(it.getSize_NH_jbRc(), 0L), stroke)
                return unit
            }
            1, 2, 3, 4, 5, 6, 7, 8 -> {
                val it2 = obj as ReusableGraphicsLayerScope
                // Selectors 1 to 8 share this body, setting only the layer's scaleY from the
                // animated value.
                it2.scaleY = (`FileSystem$$ExternalSyntheticOutline2`.m(animatedValue.value as Number, it2, animatedValue) as Number).toFloat()
                return unit
            }
            9 -> {
                val it3 = obj as DrawScope
                DrawScope.`drawArc_yD3GUKo$default`(it3, Color(4278248959L), (animatedValue.value as Number).toFloat(), Stroke(1, 0, it3.toPx_0680j_4(2.0f), 0.0f, 26))
                return unit
            }
            10 -> {
                // Moves horizontally only, rounding to the nearest pixel: a value of 12.6 gives x
                // 13 and y 0; roundToInt throws on NaN.
                return IntOffset((animatedValue.value as Number).toFloat().roundToInt(), 0)
            }
            11 -> {
                val it4 = obj as DrawScope
                DrawScope.`drawArc_yD3GUKo$default`(it4, TevePurplePrimary, (animatedValue.value as Number).toFloat(), Stroke(1, 0, it4.toPx_0680j_4(4.0f), 0.0f, 26))
                return unit
            }
            12 -> {
                val contentDrawScope = obj as ContentDrawScope
                val canvasDrawScope = (contentDrawScope as LayoutNodeDrawScope).canvasDrawScope
                // Draw the content clipped to the animated fraction of its width
                val right = (animatedValue.value as Number).toFloat() * canvasDrawScope.size.width
                val bottom = canvasDrawScope.size.height
                val drawContext = canvasDrawScope.drawContext
                val previousSize = drawContext.size
                drawContext.canvas.save()
                try {
                    // With value 0.5 on a node 400 pixels wide, right is 200, so only the left
                    // half of the content is drawn.
                    drawContext.transform.clipRect(0.0f, 0.0f, right, bottom, ClipOp.Intersect)
                    contentDrawScope.drawContent()
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = previousSize
                }
                return unit
            }
            else -> {
                val it5 = obj as DrawScope
                DrawScope.`drawArc_yD3GUKo$default`(it5, Color(4284704497L), (animatedValue.value as Number).toFloat(), Stroke(1, 0, it5.toPx_0680j_4(4.0f), 0.0f, 26))
                return unit
            }
        }
    }
}
