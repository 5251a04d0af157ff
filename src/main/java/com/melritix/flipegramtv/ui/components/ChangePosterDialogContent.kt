/*
 * Draws a full-screen dimmed panel for picking a replacement poster for a media item with a TV
 * remote: a header with a search box and button, a horizontal row of candidate posters, and a
 * footer hint. All state is passed in and owned by the caller: the edit-mode flag (isVisible),
 * query, poster list, selected index, searching flag, pending poster URL and the focus requesters,
 * so this code only reads and writes them. Focus moves between the search box (primaryFocus), its
 * inner text field (fieldFocus), the search button (secondaryFocus) and the first poster
 * (listFocus). Clicking a poster only stages its URL in pendingPosterUrl, which opens
 * PosterConfirmationSubDialog. Confirming there passes the URL to
 * DetailOptionsManager.applyCustomPoster; cancelling clears it and sends focus back to the row.
 */
package com.melritix.flipegramtv.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller must keep every MutableState and FocusRequester it passes here alive across
 * recompositions, because this code writes to them and then reads them back on later frames.
 */
@Composable
fun ChangePosterDialogContent(
    isVisible: MutableState<Boolean>,
    fieldFocus: FocusRequester,
    item: MediaItem,
    context: Context,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    posters: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    primaryFocus: FocusRequester,
    secondaryFocus: FocusRequester,
    onSearch: (String) -> Unit,
    query: MutableState<String>,
    listFocus: FocusRequester,
    pendingFocus: MutableState<String>,
    listState: LazyListState,
    originalTitle: String,
    isSearching: MutableState<Boolean>,
    pendingPosterUrl: MutableState<String?>
) {
    // May be null when no software keyboard controller is available, so each show and hide call
    // below goes through a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Al entrar en modo edición, el foco pasa al campo de texto
    LaunchedEffect(isVisible.value) {
        // The effect reruns on every change of the flag but only acts when edit mode turns on. The
        // text field can take focus only while isVisible is true, so this request comes after the
        // flag that makes it possible.
        if (isVisible.value) {
            fieldFocus.requestFocus()
        }
    }

    // The scrim and the panel share this outer box with the confirmation sub-dialog, which is
    // declared after the panel so it draws on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.88f)),
        contentAlignment = Alignment.Center
    ) {
        // Panel principal del diálogo centrado con borde neón
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(560.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF13151F))
                .border(1.5f.dp, Color(0xFF00E5FF).copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                .padding(horizontal = 36.dp, vertical = 24.dp)
        ) {
            // The header and footer take their natural height, and the poster area in the middle
            // takes the rest through weight(1f). SpaceBetween pins the header to the top and the
            // footer to the bottom.
            Column(
                verticalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxSize()
            ) {
                // 1. Encabezado con título y buscador
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("🖼️", fontSize = 24.sp)
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(
                                    text = "Cambiar Carátula",
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Black,
                                    color = Color.White
                                )
                            }
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = item.title,
                                fontSize = 13.sp,
                                color = Color.White.copy(alpha = 0.7f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        // Contador de opciones
                        val optionCountText = if (posters.value.isNotEmpty()) {
                            "${selectedIndex.intValue + 1} de ${posters.value.size} opciones"
                        } else {
                            ""
                        }
                        // Shows a one-based position. For example, selectedIndex 2 with five
                        // posters gives "3 de 5 opciones". The text is empty when there are no
                        // posters.
                        Text(
                            text = optionCountText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFF00E5FF)
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // Barra de búsqueda manual
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // There are two flags because the outer box and the inner text field take
                        // focus at different times. The border should light up while either of
                        // them holds focus.
                        var isSearchBarFocused by remember { mutableStateOf(false) }
                        var isSearchFieldFocused by remember { mutableStateOf(false) }
                        val isSearchBarHighlighted = isSearchBarFocused || isSearchFieldFocused

                        // In browse mode this box is the focus target, and it is focusable only
                        // while edit mode is off. The text field inside can focus only while edit
                        // mode is on, so at most one of the two is focusable at any time. Pressing
                        // Center or Enter, or clicking, switches edit mode on, and the
                        // LaunchedEffect above then moves focus into the field.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp)
                                .focusRequester(primaryFocus)
                                .focusProperties {
                                    // Moving forward from the search box goes to the BUSCAR
                                    // button.
                                    next = secondaryFocus
                                    // listFocus is attached only to the first poster, so down
                                    // targets it only when the row is shown with items and
                                    // otherwise stays on the search button.
                                    down = if (!isSearching.value && posters.value.isNotEmpty()) listFocus else secondaryFocus
                                }
                                .onFocusChanged { isSearchBarFocused = it.isFocused }
                                .focusable(enabled = !isVisible.value)
                                .clickable(onClick = {
                                    isVisible.value = true
                                    pendingFocus.value = "primary"
                                })
                                .onKeyEvent { keyEvent ->
                                    if (keyEvent.type == KeyEventType.KeyUp &&
                                        (keyEvent.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                         keyEvent.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER)
                                    ) {
                                        // The check runs on key release and returns true to
                                        // consume the event. It also records "primary" in
                                        // pendingFocus.
                                        isVisible.value = true
                                        pendingFocus.value = "primary"
                                        true
                                    } else false
                                }
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.12f))
                                .border(
                                    width = if (isSearchBarHighlighted) 2.dp else 1.dp,
                                    color = if (isSearchBarHighlighted) Color(0xFF00E5FF) else Color.White.copy(alpha = 0.22f),
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // Every keystroke is written straight into query. Nothing is searched
                            // until the IME Search action runs or the button is clicked.
                            BasicTextField(
                                value = query.value,
                                onValueChange = { query.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(fieldFocus)
                                    .focusProperties {
                                        // This mirrors the enabled flag on the outer box, so the
                                        // field cannot be reached by D-pad while the box itself is
                                        // the target.
                                        canFocus = isVisible.value
                                    }
                                    .onFocusChanged { state ->
                                        isSearchFieldFocused = state.isFocused
                                        // When the field gains focus, the keyboard is shown. When
                                        // it loses focus for any reason (D-pad away, Back, or the
                                        // Search action), edit mode is switched off, which makes
                                        // the outer box focusable again.
                                        if (state.isFocused) {
                                            keyboardController?.show()
                                        } else {
                                            pendingFocus.value = "primary"
                                            isVisible.value = false
                                        }
                                    }
                                    .onKeyEvent { keyEvent ->
                                        if (keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.Back) {
                                            // Back on key release hides the keyboard, leaves edit
                                            // mode and returns focus to the outer box. Returning
                                            // true consumes the key.
                                            keyboardController?.hide()
                                            isVisible.value = false
                                            primaryFocus.requestFocus()
                                            true
                                        } else false
                                    },
                                textStyle = TextStyle(
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium
                                ),
                                cursorBrush = SolidColor(Color(0xFF00E5FF)),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(
                                    onSearch = {
                                        keyboardController?.hide()
                                        isVisible.value = false
                                        primaryFocus.requestFocus()
                                        if (query.value.trim().isNotEmpty()) {
                                            // Edit mode ends and focus returns to the box before
                                            // the search runs. A blank or whitespace-only query is
                                            // ignored, and otherwise the trimmed text is sent. For
                                            // example, "  Dune " searches "Dune".
                                            onSearch(query.value.trim())
                                        }
                                    }
                                ),
                                singleLine = true
                            )
                        }

                        // This flag drives the button's fill, border, icon and text colours.
                        var isSearchButtonFocused by remember { mutableStateOf(false) }

                        // Botón BUSCAR
                        Box(
                            modifier = Modifier
                                .height(42.dp)
                                .focusRequester(secondaryFocus)
                                .focusProperties {
                                    // Moving back returns to the search box. Moving down follows
                                    // the same rule as the search box: it goes to the first poster
                                    // only when the row is on screen with items, and otherwise
                                    // stays on this button.
                                    previous = primaryFocus
                                    down = if (!isSearching.value && posters.value.isNotEmpty()) listFocus else secondaryFocus
                                }
                                .onFocusChanged { isSearchButtonFocused = it.isFocused }
                                .tvSoundFeedback()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isSearchButtonFocused) Color(0xFF00E5FF) else Color(0xFF00E5FF).copy(alpha = 0.2f))
                                .border(
                                    width = if (isSearchButtonFocused) 2.dp else 1.dp,
                                    color = if (isSearchButtonFocused) Color.White else Color(0xFF00E5FF).copy(alpha = 0.4f),
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .clickable {
                                    // This uses the same trimming rule as the IME action but does
                                    // not change edit mode or move focus.
                                    if (query.value.trim().isNotEmpty()) {
                                        onSearch(query.value.trim())
                                    }
                                }
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon and label turn black when the button is focused,
                                // because the background then becomes solid cyan.
                                Icon(
                                    imageVector = Icons.Default.Search,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = if (isSearchButtonFocused) Color.Black else Color.White
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = "BUSCAR",
                                    color = if (isSearchButtonFocused) Color.Black else Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                // 2. Lista de posters
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The searching state takes priority over the results, so a stale list stays
                    // hidden while a new search runs. The empty message appears only when the
                    // search is finished and the list is empty. Because the row is not composed in
                    // either case, listFocus has nothing attached then, which is why the down
                    // rules above check this same condition.
                    if (isSearching.value) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "⏳ Buscando carátulas alternativas en TMDb...",
                                color = Color(0xFF00E5FF),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else if (posters.value.isEmpty()) {
                        Text(
                            text = "No se encontraron carátulas alternativas disponibles.",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 15.sp
                        )
                    } else {
                        LazyRow(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(20.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the item at index 0 carries listFocus, so moving down from the
                            // header always lands on the first poster, not on the last one
                            // selected. Moving up from any poster goes to the search button.
                            // Focusing a poster updates selectedIndex for the counter, while
                            // clicking one only stages its URL for confirmation and applies
                            // nothing yet.
                            itemsIndexed(posters.value) { index, posterUrl ->
                                AsyncImage(
                                    model = ImageRequest.Builder(context).data(posterUrl).crossfade(true).build(),
                                    contentDescription = originalTitle,
                                    modifier = Modifier
                                        .then(if (index == 0) Modifier.focusRequester(listFocus) else Modifier)
                                        .focusProperties { up = secondaryFocus }
                                        .onFocusChanged {
                                            if (it.isFocused) selectedIndex.intValue = index
                                        }
                                        .clickable { pendingPosterUrl.value = posterUrl }
                                        .clip(RoundedCornerShape(8.dp))
                                )
                            }
                        }
                    }
                }

                // 3. Píe informativo
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // This hint is plain text only. Left/right movement between posters comes from
                    // the LazyRow's default focus search, and OK from each poster's clickable.
                    Text(
                        text = "Pulsa ◀ ▶ para navegar entre opciones • [OK] para aplicar • [ATRÁS] para cancelar",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 12.sp
                    )
                }
            }
        }

        // SUBDIÁLOGO EN CASCADA FLOTANTE
        val currentPendingUrl = pendingPosterUrl.value
        // The URL is copied into a local val so it smart-casts to non-null, and so both callbacks
        // act on the same URL even if the state changes later.
        if (currentPendingUrl != null) {
            // The first lambda confirms the choice and the second cancels it.
            PosterConfirmationSubDialog(
                currentPendingUrl,
                {
                    // onSelect and onDismiss are passed through unchanged, and the pending URL is
                    // cleared after the apply call returns.
                    DetailOptionsManager.applyCustomPoster(context, item, currentPendingUrl, onSelect, onDismiss)
                    pendingPosterUrl.value = null
                },
                {
                    // The pending URL is cleared first so the sub-dialog leaves composition. The
                    // 100 ms delay lets that recomposition run before focus is requested in the
                    // panel underneath.
                    scope.launch {
                        pendingPosterUrl.value = null
                        // Devolver el foco a la fila central sin cerrar la ventana
                        delay(100)
                        // listFocus only exists while the row shows a first poster, so with an
                        // empty list focus falls back to the BUSCAR button.
                        if (posters.value.isNotEmpty()) {
                            listFocus.requestFocus()
                        } else {
                            secondaryFocus.requestFocus()
                        }
                    }
                }
            )
        }
    }
}
