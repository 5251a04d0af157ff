/*
 * Shows a full-screen overlay where the user corrects a media item's identity by searching TMDb
 * productions and confirming one. All search, focus and result state comes in from outside as
 * shared mutable states and focus requesters; the class only reads and writes them while
 * composing. A search runs only through onQueryChange, from the search button or the keyboard's
 * search action. A picked card goes to onPick, and when details becomes non-null a confirmation
 * sub-dialog is drawn on top. Confirming it calls onSelect and then onDismiss.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Callers own every state passed in, so the same instances must be kept across recompositions or
 * the editing, selection and result flags would reset. The query box, clear button, search button
 * and first result card are linked for D-pad movement through the four focus requesters, which
 * must each be attached to exactly one node.
 */
class CorrectMetadataDialogContent(
    private val isEditingQuery: MutableState<Boolean>,
    private val queryFieldRequester: FocusRequester,
    private val onSelect: (TmdbProductionDetails) -> Unit,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val item: MediaItem,
    private val results: MutableState<List<TmdbProductionDetails>>,
    private val selectedIndex: MutableIntState,
    private val queryBoxRequester: FocusRequester,
    private val clearButtonRequester: FocusRequester,
    private val query: MutableState<String>,
    private val searchButtonRequester: FocusRequester,
    private val onQueryChange: (String) -> Unit,
    private val listRequester: FocusRequester,
    private val showKeyboardOnFocus: MutableState<Boolean>,
    private val listState: LazyListState,
    private val onPick: (Any?) -> Unit,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val searching: MutableState<Boolean>,
    private val details: MutableState<TmdbProductionDetails?>,
) {
    /**
     * The panel is a column with three parts: a header and search row, a results area that takes
     * the leftover height, and a footer hint. The confirmation sub-dialog is placed after the
     * panel in the same outer Box, so it paints above it when details is set.
     */
    @Composable
    operator fun invoke() {
        // This can be null when no software keyboard controller is available, which is why every
        // use below goes through a safe call.
        val softwareKeyboardController = LocalSoftwareKeyboardController.current
        // Moves focus into the text field once editing starts
        LaunchedEffect(isEditingQuery.value) {
            if (isEditingQuery.value) {
                // The short wait lets the recomposition with isEditingQuery true take effect, so
                // the text field's canFocus is already true when focus is requested.
                delay(50L)
                // requestFocus throws if the requester is not attached to a composed node;
                // swallowing it means focus simply stays where it was.
                try {
                    queryFieldRequester.requestFocus()
                } catch (_: Exception) {
                }
            }
        }

        // A nearly opaque black scrim over the whole screen, with the dialog panel centred on it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.90f), RectangleShape),
            contentAlignment = Alignment.Center
        ) {
            // The panel has a fixed height of 580dp and 92% of the available width, so the results
            // area's share depends only on the header and footer heights.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(580.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF13151F), RectangleShape)
                    .border(
                        width = 1.5.dp,
                        color = Color(0xFF00E5FF).copy(alpha = 0.7f),
                        shape = RoundedCornerShape(20.dp)
                    )
                    .padding(horizontal = 36.dp, vertical = 24.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // SpaceBetween pins the header to the top and the footer to the bottom, with the
                // weighted results box between them.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(1f),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(1f),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(text = "✏️", fontSize = 24.sp)
                                    Spacer(Modifier.width(10.dp))
                                    Text(
                                        text = "Corregir Información / Identidad",
                                        color = Color.White,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                Spacer(Modifier.height(2.dp))
                                // This shows the item's current title on one line and cuts long
                                // names off with an ellipsis.
                                Text(
                                    text = "Archivo original: ${item.title}",
                                    color = Color.White.copy(alpha = 0.65f),
                                    fontSize = 13.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                            // The counter is blank when there are no results, so a stale
                            // selectedIndex is never shown against an empty list.
                            val isEmpty = results.value.isEmpty()
                            // selectedIndex is zero-based, so index 0 with 5 results reads "1 de 5
                            // producciones". It follows whichever card last reported focus.
                            Text(
                                text = if (!isEmpty) "${selectedIndex.intValue + 1} de ${results.value.size} producciones" else "",
                                color = Color(0xFF00E5FF),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(1f),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tracks focus on the outer box. isHovered below tracks focus on the
                            // inner text field, so the border stays highlighted while either one
                            // holds focus.
                            val isSearchFocused = remember { mutableStateOf(false) }
                            val isHovered = remember { mutableStateOf(false) }
                            val isHighlighted = isSearchFocused.value || isHovered.value
                            // The outer box is the D-pad stop for the query. It can take focus
                            // only while not editing; entering edit mode hands focus to the inner
                            // text field through the LaunchedEffect above.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(42.dp)
                                    .focusRequester(queryBoxRequester)
                                    .focusProperties {
                                        // Moving right always goes to the clear button, because
                                        // the row's default geometric search could land elsewhere.
                                        right = clearButtonRequester
                                        // Moving down goes to the first result card only when
                                        // results exist. Otherwise the default search applies, so
                                        // focus is never sent to a requester with no card
                                        // attached.
                                        down = if (results.value.isNotEmpty()) listRequester else FocusRequester.Default
                                    }
                                    .onFocusChanged { isSearchFocused.value = it.isFocused }
                                    .focusable(enabled = !isEditingQuery.value)
                                    .clickable {
                                        // Clicking both arms the one-shot keyboard request and
                                        // starts editing. The focus move itself is done by the
                                        // LaunchedEffect.
                                        showKeyboardOnFocus.value = true
                                        isEditingQuery.value = true
                                    }
                                    .onKeyEvent {
                                        // Only the release of OK or Enter starts editing, and only
                                        // that event is consumed. The matching key-down passes
                                        // through untouched.
                                        if (it.type == KeyEventType.KeyUp &&
                                            (it.key == Key.DirectionCenter || it.key == Key.Enter)
                                        ) {
                                            showKeyboardOnFocus.value = true
                                            isEditingQuery.value = true
                                            true
                                        } else {
                                            false
                                        }
                                    }
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.12f), RectangleShape)
                                    .border(
                                        width = if (isHighlighted) 2.dp else 1.dp,
                                        color = if (isHighlighted) Color(0xFF00E5FF) else Color.White.copy(alpha = 0.22f),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // The field stores every keystroke into query right away, but
                                // nothing is searched until the search action or the search button
                                // calls onQueryChange.
                                BasicTextField(
                                    value = query.value,
                                    onValueChange = { query.value = it },
                                    modifier = Modifier
                                        .fillMaxWidth(1f)
                                        .focusRequester(queryFieldRequester)
                                        .focusProperties { canFocus = isEditingQuery.value }
                                        .onFocusChanged {
                                            // Despite the name, this flag mirrors the text field's
                                            // focus so the outer border keeps its highlight.
                                            isHovered.value = it.isFocused
                                            if (it.isFocused) {
                                                // The keyboard is shown only for the first focus
                                                // after an explicit request, and the flag is then
                                                // cleared. Later refocusing does not pop the
                                                // keyboard up again.
                                                if (showKeyboardOnFocus.value) {
                                                    softwareKeyboardController?.show()
                                                    showKeyboardOnFocus.value = false
                                                }
                                            } else {
                                                // Losing focus for any reason ends editing, which
                                                // makes the outer box focusable again and the field
                                                // unfocusable.
                                                isEditingQuery.value = false
                                            }
                                        }
                                        .onKeyEvent {
                                            // Back is taken on key-down and consumed, so it closes
                                            // the keyboard and returns to the query box instead of
                                            // reaching handlers outside this field.
                                            if (it.type == KeyEventType.KeyDown && it.key == Key.Back) {
                                                softwareKeyboardController?.hide()
                                                isEditingQuery.value = false
                                                queryBoxRequester.requestFocus()
                                                true
                                            } else {
                                                false
                                            }
                                        },
                                    textStyle = TextStyle(
                                        color = Color.White,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium
                                    ),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                    keyboardActions = KeyboardActions(
                                        onSearch = {
                                            softwareKeyboardController?.hide()
                                            isEditingQuery.value = false
                                            onQueryChange(query.value)
                                            queryBoxRequester.requestFocus()
                                        }
                                    ),
                                    singleLine = true,
                                    cursorBrush = SolidColor(Color(0xFF00E5FF))
                                )
                            }
                            // The clear button sits between the query box and the search button,
                            // and its left and right neighbours are fixed explicitly.
                            val isClearFocused = remember { mutableStateOf(false) }
                            Box(
                                modifier = Modifier
                                    .height(42.dp)
                                    .focusRequester(clearButtonRequester)
                                    .focusProperties {
                                        left = queryBoxRequester
                                        right = searchButtonRequester
                                        // The same guarded down rule as the query box: the results
                                        // list is a target only when it has at least one card.
                                        down = if (results.value.isNotEmpty()) listRequester else FocusRequester.Default
                                    }
                                    .onFocusChanged { isClearFocused.value = it.isFocused }
                                    .tvSoundFeedback()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (isClearFocused.value) Color(0xFFFF5252) else Color.White.copy(alpha = 0.1f),
                                        RectangleShape
                                    )
                                    .border(
                                        width = if (isClearFocused.value) 2.dp else 1.dp,
                                        color = if (isClearFocused.value) Color.White else Color.White.copy(alpha = 0.2f),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .clickable {
                                        // Clearing only empties the typed text and returns focus
                                        // to the query box. onQueryChange is not called, so the
                                        // current results stay on screen.
                                        query.value = ""
                                        queryBoxRequester.requestFocus()
                                    }
                                    .padding(horizontal = 12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "✕ BORRAR",
                                    color = if (isClearFocused.value) Color.White else Color.White.copy(alpha = 0.7f),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // The search button's right neighbour is left to the default search,
                            // since it is the last control in the row.
                            val isSearchBtnFocused = remember { mutableStateOf(false) }
                            Box(
                                modifier = Modifier
                                    .height(42.dp)
                                    .focusRequester(searchButtonRequester)
                                    .focusProperties {
                                        left = clearButtonRequester
                                        // This matches the other two controls, so pressing down
                                        // from anywhere in the row reaches the first card when
                                        // results exist.
                                        down = if (results.value.isNotEmpty()) listRequester else FocusRequester.Default
                                    }
                                    .onFocusChanged { isSearchBtnFocused.value = it.isFocused }
                                    .tvSoundFeedback()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (isSearchBtnFocused.value) Color(0xFF00E5FF) else Color(0xFF00E5FF).copy(alpha = 0.2f),
                                        RectangleShape
                                    )
                                    .border(
                                        width = if (isSearchBtnFocused.value) 2.dp else 1.dp,
                                        color = if (isSearchBtnFocused.value) Color.White else Color(0xFF00E5FF).copy(alpha = 0.4f),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .clickable { onQueryChange(query.value) }
                                    .padding(horizontal = 16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        imageVector = Icons.Default.Search,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = if (isSearchBtnFocused.value) Color.Black else Color.White
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = "BUSCAR",
                                        color = if (isSearchBtnFocused.value) Color.Black else Color.White,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                    // weight(1f) gives this box all the height the header and footer leave, and it
                    // shows exactly one of three states: busy, empty or the result row.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(1f)
                            .weight(1f)
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Either flag shows the busy message. When both are set, the searching
                        // text wins, so the full-information message takes priority over the
                        // search message.
                        if (loading.value || searching.value) {
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = if (searching.value) "⏳ Obteniendo información completa de TMDb..." else "⏳ Buscando producciones en TMDb...",
                                    color = Color(0xFF00E5FF),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        } else if (results.value.isEmpty()) {
                            // This quotes the live query text, which may already differ from the
                            // term last searched if the user kept typing without submitting.
                            Text(
                                text = "No se encontraron producciones en TMDb para '${query.value}'. Intenta con otro término.",
                                color = Color.White.copy(alpha = 0.7f),
                                fontSize = 15.sp,
                                textAlign = TextAlign.Start
                            )
                        } else {
                            // The row scrolls through the shared listState, so its scroll position
                            // belongs to the caller and survives recomposition here.
                            LazyRow(
                                modifier = Modifier.fillMaxSize(),
                                state = listState,
                                contentPadding = PaddingValues(horizontal = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(20.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Only the card at index 0 gets listRequester, so entering the
                                // list from the search row always lands on the first card,
                                // whatever selectedIndex holds. Each card writes its index to
                                // selectedIndex on focus, which drives the header counter. Up from
                                // any card is wired to the search button.
                                itemsIndexed(results.value) { index, production ->
                                    ProductionResultCard(
                                        production = production,
                                        context = context,
                                        modifier = if (index == 0) Modifier.focusRequester(listRequester) else Modifier,
                                        upRequester = searchButtonRequester,
                                        onFocused = { selectedIndex.intValue = index },
                                        onClick = { onPick(production) }
                                    )
                                }
                            }
                        }
                    }
                    // A static hint row listing the remote-control keys; it has no focus or key
                    // handling of its own.
                    Row(
                        modifier = Modifier.fillMaxWidth(1f),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Navega con ◀ ▶ • [OK] para ver detalles • [▲] para buscar otro título • [ATRÁS] para cancelar",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // Reading details once into a local gives a stable non-null value for the smart cast.
            // The lambdas below keep it, so onSelect still gets the production after details is
            // cleared.
            val detailsValue = details.value
            if (detailsValue != null) {
                MetadataConfirmationSubDialog(
                    detailsValue,
                    {
                        // details is cleared before onSelect and onDismiss run, so the sub-dialog
                        // is no longer composed even if the dialog stays open.
                        details.value = null
                        onSelect(detailsValue)
                        onDismiss()
                    },
                    {
                        // Cancelling only closes the sub-dialog and leaves the results and query
                        // as they were.
                        details.value = null
                        scope.launch {
                            // The short delay lets the sub-dialog leave composition before focus
                            // is requested back in the panel.
                            delay(100L)
                            try {
                                // Focus returns to the first card when results exist and to the
                                // search button otherwise. Any failure to attach is ignored, as in
                                // the LaunchedEffect.
                                if (results.value.isNotEmpty()) {
                                    listRequester.requestFocus()
                                } else {
                                    searchButtonRequester.requestFocus()
                                }
                            } catch (_: Exception) {
                            }
                        }
                    }
                )
            }
        }
    }
}
