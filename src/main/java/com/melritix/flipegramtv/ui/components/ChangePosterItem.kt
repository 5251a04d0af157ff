/*
 * Draws one entry in a list of poster choices, showing the image with a border and overlays that
 * depend on focus and on whether it is the current poster. The caller builds one instance with
 * shared state holders and calls invoke once per list index. Gaining focus writes the item's index
 * into focusedIndex, and a click writes its URL into candidatePosterUrl. The current poster is not
 * changed here. The first and last items also change left and right focus movement.
 */
package com.melritix.flipegramtv.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Elemento de la lista de pósters del diálogo de cambio de póster: muestra la imagen,
 * marca el póster actual y resalta el elemento con foco.
 */
internal class ChangePosterItem(
    private val items: List<String>,
    private val currentPosterUrl: String?,
    private val firstItemFocusRequester: FocusRequester,
    private val posterOptions: MutableState<List<String>>,
    private val searchButtonFocusRequester: FocusRequester,
    private val focusedIndex: MutableIntState,
    private val candidatePosterUrl: MutableState<String?>,
    private val context: Context
) {
    /**
     * Reads items[index], so index must be a valid index into items or the call throws. It then
     * builds the modifier chain and draws the image, plus a badge and a hint when they apply.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val url = items[index]
        // This flag is per item, so each item remembers only its own focus. It drives the border
        // and the bottom hint, while focusedIndex is the shared record of which index last gained
        // focus.
        val isFocused = remember { mutableStateOf(false) }
        // Uses plain string equality. When currentPosterUrl is null, no item is marked as current,
        // because items holds only non-null strings.
        val isActual = url == currentPosterUrl
        val isFirst = index == 0
        // The last item is found from posterOptions, not from items. With five options lastIndex
        // is 4, so only index 4 counts. With an empty list lastIndex is -1 and no index matches.
        val isLast = index == posterOptions.value.lastIndex
        // Every item gets a fixed 180x270 dp frame. Only index 0 attaches firstItemFocusRequester,
        // so the caller can send focus to the start of the list.
        val itemMod =
            Modifier.width(180.dp).height(270.dp)
                .then(if (isFirst) Modifier.focusRequester(firstItemFocusRequester) else Modifier)
        // Focus wins over the current-poster mark, and that wins over the faint white default. For
        // example, a focused current poster gets the focus color and a 3 dp border.
        val borderColor =
            (if (isFocused.value) Color(4278248959L) else if (isActual) Color(
                4283215696L
            ) else Color.White.copy(alpha = 0.15f))
        val borderWidth = (if (isFocused.value) 3.dp
        else (if (isActual) 2.dp else 1.dp))
        // El primer elemento lleva el foco al botón de búsqueda; el último no avanza más.
        val focusPropsMod = Modifier.focusProperties {
            // Default leaves the normal focus search in place for every item except the first.
            this.left =
                (if (isFirst) searchButtonFocusRequester else FocusRequester.Default)
            // Cancel stops focus from moving right past the last item.
            this.right = if (isLast) FocusRequester.Cancel else FocusRequester.Default
        }
        // onFocusChanged comes before clickable so it sees the focus of the clickable, which is
        // the element that takes focus. Clip and border use the same shape, so the border follows
        // the rounded corners.
        val item =
            itemMod.then(focusPropsMod)
                .onFocusChanged {
                    isFocused.value = it.isFocused
                    if (it.isFocused) {
                        // Only gaining focus writes the index. Losing focus leaves focusedIndex at
                        // the last item that gained it.
                        focusedIndex.intValue = index
                    }
                }
                .clickable { candidatePosterUrl.value = url }
                .clip(RoundedCornerShape(12.dp))
                .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
        Box(modifier = item) {
            // Crop fills the fixed frame and may cut off edges. The 200 ms cross-fade covers the
            // swap from an empty frame to the loaded image.
            AsyncImage(
                model = ImageRequest.Builder(context).data(url)
                    .crossfade(200)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // A check mark with a label is shown in the top-end corner only on the current poster.
            if (isActual) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(3710811442L))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.width(3.dp))
                        Text(
                            "ACTUAL",
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // The selection hint appears only while the item is focused. It sits on a gradient
            // that runs from transparent into a fixed color along the bottom edge.
            if (isFocused.value) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color(3707823615L)
                                )
                            )
                        )
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "SELECCIONAR [OK]",
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }
    }
}
