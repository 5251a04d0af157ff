/*
 * Shows a full-screen TV dialog that lets the user search TMDB for the movie or series that a
 * MediaItem should be linked to, then confirm one candidate before it is handed back through
 * onSelect. CorrectMetadataDialog owns all state: the query, the Movies/Series tab, the running
 * search job, the result list and the candidate waiting for confirmation. It passes values and
 * callbacks down to the stateless CorrectMetadataSearchControls. A search runs automatically when
 * the dialog opens and again on Search, voice input or the empty-result shortcut, and a loading,
 * empty or list view is picked from isSearching and resultsList. Choosing a row opens
 * MetadataConfirmationSubDialog over the panel; confirming calls onSelect first and onDismiss
 * after it.
 */
package com.melritix.flipegramtv.ui.components

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Entry point for the correction flow. The caller supplies the item whose title seeds the first
 * search, gets the confirmed TMDB production through onSelect, and must remove the dialog in
 * onDismiss, because this composable never hides itself. After a confirmation, onSelect always
 * runs before onDismiss, so the caller can store the choice before it tears the dialog down.
 */
@Composable
fun CorrectMetadataDialog(
    item: MediaItem,
    onSelect: (TmdbProductionDetails) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept in remember so that recompositions reuse one repository instance instead of building a
    // new one each time the dialog redraws.
    val repository = remember { TmdbRepository() }
    // Starts as true so the loading view is shown before the first automatic search, launched from
    // the LaunchedEffect below, has produced anything.
    var isSearching by remember { mutableStateOf(true) }
    // Emptied at the start of every search and replaced only by a finished response, so a
    // non-empty list always belongs to the most recent search that completed.
    var resultsList by remember { mutableStateOf<List<TmdbProductionDetails>>(emptyList()) }
    // Holds the last launched search coroutine so performSearch can cancel it before starting
    // another. This keeps a slow older response from overwriting newer results.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    
    // Tipo de elemento para buscar (película o serie)
    var isSearchingSeries by remember { mutableIntStateOf(0) } // 0 = Películas, 1 = Series
    
    // Producción pendiente de confirmar
    var pendingConfirmTitle by remember { mutableStateOf<TmdbProductionDetails?>(null) }
    // The sub-dialog is shown only while this flag is true and pendingConfirmTitle is non-null.
    // openConfirmation sets both, and each way of closing clears at least one of them.
    var showConfirmDialog by remember { mutableStateOf(false) }
    // Shared with the result LazyColumn so that performSearch can move the list back to its first
    // row.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Attached to the text field of whichever copy of the search controls is on screen. It is the
    // target of the automatic focus request after results arrive.
    val focusRequester = remember { FocusRequester() }
    val tabMovies = remember { FocusRequester() }
    val searchBtn = remember { FocusRequester() }
    val tabSeries = remember { FocusRequester() }
    // Bound only to the disabled hint button, which exists only while the query is longer than 25
    // characters. Focus links from the text field, the Search button and the Movies tab point here
    // only under that same condition.
    val infoBtn = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Set to true by any keystroke and back to false by Search. While it is true, the first Back
    // press closes the keyboard rather than the dialog.
    var isEditing by remember { mutableStateOf(false) }
    // True from the moment voice input starts until it returns a result or an error. It only
    // changes the look of the microphone button.
    var listening by remember { mutableStateOf(false) }

    // Keyed on the title, so the parse runs once per item instead of on every recomposition.
    val parsed = remember(item.title) { TitleParser.parse(item.title) }
    // Uses the parsed clean title only when it has more than two characters. For example, a
    // cleanTitle of "Up", with length 2, falls back to cleanMovieTitle on the raw title instead.
    val initialQuery = remember(parsed, item.title) {
        val cleanQ = if (parsed.cleanTitle.length > 2) parsed.cleanTitle else TitleParser.cleanMovieTitle(item.title)
        // Removes every character in the Unicode symbol categories (other, modifier, math and
        // currency) plus surrogate code units. An emoji or a currency sign in a file name
        // therefore never reaches the query. For example, "Matrix 🎬" becomes "Matrix".
        cleanQ.replace(Regex("[\\p{So}\\p{Sk}\\p{Sm}\\p{Sc}\\p{Cs}\\uD800-\\uDFFF]"), "").trim()
    }
    // Keyed on item.title, so the editable query resets to the new initial query whenever a
    // different title is shown. Within one item it keeps whatever the user typed.
    var searchQuery by remember(item.title) { mutableStateOf(initialQuery) }
    // Búsqueda remota en TMDB según la pestaña activa
    val performSearch: (String) -> Unit = remember(scope, repository) {
        { query ->
            val cleaned = query.trim()
            // A blank or all-space query does nothing at all: the state is untouched, no job is
            // cancelled and the current view stays as it is.
            if (cleaned.isNotEmpty()) {
                // Setting isSearching and clearing the list together switches the UI to the
                // loading branch at once. This happens before any network work starts.
                isSearching = true
                resultsList = emptyList()
                // The new results start from the top, not at the old list's scroll offset.
                listState.requestScrollToItem(0)
                // Cancelling first means at most one search job is live. The cancelled job ends in
                // CancellationException, which the catch blocks below rethrow, so it neither
                // writes results nor shows a toast.
                searchJob?.cancel()
                // The tab is read when the lambda is called, not when it was remembered, because
                // isSearchingSeries is a state-backed delegate. Switching tabs and then searching
                // therefore queries the new tab even though the lambda itself is never rebuilt.
                if (isSearchingSeries == 1) {
                    // Búsqueda de Series
                    searchJob = scope.launch {
                        try {
                            val response = repository.searchSeriesMultiple(cleaned)
                            resultsList = response
                            isSearching = false
                        } catch (e: Exception) {
                            // Cancellation from a newer search, or from the composition scope
                            // ending when the dialog leaves, must propagate rather than count as a
                            // network failure. Any other exception shows a short toast and ends
                            // loading with an empty list, which leads to the "no results" view.
                            if (e is CancellationException) throw e
                            android.widget.Toast.makeText(context, "No se pudo conectar con TMDB", android.widget.Toast.LENGTH_SHORT).show()
                            isSearching = false
                        }
                    }
                } else {
                    // Búsqueda de Películas
                    searchJob = scope.launch {
                        try {
                            // Movie queries go through a second cleaning pass. If that pass yields
                            // a blank string, the trimmed query is sent unchanged. Series queries
                            // skip this pass.
                            val cleanTitle = TitleParser.cleanMovieTitle(cleaned).ifBlank { cleaned }
                            val response = repository.searchMovieMultiple(cleanTitle)
                            resultsList = response
                            isSearching = false
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            android.widget.Toast.makeText(context, "No se pudo conectar con TMDB", android.widget.Toast.LENGTH_SHORT).show()
                            isSearching = false
                        }
                    }
                }
            }
        }
    }

    // Abre el sub-diálogo de confirmación para la producción elegida
    val openConfirmation: (TmdbProductionDetails) -> Unit = remember(scope, repository) {
        { candidate ->
            scope.launch {
                // Both values are needed, because the sub-dialog is drawn only when the flag is
                // true and the candidate is non-null.
                pendingConfirmTitle = candidate
                showConfirmDialog = true
            }
        }
    }

    // Al montar el componente, ejecutar la primera búsqueda automática
    LaunchedEffect(item) {
        // Keyed on the item, so the first search runs when the dialog enters composition and runs
        // again if a different item is passed in. It always uses the cleaned initial query, not
        // the text the user typed.
        performSearch(initialQuery)
    }

    // Re-runs each time a new result list is assigned. In both search branches the list and
    // isSearching = false are written one after the other with no suspension between them, so by
    // the time this effect runs the loading flag is already false and focus moves to the text
    // field.
    LaunchedEffect(resultsList) {
        if (resultsList.isNotEmpty() && !isSearching) {
            // requestFocus throws if the requester is not attached to a node yet. Here a failure
            // is swallowed and focus is simply left where it was.
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
                // Ignorar
            }
        }
    }

    // usePlatformDefaultWidth = false lets the content cover the whole screen. Outside clicks
    // never dismiss the dialog, so it can close only through Back or the confirmation path.
    Dialog(onDismissRequest = onDismiss, properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = true, dismissOnClickOutside = false)) {
        // Back is handled in three steps, and only the first that applies runs: leave text
        // editing, then drop a pending candidate, then close the whole dialog. So two presses are
        // needed to leave while typing.
        BackHandler {
            // Hiding the keyboard on its own would leave focus in the text field. Moving it to the
            // Search button gives the D-pad a target outside the field. The request is wrapped in
            // try/catch because the button may not be attached.
            if (isEditing) {
                keyboardController?.hide()
                isEditing = false
                try {
                    searchBtn.requestFocus()
                } catch (e: Exception) {}
                return@BackHandler
            }
            // Clearing only the candidate is enough to hide the sub-dialog, because its condition
            // also needs a non-null candidate. showConfirmDialog stays true until the next
            // candidate is opened.
            if (pendingConfirmTitle != null) {
                pendingConfirmTitle = null
                return@BackHandler
            }
            onDismiss()
        }
        // A spoken result replaces the query and searches right away with the current tab,
        // skipping the Search button. An error only resets the microphone state and shows a toast;
        // the query is left untouched.
        val openVoiceInput: () -> Unit = remember(context) {
            {
                listening = true
                SpeechToTextUtil.startVoiceInput(
                    context = context,
                    onResult = { spoken ->
                        listening = false
                        searchQuery = spoken
                        performSearch(spoken)
                    },
                    onError = {
                        listening = false
                        android.widget.Toast.makeText(
                            context,
                            "No se pudo capturar el audio",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    },
                    onFocusAfterClose = { infoBtn.requestFocus() }
                )
            }
        }
        // Empties the query and the results and sets isSearching, which returns the panel to the
        // loading branch. No search is launched, because performSearch ignores an empty query. The
        // panel stays in that state until the user types and presses Search or uses voice input.
        val clearQuery: () -> Unit = remember { { searchQuery = ""; isSearching = true; resultsList = emptyList() } }

        // A dark backdrop over the whole screen. The empty click handler consumes taps so they do
        // not fall through to anything underneath.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.90f))
                .clickable(onClick = {}),
            contentAlignment = Alignment.Center
        ) {
            // A fixed 640 by 520 dp panel. Everything else, including the confirmation sub-dialog,
            // is laid out inside it.
            Box(
                modifier = Modifier
                    .width(640.dp)
                    .height(520.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFF0A0E17))
                    .border(2.dp, Color(0xFF00E5FF).copy(alpha = 0.85f), RoundedCornerShape(18.dp))
                    .padding(28.dp, 22.dp)
            ) {
                // The panel's column holds two children: the scrolling search content, and the
                // confirmation sub-dialog when one is open.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    // Takes the height left over in the panel and scrolls on its own, so the
                    // header and controls can still be reached when the content grows.
                    Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                        // Header del buscador
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "🔍", color = Color.White, fontSize = 24.sp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "¿Asociar a esta producción?",
                                color = Color.White,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        

                        Spacer(modifier = Modifier.height(14.dp))

                    // Each of the three branches calls CorrectMetadataSearchControls from its own
                    // call site. Compose treats them as separate instances, so moving from loading
                    // to results or to empty rebuilds the controls, resets their remembered focus
                    // highlight and attaches focusRequester to a new text field.
                    if (isSearching) {
                        // Carga
                        CorrectMetadataSearchControls(
                            searchQuery = searchQuery,
                            onSearchQueryChange = { searchQuery = it; isEditing = true },
                            focusRequester = focusRequester,
                            searchBtn = searchBtn,
                            infoBtn = infoBtn,
                            moviesFocusRequester = tabMovies,
                            seriesFocusRequester = tabSeries,
                            isSearchingSeries = isSearchingSeries,
                            onSeriesChange = { isSearchingSeries = it },
                            onSearch = { isEditing = false; performSearch(searchQuery) },
                            onClear = clearQuery,
                            onVoiceSearch = openVoiceInput,
                            isListening = listening,
                            isQueryLong = searchQuery.length > 25,
                            modifier = Modifier.padding(bottom = 12.dp)
                        )
                        // Loading panel. Its text follows the active tab, which may already have
                        // been switched while the previous search was still running.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.04f))
                                .border(2.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                                .padding(16.dp, 24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = Color(0xFF4FC3FF),
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (isSearchingSeries == 1) "Buscando en TMDB las mejores coincidencias de series..." else "Buscando en TMDB las mejores coincidencias de películas...",
                                    color = Color.White.copy(alpha = 0.85f),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    } else {
                        // Reached only once loading has ended. This covers both a real response
                        // with no entries and a failed request, since both leave the list empty.
                        if (resultsList.isEmpty()) {
                            // No hay resultados encontrados en la pestaña actual
                            CorrectMetadataSearchControls(
                                searchQuery = searchQuery,
                                onSearchQueryChange = { searchQuery = it; isEditing = true },
                                focusRequester = focusRequester,
                                searchBtn = searchBtn,
                                infoBtn = infoBtn,
                                moviesFocusRequester = tabMovies,
                                seriesFocusRequester = tabSeries,
                                isSearchingSeries = isSearchingSeries,
                                onSeriesChange = { isSearchingSeries = it },
                                onSearch = { isEditing = false; performSearch(searchQuery) },
                                onClear = clearQuery,
                                onVoiceSearch = openVoiceInput,
                                isListening = listening,
                                isQueryLong = searchQuery.length > 25,
                                modifier = Modifier.padding(bottom = 12.dp)
                            )
                            // The message is itself a clickable shortcut to the other tab. On
                            // Series it switches to Movies and searches again, and on Movies it
                            // does the reverse, always with the current query text.
                            Text(
                                text = if (isSearchingSeries == 1) "No se hallaron series con ese nombre." else "No se hallaron películas con ese nombre.",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (isSearchingSeries == 1) Modifier.clip(RoundedCornerShape(12.dp))
                                            .background(Color(0xFF1A1125))
                                            .border(1.dp, Color(0xFFBB00FF), RoundedCornerShape(6.dp))
                                            .clickable {
                                                // The tab must change before performSearch runs,
                                                // because that lambda reads the tab at call time to
                                                // choose which repository method to use.
                                                isSearchingSeries = 0
                                                performSearch(searchQuery)
                                            }
                                            .padding(12.dp)
                                        else Modifier.clip(RoundedCornerShape(12.dp))
                                            .background(Color(0xFF0B1A2B))
                                            .border(1.dp, Color(0xFF00E5FF), RoundedCornerShape(6.dp))
                                            .clickable {
                                                isSearchingSeries = 1
                                                performSearch(searchQuery)
                                            }
                                            .padding(12.dp)
                                    ),
                                textAlign = TextAlign.Center
                            )

                        } else {
                            // Lista de candidatos encontrados en TMDB
                            CorrectMetadataSearchControls(
                                searchQuery = searchQuery,
                                onSearchQueryChange = { searchQuery = it; isEditing = true },
                                focusRequester = focusRequester,
                                searchBtn = searchBtn,
                                infoBtn = infoBtn,
                                moviesFocusRequester = tabMovies,
                                seriesFocusRequester = tabSeries,
                                isSearchingSeries = isSearchingSeries,
                                onSeriesChange = { isSearchingSeries = it },
                                onSearch = { isEditing = false; performSearch(searchQuery) },
                                onClear = clearQuery,
                                onVoiceSearch = openVoiceInput,
                                isListening = listening,
                                isQueryLong = searchQuery.length > 25,
                                modifier = Modifier.padding(bottom = 12.dp)
                            )
                            // Uses the shared listState, so performSearch can scroll back to the
                            // first row whenever a new result set is about to replace this one.
                            androidx.compose.foundation.lazy.LazyColumn(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                state = listState
                            ) {
                                // Each result becomes one clickable row. A click does not select
                                // the production directly; it only opens the confirmation
                                // sub-dialog for that candidate.
                                items(resultsList) { movie ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(Color.White.copy(alpha = 0.04f))
                                            .tvSoundFeedback()
                                            .clickable {
                                                openConfirmation(movie)
                                            }
                                            .padding(6.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Miniatura del poster
                                        if (movie.posterUrl.isNotEmpty()) {
                                            // The poster is requested from its URL with a 150 ms
                                            // crossfade and cropped to a small 40 by 60 dp
                                            // thumbnail.
                                            AsyncImage(
                                                model = coil.request.ImageRequest.Builder(context)
                                                    .data(movie.posterUrl)
                                                    .crossfade(150)
                                                    .build(),
                                                contentDescription = null,
                                                contentScale = ContentScale.Crop,
                                                modifier = Modifier
                                                    .size(40.dp, 60.dp)
                                                    .clip(RoundedCornerShape(4.dp))
                                            )
                                        } else {
                                            // Shown when the candidate has no poster URL. It is a
                                            // placeholder of the same size with an emoji that
                                            // depends on whether the result is a series.
                                            Box(
                                                modifier = Modifier
                                                    .size(40.dp, 60.dp)
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(Color.White.copy(alpha = 0.08f)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(
                                                    text = if (movie.isSeries) "📺" else "🎬",
                                                    fontSize = 15.sp
                                                )
                                            }
                                        }
                                        Spacer(modifier = Modifier.width(10.dp))
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                text = movie.title,
                                                color = Color.White,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                            // Shows the year and status joined by a bullet. An
                                            // empty status shows "Terminado", for example "2010 •
                                            // Terminado". The line is tinted differently for
                                            // series and movies.
                                            Text(
                                                text = "${movie.releaseYear} • ${movie.status.ifEmpty { "Terminado" }}",
                                                color = if (movie.isSeries) Color(0xFF00E5FF).copy(alpha = 0.85f) else Color(0xFFFFDD66).copy(alpha = 0.85f),
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold,
                                                maxLines = 1
                                            )
                                        }
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(
                                                imageVector = Icons.Default.Star,
                                                contentDescription = null,
                                                tint = Color(0xFF7CFC9C),
                                                modifier = Modifier.size(10.dp)
                                            )
                                            Spacer(modifier = Modifier.width(2.dp))
                                            // String.format uses the default locale, so a rating
                                            // of 7.456 shows as "7.5" or "7,5" depending on the
                                            // device language.
                                            Text(
                                                text = "%.1f".format(movie.rating),
                                                fontSize = 9.sp,
                                                color = Color(0xFF7CFC9C),
                                                fontWeight = FontWeight.ExtraBold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    }
                    
                    // Sub-diálogo de confirmación
                    if (showConfirmDialog && pendingConfirmTitle != null) {
                        // The candidate is read again when the user confirms rather than captured
                        // earlier. onSelect receives it first, then the flag is cleared and the
                        // outer onDismiss closes the whole dialog. Cancelling clears both values
                        // and returns to the result list.
                        MetadataConfirmationSubDialog(
                            details = pendingConfirmTitle as TmdbProductionDetails,
                            onConfirm = {
                            val details = pendingConfirmTitle as TmdbProductionDetails
                            onSelect(details)
                            showConfirmDialog = false
                            onDismiss()
                        },
                            onDismiss = {
                                showConfirmDialog = false
                                pendingConfirmTitle = null
                            }
                        )
                    }
                } // Cerramos el Column wrapper
            } // Cerramos el Box interior
        } // Cerramos el Box exterior
    }
}
/**
 * The search bar, the optional long-title hint and the Movies/Series tabs. It holds no data of its
 * own, only a focus highlight. Every edit, tab change, clear, voice request and search goes back
 * to the caller through the callbacks. The focus requesters let it wire explicit D-pad links
 * between the field, the buttons and the tabs.
 */
@Composable
private fun CorrectMetadataSearchControls(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    searchBtn: FocusRequester,
    infoBtn: FocusRequester,
    modifier: Modifier = Modifier,
    moviesFocusRequester: FocusRequester? = null,
    seriesFocusRequester: FocusRequester? = null,
    isSearchingSeries: Int,
    onSeriesChange: (Int) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    onVoiceSearch: () -> Unit,
    isListening: Boolean = false,
    isQueryLong: Boolean = false
) {
    // Applies the caller's modifier to the outer column, which the dialog uses to add bottom
    // padding under the controls.
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tracks only whether the text field has focus. It is used to change the field's
            // background and border inside the decoration box.
            var isFocused by remember { mutableStateOf(false) }
            // The Clear and microphone buttons sit inside the decoration box, so they share the
            // field's rounded, highlighted frame. innerTextField is the part that actually holds
            // the editable text.
            BasicTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                textStyle = TextStyle(color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                singleLine = true,
                cursorBrush = SolidColor(Color(0xFFBB00FF)),
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isFocused) Color(0xFF0D0D14) else Color.Black.copy(alpha = 0.4f))
                            .then(if (isFocused) Modifier.border(1.dp, Color(0xFFBB00FF), RoundedCornerShape(6.dp)) else Modifier)
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        innerTextField()
                        Spacer(modifier = Modifier.width(10.dp))
                        // Runs the caller's clear callback. In this dialog that also empties the
                        // results and shows the loading panel.
                        IconButton(
                            onClick = onClear,
                            modifier = Modifier.size(22.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "Limpiar campo",
                                tint = Color(0xFFFF4466),
                                modifier = Modifier.size(14.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        // The background turns red-tinted while isListening is true and cyan
                        // otherwise, so the user can see that voice capture is open.
                        IconButton(
                            onClick = onVoiceSearch,
                            modifier = Modifier
                                .size(22.dp)
                                .background(if (isListening) Color(0xFFFF3355).copy(alpha = 0.25f) else Color(0xFF00E5FF).copy(alpha = 0.18f), RoundedCornerShape(6.dp))
                        ) {
                            Icon(
                                imageVector = Icons.Default.Mic,
                                contentDescription = "Buscar por voz",
                                tint = if (isListening) Color.White else Color(0xFF00E5FF),
                                modifier = Modifier.size(13.dp)
                            )
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { isFocused = it.isFocused }
                    .focusRequester(focusRequester)
                    .focusProperties { down = if (isQueryLong) infoBtn else searchBtn }
            )
            // Down from the search button also leads to the hint row when it is shown. Otherwise
            // it goes on to the tabs below.
            Button(
                onClick = onSearch,
                modifier = Modifier
                    .width(120.dp)
                    .height(36.dp)
                    .focusRequester(searchBtn)
                    .tvSoundFeedback()
                    .focusProperties { down = if (isQueryLong) infoBtn else FocusRequester.Default },
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(6.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = Color(0xFFBB00FF),
                    contentColor = Color.White,
                    focusedContainerColor = Color(0xFFE055FF),
                    focusedContentColor = Color.Black
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text(
                    text = "Buscar",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        // Shown only when the caller passes isQueryLong, which the dialog sets for queries over 25
        // characters. For example, "El señor de los anillos 2001" has 28 characters and shows the
        // hint.
        if (isQueryLong) {
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // A disabled button used as a hint and as a D-pad stop. Its click does nothing,
                // and Up from it returns to the text field.
                Button(
                    onClick = { },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .focusRequester(infoBtn)
                        .focusProperties { up = focusRequester },
                    enabled = false,
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(6.dp)),
                    colors = ButtonDefaults.colors(
                        disabledContainerColor = Color.White.copy(alpha = 0.05f),
                        disabledContentColor = Color.White.copy(alpha = 0.45f)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) {
                    Text(
                        text = "El título es muy largo. Edítalo para mayor eficacia",
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Tab bar. Pressing a tab only reports the new index; it launches no search, so the old
        // results stay on screen until Search is pressed.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left from the Movies tab goes to the hint row when it is present and otherwise uses
            // the default focus search. Right from the Series tab always goes to the Search
            // button.
            val focusStart = if (isQueryLong) infoBtn else FocusRequester.Default
            val focusEnd = searchBtn
            // Movies tab, index 0. It is filled when active or focused. Right moves to the Series
            // tab, or to the Search button if no Series requester was given.
            Button(
                onClick = { onSeriesChange(0) },
                modifier = Modifier
                    .weight(1f)
                    .let { if (moviesFocusRequester != null) it.focusRequester(moviesFocusRequester) else it }
                    .tvSoundFeedback()
                    .focusProperties {
                        up = focusRequester
                        left = focusStart
                        right = seriesFocusRequester ?: focusEnd
                    },
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(0.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = if (isSearchingSeries == 0) Color(0xFFFFDD66) else Color.Transparent,
                    contentColor = if (isSearchingSeries == 0) Color.Black else Color.White.copy(alpha = 0.65f),
                    focusedContainerColor = Color(0xFFFFDD66),
                    focusedContentColor = Color.Black
                ),
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                Text(
                    text = "🍿 Películas",
                    fontSize = 10.sp,
                    fontWeight = if (isSearchingSeries == 0) FontWeight.ExtraBold else FontWeight.Bold
                )
            }

            // Series tab, index 1. It mirrors the Movies tab: Left goes to Movies, or to the same
            // start target when no Movies requester was given, and Right goes to the Search
            // button.
            Button(
                onClick = { onSeriesChange(1) },
                modifier = Modifier
                    .weight(1f)
                    .let { if (seriesFocusRequester != null) it.focusRequester(seriesFocusRequester) else it }
                    .tvSoundFeedback()
                    .focusProperties {
                        up = focusRequester
                        left = moviesFocusRequester ?: focusStart
                        right = focusEnd
                    },
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(0.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = if (isSearchingSeries == 1) Color(0xFF00E5FF) else Color.Transparent,
                    contentColor = if (isSearchingSeries == 1) Color.Black else Color.White.copy(alpha = 0.65f),
                    focusedContainerColor = Color(0xFF00E5FF),
                    focusedContentColor = Color.Black
                ),
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                Text(
                    text = "📺 Series",
                    fontSize = 10.sp,
                    fontWeight = if (isSearchingSeries == 1) FontWeight.ExtraBold else FontWeight.Bold
                )
            }
        }
    }
}

/**
 * A confirmation view for one TMDB candidate. It shows its type, poster, titles, year, duration,
 * rating, genres, director, cast and overview, with CORRECTO and CERRAR buttons. It only reports
 * the choice through onConfirm or onDismiss and never changes any state itself.
 */
@Composable
fun MetadataConfirmationSubDialog(
    details: TmdbProductionDetails,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Two requesters so each button can point at the other for Left and Right, and so the initial
    // focus can be placed on CERRAR.
    val requesterCancel = remember { FocusRequester() }
    val requesterConfirm = remember { FocusRequester() }
    
    // Traer el foco al abrir el diálogo intermedio
    LaunchedEffect(Unit) {
        // Runs once when the sub-dialog appears and puts focus on CERRAR. A stray OK press
        // therefore closes the view instead of confirming the match. A failed request is
        // swallowed.
        try {
            requesterCancel.requestFocus()
        } catch (e: Exception) {
            // Ignorar
        }
    }
    
    // Back here counts as cancel and calls the same onDismiss as the CERRAR button.
    BackHandler {
        onDismiss()
    }

    // Same backdrop and panel size as the main dialog, so the confirmation fully covers the search
    // panel while it is open.
    androidx.compose.foundation.layout.Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.90f))
            .clickable(onClick = {}) // Bloquear toques debajo
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .width(640.dp)
                .height(520.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF13151F))
                .border(2.dp, Color(0xFF00E5FF).copy(alpha = 0.85f), RoundedCornerShape(18.dp))
                .padding(28.dp, 22.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "🔍", fontSize = 24.sp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "¿Asociar a esta producción?",
                                color = Color.White,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                        // Type badge showing SERIE or PELÍCULA, each in its own color, taken from
                        // details.isSeries.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (details.isSeries) Color(0xFF7C3AED) else Color(0xFF0284C7))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = if (details.isSeries) "SERIE" else "PELÍCULA",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Poster
                        Box(
                            modifier = Modifier
                                .width(105.dp)
                                .height(155.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.5.dp, Color(0xFF00E5FF), RoundedCornerShape(10.dp))
                        ) {
                            // The bordered poster frame is always drawn. The image is loaded only
                            // when a URL exists, so a candidate without a poster leaves an empty
                            // frame.
                            if (details.posterUrl.isNotEmpty()) {
                                AsyncImage(
                                    model = coil.request.ImageRequest.Builder(context)
                                        .data(details.posterUrl)
                                        .crossfade(150)
                                        .build(),
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }

                        // General Info
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = details.title,
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The original title is shown only when it is not blank and differs
                            // from the display title. equals is case-sensitive, so "Up" against
                            // "Up" is hidden but "Up" against "UP" is shown.
                            if (details.originalTitle.isNotBlank() && !details.originalTitle.equals(details.title)) {
                                Text(
                                    text = "Original: ${details.originalTitle}",
                                    color = Color.White.copy(alpha = 0.6f),
                                    fontSize = 12.sp
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Year, duration and rating each appear only when they have a
                                // value. A rating of 0.0 or below hides the star entirely instead
                                // of showing "0.0".
                                if (details.releaseYear.isNotEmpty()) {
                                    Text(
                                        text = details.releaseYear,
                                        color = Color(0xFF00E5FF),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                if (details.durationText.isNotEmpty()) {
                                    Text(
                                        text = "•  ${details.durationText}",
                                        color = Color.White.copy(alpha = 0.8f),
                                        fontSize = 13.sp
                                    )
                                }
                                if (details.rating > 0.0) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(
                                            imageVector = Icons.Default.Star,
                                            contentDescription = null,
                                            tint = Color(0xFFFBBF24),
                                            modifier = Modifier.size(13.dp)
                                        )
                                        Spacer(modifier = Modifier.width(3.dp))
                                        Text(
                                            text = "%.1f".format(details.rating),
                                            color = Color(0xFFFBBF24),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                            
                            // At most three genres are shown. For example, ["Drama", "Crimen",
                            // "Misterio", "Suspense"] becomes "Drama • Crimen • Misterio".
                            if (details.genres.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = details.genres.take(3).joinToString(" • "),
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 11.sp
                                )
                            }

                            // Shown only when a director name is present. The value is printed as
                            // given, after the "Director:" label.
                            if (details.director.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = "Director: ${details.director}",
                                    color = Color.White.copy(alpha = 0.85f),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }

                            // Shows the first four cast names separated by commas, on one line,
                            // with an ellipsis when they are too wide.
                            if (details.cast.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(
                                    text = "Reparto: " + details.cast.take(4).joinToString(", "),
                                    color = Color.White.copy(alpha = 0.65f),
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // An empty overview is replaced by a fixed message. Long text is cut after
                    // four lines.
                    Text(
                        text = if (details.overview.isEmpty()) "Sin descripción disponible para esta producción." else details.overview,
                        color = Color.White.copy(alpha = 0.80f),
                        fontSize = 12.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 17.sp
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Buttons are ordered CORRECTO then CERRAR, and the explicit Right/Left links let
                // the D-pad move between them even though focus starts on CERRAR.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Calls onConfirm. In the main dialog that hands the candidate to onSelect and
                    // then closes the whole correction flow.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .focusRequester(requesterConfirm)
                            .focusProperties { right = requesterCancel }
                            .tvSoundFeedback(),
                        shape = ButtonDefaults.shape(shape = RoundedCornerShape(10.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = Color(0xFF262938),
                            contentColor = Color.White.copy(alpha = 0.85f),
                            focusedContainerColor = Color(0xFF00E5FF),
                            focusedContentColor = Color.Black
                        )
                    ) {
                        Text(
                            text = "CORRECTO",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }

                    // Calls the same onDismiss as Back, which returns to the result list without
                    // selecting anything.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .focusRequester(requesterCancel)
                            .focusProperties { left = requesterConfirm }
                            .tvSoundFeedback(),
                        shape = ButtonDefaults.shape(shape = RoundedCornerShape(10.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = Color(0xFF00E5FF),
                            contentColor = Color.Black,
                            focusedContainerColor = Color(0xFF64FFDA),
                            focusedContentColor = Color.Black
                        )
                    ) {
                        Text(
                            text = "CERRAR",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
    }
}
