/*
 * Shows a full-screen dialog that searches for poster images for a media item and lets the user
 * pick one with a D-pad or by tapping. The item's title is cleaned into a starting query, which
 * `searchPosters` sends to `PosterSearchRepository.search` on open and again on each new search,
 * cancelling any search still running. Results fill a horizontal row in which `selectedIndex`
 * marks the highlighted poster. Choosing one stores it in `pendingPoster` and sets
 * `showConfirmation`, which overlays `PosterConfirmationSubDialog`. Only its "Sí" button passes
 * the URL to `onPosterSelected`; Back or Escape closes the overlay first and the whole dialog
 * second.
 */
package com.melritix.flipegramtv.ui.components

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import androidx.activity.compose.BackHandler
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Diálogo para buscar y elegir una nueva carátula para [item].
 */
@Composable
fun ChangePosterDialog(
    item: MediaItem,
    currentPosterUrl: String,
    isSeries: Boolean,
    isPermanent: Boolean,
    onPosterSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The context is used only to build the Coil image requests for the poster thumbnails.
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()

    // Starts as true so the spinner shows on the first frame, before the launched search runs.
    var isSearching      by remember { mutableStateOf(true) }
    var searchResults    by remember { mutableStateOf(listOf<String>()) }
    // Index into `searchResults` of the highlighted poster. It drives the cyan border, the D-pad
    // handling and what the Confirm button sends. It is reset to 0 on every search.
    var selectedIndex    by remember { mutableIntStateOf(0) }
    // The poster URL waiting for a yes or no in the confirmation overlay. It is null whenever no
    // confirmation is in progress.
    var pendingPoster    by remember { mutableStateOf<String?>(null) }
    val listState        = rememberLazyListState()
    // Despite its name, this requester is attached to the Confirm button. `infoFocusReq` sits on
    // the search text field, and `cancelFocusReq` sits on the Cancel button.
    val searchFocusReq   = remember { FocusRequester() }
    val listFocusReq     = remember { FocusRequester() }
    val infoFocusReq     = remember { FocusRequester() }
    val cancelFocusReq   = remember { FocusRequester() }

    val keyboardController = LocalSoftwareKeyboardController.current
    var showConfirmation  by remember { mutableStateOf(false) }
    var showNoResults     by remember { mutableStateOf(false) }

    // Limpiar título para la búsqueda — tomar el corto si el largo queda muy corto
    val parsed = remember(item.title) { TitleParser.parse(item.title) }
    // A parsed title of two characters or fewer falls back to `cleanMovieTitle`. For example, a
    // parsed result of "Up" (length 2) uses the fallback, while "Alien" (length 5) is kept.
    val cleanTitle = remember(parsed, item.title) {
        if (parsed.cleanTitle.length > 2) parsed.cleanTitle
        else TitleParser.cleanMovieTitle(item.title)
    }
    // Keyed on the title, so the user's edits to the query survive recompositions but are replaced
    // by the cleaned title when a different item is shown.
    var searchQuery by remember(item.title) { mutableStateOf(cleanTitle) }

    // A new search cancels the one before, so a slower older answer cannot replace it.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // Lanza la búsqueda de carátulas y reinicia la selección
    val searchPosters: (String) -> Unit = remember(isSeries, scope, isPermanent, currentPosterUrl) {
        { query ->
            searchJob?.cancel()
            // The job is stored before it runs, so the next call to `searchPosters` can cancel it.
            // If it is cancelled while the repository call is suspended, none of the state
            // assignments below it take place.
            searchJob = scope.launch {
                isSearching   = true
                // The repository result replaces the whole list. An empty list switches the
                // gallery to the "no results" message.
                searchResults = PosterSearchRepository.search(query, isSeries, isPermanent, currentPosterUrl)
                selectedIndex = 0
                // Scrolls the row back to the start so that the reset selection at index 0 is
                // visible. This runs before `isSearching` turns false.
                listState.requestScrollToItem(0)
                isSearching   = false
            }
        }
    }

    // BackHandler siempre activo: cierra la confirmación abierta o, si no hay, el diálogo.
    // Los subdiálogos declaran el suyo, que tiene prioridad por ser el más interno.
    BackHandler {
        // With the overlay open, Back only closes the overlay, clears the pending poster and
        // returns focus to the search field. A second Back then dismisses the dialog.
        if (showConfirmation) {
            showConfirmation = false
            pendingPoster    = null
            infoFocusReq.requestFocus()
        } else {
            // Hides the on-screen keyboard before dismissing, in case the search field had it
            // open.
            keyboardController?.hide()
            onDismiss()
        }
    }

    // Auto-buscar al abrir
    LaunchedEffect(item) { searchPosters(cleanTitle) }

    // Enfocar al llegar resultados
    LaunchedEffect(searchResults) {
        // The effect restarts only when the list changes by equality, so a search that returns the
        // same URLs again does not move focus. It waits 100 ms, then moves focus to the Confirm
        // button.
        if (searchResults.isNotEmpty() && !isSearching) {
            delay(100)
            searchFocusReq.requestFocus()
        }
    }

    // With `usePlatformDefaultWidth` set to false, the dialog window can take the full screen,
    // letting the dark scrim below cover it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // A translucent full-screen scrim with the 700 dp panel centered on it. The disabled
        // `clickable` gives taps on the scrim no action.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f))
                .clickable(enabled = false) { },
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .width(700.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF1E1E2E))
                    .border(2.dp, Color(0xFF00E5FF), RoundedCornerShape(20.dp))
                    .padding(28.dp)
            ) {
                // Interceptar BACK directamente sobre el contenido
                Column(
                    modifier = Modifier.fillMaxWidth().onKeyEvent { event ->
                        if (event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_UP &&
                            (event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_BACK ||
                             event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_ESCAPE)) {
                            // Handles the key-up of Back or Escape that reaches this column. It
                            // returns true to consume the event: it closes the overlay if one is
                            // open, and otherwise dismisses the dialog. Every other key returns
                            // false and passes on.
                            if (showConfirmation) {
                                showConfirmation = false
                                pendingPoster    = null
                                true
                            } else {
                                showNoResults = false
                                onDismiss()
                                true
                            }
                        } else false
                    }
                ) {
                    // ── Cabecera ──────────────────────────────────────────————
                    Text(
                        "🖼️ Cambiar carátula",
                        color = Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(Modifier.height(6.dp))
                    // Reads `searchQuery` directly, so the header text follows each keystroke even
                    // before a new search is run.
                    Text(
                        "Buscando en TMDB como: \"$searchQuery\"",
                        color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp
                    )
                    Spacer(Modifier.height(16.dp))

                    // ── Campo de búsqueda ─────────────────────────────────————
                    OutlinedTextField(
                        value       = searchQuery,
                        onValueChange = { searchQuery = it },
                        label       = { Text("Nueva búsqueda") },
                        singleLine  = true,
                        modifier    = Modifier
                            .fillMaxWidth()
                            .focusRequester(infoFocusReq)
                            .focusProperties { right = searchFocusReq },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor      = Color(0xFF00E5FF),
                            unfocusedBorderColor    = Color.White.copy(alpha = 0.3f),
                            focusedTextColor        = Color.White,
                            unfocusedTextColor      = Color.White.copy(alpha = 0.85f),
                            cursorColor             = Color(0xFF00E5FF),
                            focusedLabelColor       = Color(0xFF00E5FF),
                            unfocusedLabelColor     = Color.White.copy(alpha = 0.5f)
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            searchPosters(searchQuery)
                        }),
                        trailingIcon = {
                            if (isSearching) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color(0xFF00E5FF))
                            else IconButton(onClick = {
                                searchPosters(searchQuery)
                            }) { Text("🔎", fontSize = 18.sp) }
                        }
                    )
                    Spacer(Modifier.height(12.dp))

                    // ── Galería de carátulas (scroll horizontal) ──────────————
                    if (isSearching) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(200.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = Color(0xFF00E5FF))
                        }
                    } else if (searchResults.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(200.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("Sin resultados en TMDB", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                        }
                    } else {
                        // This row only exists when `searchResults` is non-empty. Because
                        // `selectedIndex` is reset to 0 and the D-pad keeps it between 0 and size
                        // − 1, the lookup on Center stays in range.
                        LazyRow(
                            state               = listState,
                            modifier            = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp)
                                .focusRequester(listFocusReq)
                                .focusProperties { left = searchFocusReq }
                                .onKeyEvent { keyEvent ->
                                    val ne = keyEvent.nativeKeyEvent
                                    // Only key-up events are acted on. Key-down events return
                                    // false and pass through untouched.
                                    if (ne.action != AndroidKeyEvent.ACTION_UP) return@onKeyEvent false
                                    when (ne.keyCode) {
                                        AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                                            // Left moves the selection back one poster. At index 0
                                            // it sends focus to the Confirm button instead; both
                                            // cases consume the key.
                                            if (selectedIndex > 0) {
                                                selectedIndex--
                                                scope.launch { listState.animateScrollToItem(selectedIndex) }
                                                true
                                            } else {
                                                searchFocusReq.requestFocus()
                                                true
                                            }
                                        }
                                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                            // Right advances the selection until the last poster.
                                            // For example, with 5 results and `selectedIndex` 4,
                                            // it returns false and leaves the key to default focus
                                            // handling.
                                            if (selectedIndex < searchResults.size - 1) {
                                                selectedIndex++
                                                scope.launch { listState.animateScrollToItem(selectedIndex) }
                                                true
                                            } else false
                                        }
                                        // Center, and key code 160, open the confirmation overlay
                                        // for the currently selected poster.
                                        AndroidKeyEvent.KEYCODE_DPAD_CENTER, 160 -> {
                                            pendingPoster    = searchResults[selectedIndex]
                                            showConfirmation = true
                                            true
                                        }
                                        else -> false
                                    }
                                },
                            contentPadding      = PaddingValues(horizontal = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Each poster card is 120 × 180 dp with a 12 dp gap. Only the card
                            // whose index equals `selectedIndex` gets the 3 dp cyan border.
                            itemsIndexed(searchResults) { index, poster ->
                                val isLastItem = index == searchResults.size - 1
                                Box(
                                    modifier = Modifier
                                        .width(120.dp)
                                        .height(180.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .border(
                                            width = if (selectedIndex == index) 3.dp else 0.dp,
                                            color = if (selectedIndex == index) Color(0xFF00E5FF) else Color.Transparent,
                                            shape = RoundedCornerShape(10.dp)
                                        )
                                        .then(
                                            if (isLastItem) Modifier.focusProperties {
                                                // Only the last card, and only while it is the
                                                // selected one, routes a rightward focus move to the
                                                // search text field.
                                                if (selectedIndex == index) right = infoFocusReq
                                            } else Modifier
                                        )
                                        .clickable {
                                            // Tapping a card opens confirmation for that card's
                                            // poster directly, without changing `selectedIndex`.
                                            pendingPoster = poster
                                            showConfirmation = true
                                        }
                                ) {
                                    // Loads the poster URL with a 150 ms crossfade, cropped to
                                    // fill the card.
                                    coil.compose.AsyncImage(
                                        model              = coil.request.ImageRequest.Builder(context).data(poster).crossfade(150).build(),
                                        contentDescription = null,
                                        contentScale       = ContentScale.Crop,
                                        modifier           = Modifier.fillMaxSize()
                                    )
                                }
                            }
                        }
                    }

                    // Below the gallery come the two action buttons, Confirm and Cancel, sharing
                    // the width equally.
                    Spacer(Modifier.height(16.dp))
                    // ── Botones de acción ─────────────────────────────────────————
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Botón Confirmar con el poster actualmente seleccionado
                        Button(
                            onClick = {
                                val selected = searchResults.getOrNull(selectedIndex) ?: currentPosterUrl
                                pendingPoster    = selected
                                showConfirmation = true
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .focusRequester(searchFocusReq)
                                .focusProperties {
                                    // From Confirm, Right goes to Cancel and Up goes to the search
                                    // field.
                                    right = cancelFocusReq
                                    up    = infoFocusReq
                                },
                            shape  = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = Color(0xFF43A047),
                                contentColor   = Color.White.copy(alpha = 0.85f)
                            )
                        ) { Text("Confirmar") }

                        // Botón Cancelar
                        Button(
                            onClick = { showNoResults = false; onDismiss() },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .focusRequester(cancelFocusReq)
                                .focusProperties {
                                    // Left from Cancel returns to the Confirm button.
                                    left = searchFocusReq
                                },
                            shape = ButtonDefaults.shape(RoundedCornerShape(10.dp))
                        ) { Text("Cancelar") }
                    }
                }

                // ── Aviso de sin resultados ────────────────────────────────
                if (showNoResults) {
                    // While the notice is shown, this handler is registered after the dialog's own
                    // handler and closes only the notice.
                    BackHandler {
                        showNoResults = false
                    }
                    // Every way out of the notice, whether the button or an outside dismissal,
                    // just clears `showNoResults`.
                    AlertDialog(
                        onDismissRequest = { showNoResults = false },
                        title = { Text("Sin resultados") },
                        text = { Text("No se encontraron carátulas para \"$searchQuery\".\nPuedes editar la búsqueda y reintentar.") },
                        confirmButton = {
                            TextButton(onClick = { showNoResults = false }) { Text("Entendido") }
                        },
                        containerColor = Color(0xFF1A1A2E),
                        titleContentColor = Color.White,
                        textContentColor  = Color.White.copy(alpha = 0.8f)
                    )
                }

                // ── Subdiálogo de confirmación ─────────────────────────────————
                AnimatedVisibility(
                    visible = showConfirmation && pendingPoster != null,
                    enter   = fadeIn(),
                    exit    = fadeOut()
                ) {
                    // During the fade-out `pendingPoster` may already be null, so the content is
                    // left empty instead of being drawn with a missing URL.
                    val poster = pendingPoster ?: return@AnimatedVisibility
                    // On confirm, the overlay is hidden first, then the captured URL is reported,
                    // then the pending value is cleared. Cancel just hides the overlay and clears
                    // the value, with no callback.
                    PosterConfirmationSubDialog(
                        posterUrl  = poster,
                        onConfirm  = {
                            showConfirmation = false
                            onPosterSelected(poster)
                            pendingPoster = null
                        },
                        onCancel   = {
                            showConfirmation = false
                            pendingPoster    = null
                        }
                    )
                }
            }
        }
    }
}

