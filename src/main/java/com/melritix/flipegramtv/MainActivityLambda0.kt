/*
 * Turns one animated numeric state into either a drawn quarter-circle arc or a layer transform,
 * with the integer id picked at construction deciding which. The same instance can't switch modes:
 * ids 0 and 1 expect a DrawScope argument, and every other id expects a GraphicsLayerScope.
 */
package com.melritix.flipegramtv

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Shared body of the animation lambdas used on the main screen; [classId] selects
 * which lambda runs against the animated [state].
 */
class MainActivityLambda0(private val state: State<*>, private val classId: Int) : (Any) -> Unit {
    /**
     * The state is read again on every call, so each draw or layer pass uses the current animated
     * value.
     */
    override fun invoke(p: Any) {
        when (classId) {
            // Cyan loading arc
            0 -> {
                // Passing anything but a DrawScope here throws ClassCastException.
                val scope = p as DrawScope
                // With a fixed 90° sweep, a state value of 45 draws from 45° to 135°. The 4.dp
                // stroke is converted using the scope's density.
                scope.drawArc(
                    color = Color(0xFF00E5FF),
                    startAngle = (state.value as Number).toFloat(),
                    sweepAngle = 90f,
                    useCenter = false,
                    style = Stroke(width = with(scope) { 4.dp.toPx() }, cap = StrokeCap.Round)
                )
            }
            // Purple loading arc
            1 -> {
                val scope = p as DrawScope
                scope.drawArc(
                    color = Color(0xFF8B5CF6),
                    startAngle = (state.value as Number).toFloat(),
                    sweepAngle = 90f,
                    useCenter = false,
                    style = Stroke(width = with(scope) { 4.dp.toPx() }, cap = StrokeCap.Round)
                )
            }
            // Rotation layer
            6 -> {
                val scope = p as GraphicsLayerScope
                scope.rotationZ = (state.value as Number).toFloat()
            }
            // Every other id scales the layer uniformly
            else -> {
                val scope = p as GraphicsLayerScope
                // Both axes get the same factor, so 1.2 enlarges the layer by 20% without
                // distorting it.
                scope.scaleX = (state.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
            }
        }
    }
}
