/*
 * Draws the "None" entry of a TV option list as a Compose button inside a lazy list item. The
 * index given is the currently selected option, and -1 marks this entry as selected. A selected
 * entry gets a purple-tinted container, a purple border and a check mark. A click reports -1
 * through onClick, and the button attaches the focus requester only when the option list is empty.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * The items list is only checked for emptiness, never read.
 */
class VideoPlayerNoneOptionItem(
    private val index: Int,
    private val items: List<*>,
    private val focusRequester: FocusRequester,
    private val onClick: (Any?) -> Unit,
) {

    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        // -1 means that no option of the list is selected, which this button stands for
        val isSelected: Boolean = this.index == -1
        // The selected container is purple at 25% alpha, and the unselected one is white at 8%.
        val backgroundColor: androidx.compose.ui.graphics.Color = if (isSelected) androidx.compose.ui.graphics.Color(0xFF7C4DFF) else androidx.compose.ui.graphics.Color.White
        val containerAlpha: Float = if (isSelected) 0.25f else 0.08f
        // Arguments are container, content, focused container and focused content colors, so a
        // focused button turns light purple with black text.
        val colors: androidx.tv.material3.ButtonColors = androidx.tv.material3.ButtonDefaults.colors(
            backgroundColor.copy(containerAlpha),
            if (isSelected) androidx.compose.ui.graphics.Color(0xFFB388FF) else androidx.compose.ui.graphics.Color.White,
            androidx.compose.ui.graphics.Color(0xFFB388FF),
            androidx.compose.ui.graphics.Color.Black
        )
        val borderWidth: Float = if (isSelected) 1.5f else 1.0f
        // The first border is the resting one, 1.5 dp purple when selected and 1 dp faint white
        // otherwise. The second applies on focus and is 2 dp white.
        val border: androidx.tv.material3.ButtonBorder = androidx.tv.material3.ButtonDefaults.border(
            androidx.tv.material3.Border(
                androidx.compose.foundation.BorderStroke(
                    borderWidth.dp,
                    if (isSelected) androidx.compose.ui.graphics.Color(0xFFB388FF) else androidx.compose.ui.graphics.Color.White.copy(0.1f)
                )
            ),
            androidx.tv.material3.Border(
                androidx.compose.foundation.BorderStroke(2.0f.dp, androidx.compose.ui.graphics.Color.White)
            )
        )
        val buttonShape: androidx.tv.material3.ButtonShape = androidx.tv.material3.ButtonDefaults.shape(
            androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
        )
        var modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier
        // With any items present, this button does not attach the focus requester.
        if (this.items.isEmpty()) {
            modifier = modifier.focusRequester(this.focusRequester)
        }

        // The click passes -1, the same value that marks this entry selected.
        androidx.tv.material3.Button(
            onClick = { this.onClick.invoke(-1) },
            modifier = modifier,
            shape = buttonShape,
            colors = colors,
            border = border,
        ) {
            Text(text = if (isSelected) "✓ None" else "None")
        }
    }
}
