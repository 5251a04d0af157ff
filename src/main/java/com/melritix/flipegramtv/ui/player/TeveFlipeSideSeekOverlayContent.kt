/*
 * Draws a side panel shown while seeking, with animated arrows, the signed seek amount and the
 * from and to times. Everything follows from direction: a positive value picks the forward layout,
 * with a flat edge on the right and a curve bulging left, and zero or a negative value picks the
 * mirrored backward layout. The shape, border stroke, gradient, padding and arrow motion all
 * switch on that one flag. Changing one side's geometry therefore means changing the matching
 * branch in each place. The panel shows and hides only through the visible flag passed to
 * AnimatedVisibility.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Overlay lateral que indica o avanço ou recuo da reprodução */
@Composable
fun TeveFlipeSideSeekOverlay(
    visible: Boolean,
    direction: Int,
    offsetMillis: Long,
    fromMillis: Long,
    toMillis: Long,
    modifier: Modifier = Modifier
) {
    // Only strictly positive directions count as forward, so a direction of 0 gets the backward
    // look and the minus sign.
    val isForward = direction > 0
    val baseColor = if (isForward) TiktokAccent else TivoNeon
    // This 60%-alpha tint is shared by the shadow spot color and the border stroke, so both follow
    // the accent color.
    val shadowColor = baseColor.copy(alpha = 0.6f)

    AnimatedVisibility(visible = visible, modifier = modifier) {
        // Forma clean, robusta e elegante
        val cleanPillShape = GenericShape { size, _ ->
            if (isForward) {
                // The forward outline starts at the bottom-right corner, bends through the left
                // edge at mid-height and ends at the top-right corner; close() then adds the
                // straight right edge, which is the flat side that sits against the screen's right
                // border.
                moveTo(size.width, size.height)
                cubicTo(size.width * 0.15f, size.height * 0.85f, 0f, size.height * 0.68f, 0f, size.height * 0.5f)
                cubicTo(0f, size.height * 0.32f, size.width * 0.15f, size.height * 0.15f, size.width, 0f)
            } else {
                // The backward outline mirrors it, running from top-left through the right edge at
                // mid-height to bottom-left, and close() adds the flat left edge.
                moveTo(0f, 0f)
                cubicTo(size.width * 0.85f, size.height * 0.15f, size.width, size.height * 0.32f, size.width, size.height * 0.5f)
                cubicTo(size.width, size.height * 0.68f, size.width * 0.85f, size.height * 0.85f, 0f, size.height)
            }
            close()
        }

        // Animação nativa de flecha suave rastejante para acentuar o tempo deslocado
        val infiniteTransition = rememberInfiniteTransition(label = "seek_arrows")
        // Moves the arrows in the seek direction, from -4 to 6 dp forward or from 4 to -6 dp
        // backward, reversing every 450 ms. The value is read inside the offset lambda below, so
        // each frame only re-places the arrow row instead of recomposing it.
        val arrowOffsetX by infiniteTransition.animateFloat(
            initialValue = if (isForward) -4f else 4f,
            targetValue = if (isForward) 6f else -6f,
            animationSpec = infiniteRepeatable(
                animation = tween(450, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "arrow_shift"
        )

        // Rótulo do deslocamento, ex.: +1m 5s
        val offsetSeconds = Math.abs(offsetMillis) / 1000
        // The magnitude is cut to whole seconds, and the sign comes from direction, not from
        // offsetMillis. For example, 65000 ms gives 65 s, so m = 1, s = 5 and the label is "+1m
        // 5s". 120000 ms gives "+2m" because zero seconds are dropped, and 999 ms gives "+0s".
        val durationLabel = if (offsetSeconds >= 60) {
            val m = offsetSeconds / 60
            val s = offsetSeconds % 60
            if (s > 0) "${if(isForward) "+" else "-"}${m}m ${s}s" else "${if(isForward) "+" else "-"}${m}m"
        } else {
            "${if(isForward) "+" else "-"}${offsetSeconds}s"
        }

        // Tempos de origem e destino formatados
        val timeStamps = "${PlaybackErrorClassifier.formatDuration(fromMillis)} ➔ ${PlaybackErrorClassifier.formatDuration(toMillis)}"

        // The gradient runs left to right from the most transparent color to the most opaque one
        // when forward, and in reverse when backward, so the darkest end always lies along the
        // flat edge.
        val brushColors = if (isForward) listOf(
            Color(0x990A0D18),
            Color(0xDD0D1122), // Base escura clean
            Color(0xF0070A14)
        ) else listOf(
            Color(0xF0070A14),
            Color(0xDD0D1122),
            Color(0x990A0D18)
        )

        // shadow comes before clip so the shadow is drawn outside the clipped area, and clip comes
        // before background so the gradient fills only the shape.
        Box(
            modifier = Modifier
                .width(185.dp)
                .height(340.dp)
                .shadow(16.dp, cleanPillShape, spotColor = shadowColor)
                .clip(cleanPillShape)
                .background(Brush.horizontalGradient(brushColors)),
            contentAlignment = Alignment.Center
        ) {
            // Decorador clean de borda
            Canvas(modifier = Modifier.fillMaxSize()) {
                // This repeats the shape's curves without close(), so the border is drawn only
                // along the curved side and never along the flat edge; its coordinates must stay
                // in sync with cleanPillShape.
                val strokePath = Path()
                if (isForward) {
                    strokePath.apply {
                        moveTo(size.width, size.height)
                        cubicTo(size.width * 0.15f, size.height * 0.85f, 0f, size.height * 0.68f, 0f, size.height * 0.5f)
                        cubicTo(0f, size.height * 0.32f, size.width * 0.15f, size.height * 0.15f, size.width, 0f)
                    }
                } else {
                    strokePath.apply {
                        moveTo(0f, 0f)
                        cubicTo(size.width * 0.85f, size.height * 0.15f, size.width, size.height * 0.32f, size.width, size.height * 0.5f)
                        cubicTo(size.width, size.height * 0.68f, size.width * 0.85f, size.height * 0.85f, 0f, size.height)
                    }
                }
                // The stroke width is converted from dp at draw time, so it scales with screen
                // density.
                drawPath(
                    path = strokePath,
                    color = shadowColor,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
                )
            }

            // Conteúdo Interno
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = if (isForward) 28.dp else 12.dp,
                        end = if (isForward) 12.dp else 28.dp,
                        top = 16.dp,
                        bottom = 16.dp
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Flechas animadas estilo comandos de avanço central direcional
                Row(
                    modifier = Modifier.offset { IntOffset(arrowOffsetX.dp.roundToPx(), 0) },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The glyphs point the same way the offset animation moves them.
                    val arrowChar = if (isForward) "▶▶" else "◀◀"
                    Text(
                        text = arrowChar,
                        color = baseColor,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp
                    )
                }

                Spacer(Modifier.height(10.dp))

                // The signed seek amount built above, shown as the panel's largest text.
                Text(
                    text = durationLabel,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black
                )

                Spacer(Modifier.height(6.dp))

                // Origin and target positions, both formatted by
                // PlaybackErrorClassifier.formatDuration, in the accent color at 90% alpha.
                Text(
                    text = timeStamps,
                    color = baseColor.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
