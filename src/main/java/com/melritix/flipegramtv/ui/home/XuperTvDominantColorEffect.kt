package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun XuperTvPressEffect(
    pressPosition: Offset,
    pressInteraction: MutableState<PressInteraction.Press?>
) {
// Replace any pending press with a new one at the given position
if (pressInteraction.value != null) {
    pressInteraction.value = null
}
// A fresh Press object is created on every call, even at the same position.
pressInteraction.value = PressInteraction.Press(pressPosition)

}