// ── Subdiálogo de confirmación ────────────────────────────────────────────————
@Composable
fun PosterConfirmationSubDialog(
    posterUrl: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // Used only to build the preview's image request.
    val context = LocalContext.current
    // `noFocus` gets the initial focus, and `yesFocus` is reached by moving left from it.
    val noFocus  = remember { FocusRequester() }
    val yesFocus = remember { FocusRequester() }

    // Atrás cancela la confirmación
    BackHandler {
        // Back cancels through the caller's `onCancel`, which leaves the parent dialog open.
        onCancel()
    }

    // Foco inicial en el botón "No"
    LaunchedEffect(Unit) { noFocus.requestFocus() }

    // A darker full-screen scrim drawn over the parent panel. The disabled `clickable` gives taps
    // on it no action, so only the two buttons respond.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.88f))
            .clickable(enabled = false) { },
        contentAlignment = Alignment.Center
    ) {
        // A 520 dp card holding the prompt, a poster preview and the two buttons.
        Box(
            modifier = Modifier
                .width(520.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF13151F))
                .border(2.dp, Color(0xFF00E5FF).copy(alpha = 0.85f), RoundedCornerShape(18.dp))
                .padding(horizontal = 32.dp, vertical = 26.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header is a large picture emoji above the question.
                Text("🖼️", fontSize = 36.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    "¿Seleccionar esta carátula?",
                    color = Color.White, fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                // This fixed text always says the poster will be permanent, whatever `isPermanent`
                // the parent received.
                Text(
                    "Se aplicará como carátula permanente para este título.",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize  = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(16.dp))

                // Previsualización del poster
                Box(
                    modifier = Modifier
                        .width(110.dp)
                        .height(165.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.5.dp, Color(0xFF00E5FF), RoundedCornerShape(10.dp))
                ) {
                    // Shows the same URL the user picked, at 110 × 165 dp with the same 150 ms
                    // crossfade as the gallery.
                    coil.compose.AsyncImage(
                        model = coil.request.ImageRequest.Builder(context).data(posterUrl).crossfade(150).build(),
                        contentDescription = null,
                        contentScale       = ContentScale.Crop,
                        modifier           = Modifier.fillMaxSize()
                    )
                }

                Spacer(Modifier.height(24.dp))
                // The two buttons share the row width equally, with a 16 dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // "Sí" calls `onConfirm`, the only path in this overlay that leads to
                    // `onPosterSelected`. Right moves focus to "No".
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .focusRequester(yesFocus)
                            .focusProperties { right = noFocus }
                            .tvSoundFeedback(),
                        shape  = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor        = Color(0xFF262938),
                            contentColor          = Color.White.copy(alpha = 0.85f),
                            focusedContainerColor = Color(0xFF00E5FF),
                            focusedContentColor   = Color.Black
                        )
                    ) { Text("Sí") }
                    // "No" is styled as the highlighted choice even when it is not focused, and
                    // Left moves focus to "Sí".
                    Button(
                        onClick = onCancel,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .focusRequester(noFocus)
                            .focusProperties { left = yesFocus }
                            .tvSoundFeedback(),
                        shape  = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor        = Color(0xFF00E5FF),
                            contentColor          = Color.Black,
                            focusedContainerColor = Color(0xFF64FFDA),
                            focusedContentColor   = Color.Black
                        )
                    ) { Text("No") }
                }
            }
        }
    }
}
