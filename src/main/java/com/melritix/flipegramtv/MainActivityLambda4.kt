/*
 * Dispatches on classId to one of four two-argument callbacks for MainActivity: three take a
 * Composer and change flags and emit UI, and one forwards a section id and item list to the view
 * model. Id 0 wraps the app content in TeveFlipeTheme by creating a new instance with id 3, which
 * reaches the else branch and calls activity.appContent. Id 1 draws a fixed-width card saying the
 * limit of three simultaneous channels is reached, with a focusable confirm button. Callers must
 * pass the argument types each id casts to, or a ClassCastException is thrown.
 */
package com.melritix.flipegramtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.theme.TeveFlipeTheme

/**
 * The activity and the selector are fixed at construction, so every call on one instance takes the
 * same branch.
 */
class MainActivityLambda4(
    private val activity: MainActivity,
    private val classId: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                // These casts throw ClassCastException if the caller passes anything other than a
                // Composer and an Int for this id.
                val composer = p1 as Composer
                val changed = p2 as Int
                composeWith(composer, changed) {
                    TeveFlipeTheme(false) {
                        // Any classId outside 0..2 falls to the else branch, so id 3 here renders
                        // activity.appContent inside the theme, with 0 as the change flags.
                        MainActivityLambda4(activity, 3).invoke(currentComposer, 0)
                    }
                }
                return Unit
            }
            1 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                composeWith(composer, changed) {
                    // The clip comes before background and border so the fill is cut to the 16dp
                    // rounded corners. The padding comes last so the 24dp inset sits inside the
                    // coloured card.
                    Box(
                        modifier = Modifier
                            .width(440.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xFF1E202E))
                            .border(1.dp, Color(0xFF00E5FF).copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                            .padding(24.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "⭐ Límite de 3 Canales Simultáneos",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = "Has alcanzado el límite de 3 canales activos simultáneos de la versión comunitaria.\n\nDesmarca uno para activar este, o apoya el proyecto en Ko-fi para disfrutar de canales ilimitados.",
                                color = Color(0xCCFFFFFF),
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                            androidx.compose.foundation.layout.Spacer(Modifier.height(20.dp))

                            // Remembered focus flag. onFocusChanged below sets it, and it picks
                            // the button colour: fully opaque cyan when focused and 80% alpha
                            // otherwise.
                            var isFocused by remember { mutableStateOf(false) }
                            // Keyed on activity, so the same confirm handler instance is reused
                            // across recompositions and is replaced only if the activity changes.
                            val onConfirm = remember(activity) { MainActivityLambda8(activity, 7) }
                            // onFocusChanged is placed before focusable so it observes that node's
                            // focus state. Without focusable the button could not receive focus
                            // and would never show the focused colour.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.End)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        if (isFocused) Color(0xFF00E5FF)
                                        else Color(0xFF00E5FF).copy(alpha = 0.8f)
                                    )
                                    .clickable { onConfirm() }
                                    .onFocusChanged { isFocused = it.isFocused }
                                    .focusable()
                                    .padding(horizontal = 20.dp, vertical = 10.dp)
                            ) {
                                Text(
                                    text = "Entendido",
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                return Unit
            }
            2 -> {
                val sectionId = p1 as String
                val items = p2 as List<MediaItem>
                // Returns whatever the view model derives for this section; unlike the other
                // branches, the result is not Unit.
                return activity.viewModel.getDerivedDataForSection(sectionId, items)
            }
            else -> {
                activity.appContent(p1 as Composer, p2 as Int)
                return Unit
            }
        }
    }
}

/** Runs composable [content] with the composer and change flags that a compiled composable lambda receives. */
@Suppress("UNCHECKED_CAST")
internal fun composeWith(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}
