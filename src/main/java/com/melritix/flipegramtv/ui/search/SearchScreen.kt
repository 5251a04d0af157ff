/*
 * Builds a TV search screen that filters a catalog of media items as the user types or speaks, and
 * shows matches in a D-pad navigable grid of poster cards. SearchScreen flattens the categories
 * into one list with no repeated ids. It runs filterCatalog off the main thread whenever the
 * query, filter or list changes, or uses results handed in by the caller instead. Pending-focus
 * flags pass D-pad focus between the search pill, its inner text field, the filter chips and the
 * grid, because a focus request only succeeds once its target is composed and focusable.
 * SearchResultCard draws one result and prefers a remote image over a locally cached thumbnail
 * file, while normalizeForSearch strips accents and case so that matching is a plain substring
 * test.
 */
package com.melritix.flipegramtv.ui.search

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.SoundEffectConstants
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.ui.theme.TeveBackground
import com.melritix.flipegramtv.ui.theme.TevePurpleLight
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveTextSecondary
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Search screen over the synced catalog, with filter chips and voice input. */
@Composable
fun SearchScreen(
    categories: List<MediaCategory>,
    profile: UserProfile,
    onItemClick: (MediaItem) -> Unit,
    onBack: () -> Unit,
    isSyncing: Boolean = false,
    lastSelectedItemId: String? = null,
    lastSelectedIndex: Int? = null,
    lastSelectedTitle: String? = null,
    focusRestoreKey: Int = 0,
    initialQuery: String? = null,
    onQueryChanged: (String) -> Unit = {},
    initialFilter: String? = null,
    onFilterChanged: (String) -> Unit = {},
    catalogVersion: Int = 0,
    onResultFocused: (MediaItem) -> Unit = {},
    providedResults: List<MediaItem>? = null,
    modifier: Modifier = Modifier
) {
    // While this composable is in composition, the system back action calls onBack. While the
    // inner text field has focus, its own preview handler consumes Key.Back first, so that press
    // only ends editing.
    BackHandler { onBack() }

    // rememberSaveable keeps the text across configuration changes and saved-state restores.
    // initialQuery only seeds the first composition, and later changes to that argument are
    // ignored, so the caller follows the live text through onQueryChanged.
    var query by rememberSaveable { mutableStateOf(initialQuery ?: "") }
    // The saved filter is found by matching initialFilter against the enum names, which is the
    // same string onFilterChanged reports. A null or unknown name falls back to ALL, and the match
    // is case-sensitive: "YEAR" selects YEAR, but "year" gives ALL.
    var filter by rememberSaveable {
        mutableStateOf(SearchFilter.values().firstOrNull { it.name == initialFilter } ?: SearchFilter.ALL)
    }
    // Plain remember, so an open PRO dialog is not restored after recreation.
    var showVipDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val view = LocalView.current
    val keyboardController = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // Targets the inner BasicTextField, which can only take focus while isEditing is true.
    val searchFieldFocusRequester = remember { FocusRequester() }
    // Targets the outer pill Box. It is the default landing spot for focus on entry, after Search
    // or Back in the field, and when restoring focus fails.
    val searchBarFocusRequester = remember { FocusRequester() }
    // Attached only to the first card of the grid. It is the common target of a Down press from
    // the pill, the field and the chips.
    val resultsFocusRequester = remember { FocusRequester() }
    val gridState = rememberLazyGridState()
    // True from a click or center press on the pill until the field loses focus or Down, Back or
    // the IME Search action ends editing. It decides which of the pill and the field may hold
    // focus.
    var isEditing by remember { mutableStateOf(false) }
    // Set when Down is pressed while the catalog is still loading and there is nothing to focus.
    // The effect further down moves focus to the grid once results appear.
    var pendingResultsFocus by remember { mutableStateOf(false) }
    // Set when Down leaves the field with no results. The pill cannot take focus until
    // isEditing=false has recomposed, so the request is deferred to an effect.
    var pendingPillFocus by remember { mutableStateOf(false) }
    // Id of the card that should take focus after a restore scroll. Each card compares it with its
    // own id and clears it once focused.
    var pendingFocusItemId by remember { mutableStateOf<String?>(null) }
    // Becomes true after the first local search has assigned its value, and is never reset. The
    // focus restore effect is keyed on it so that it can re-run once there are results to search.
    var localSearchDone by remember { mutableStateOf(false) }

    // Voice input: the first recognized phrase becomes the query
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // EXTRA_RESULTS is ordered by recognizer confidence, so the first entry is the most
            // likely phrase. A missing list or a blank phrase leaves the current query untouched.
            val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (!spoken.isNullOrBlank()) {
                // Writing query restarts the produceState search below, as typing does.
                query = spoken
                onQueryChanged(spoken)
            }
        }
    }

    // A Unit key runs once each time the screen enters composition. The pill, not the field, gets
    // the first focus, so arriving on the screen does not pop up the keyboard.
    LaunchedEffect(Unit) {
        searchBarFocusRequester.requestFocus()
    }

    // Passed to remember beside the categories list as a second key, so the flattened list is
    // rebuilt when the total item count changes.
    val totalItemCount = categories.sumOf { it.items.size }
    // Flattens in category order, and distinctBy keeps the first item for each id. For example,
    // categories A={1,2} and B={2,3} give [1,2,3], with item 2 taking its place from A.
    val allItems = remember(categories, totalItemCount) {
        val items = mutableListOf<MediaItem>()
        categories.forEach { category -> items.addAll(category.items) }
        items.distinctBy { it.id }
    }

    // produceState cancels and restarts this block whenever query, filter or allItems changes, so
    // only the latest keystroke's search can assign a value. Running on Dispatchers.Default keeps
    // scanning a large catalog off the UI thread. While providedResults is set, the block does
    // nothing and the value stays where it was.
    val searchedItems by produceState(initialValue = emptyList<MediaItem>(), query, filter, allItems) {
        if (providedResults == null) {
            value = withContext(Dispatchers.Default) { filterCatalog(allItems, query, filter) }
            // Set after the value assignment, so a waiting focus restore sees real results. An
            // empty query also sets it, because filterCatalog returns an empty list at once.
            localSearchDone = true
        }
    }

    // Picks the source shown. A blank query always shows nothing. Caller results pass through
    // unchanged under ALL but are filtered again locally for other filters, so ten provided items
    // with filter YEAR and query "2019" keep only those whose year contains 2019. Otherwise the
    // local search result is used.
    val results = remember(searchedItems, providedResults, query, filter) {
        if (query.isBlank()) {
            emptyList()
        } else if (providedResults != null) {
            if (filter == SearchFilter.ALL) providedResults else filterCatalog(providedResults, query, filter)
        } else {
            searchedItems
        }
    }

    // Moves focus to the results once they arrive after a pending request
    LaunchedEffect(results.size, pendingResultsFocus) {
        // results.size is a key, so the effect re-runs when results arrive after a Down press
        // during loading. The flag is cleared only once there is something to focus, so an empty
        // update keeps waiting.
        if (pendingResultsFocus && results.isNotEmpty()) {
            resultsFocusRequester.requestFocus()
            pendingResultsFocus = false
        }
    }

    // The pill takes focus once it is focusable again, after edit mode ends.
    LaunchedEffect(isEditing, pendingPillFocus) {
        // The pill uses focusable(enabled = !isEditing), so a request made in the same key event
        // that ends editing would find it unfocusable. Waiting for the recomposition where
        // isEditing is false lets the request land.
        if (!isEditing && pendingPillFocus) {
            pendingPillFocus = false
            searchBarFocusRequester.requestFocus()
        }
    }

    // Restores focus on the last selected result when coming back to this screen
    LaunchedEffect(focusRestoreKey, localSearchDone) {
        // A key of zero or below means no return from a selected item, so there is nothing to
        // restore. The caller raises the key to ask for a new restore.
        if (focusRestoreKey <= 0) return@LaunchedEffect
        // Locally computed results are awaited until the first search has finished.
        if (providedResults == null && query.isNotBlank() && !localSearchDone) return@LaunchedEffect
        // An id or title match wins over the stored index, so an item that moved from index 7 to 3
        // after a resync is found at 3. With no match, lastSelectedIndex 7 is used if the list
        // still has that many items.
        val index = results.indexOfFirst { it.id.toString() == lastSelectedItemId || it.title == lastSelectedTitle }
            .takeIf { it >= 0 } ?: lastSelectedIndex
        // An index outside the current results, including any index when results are empty, sends
        // focus back to the pill instead.
        if (index != null && index in results.indices) {
            // scrollToItem suspends until the grid has laid out that position. This makes sure the
            // card is composed, so its own effect can take focus; asking for focus directly could
            // target a card the lazy grid has not created.
            gridState.scrollToItem(index)
            // Focus is handed off through state, because only the card holds its own
            // FocusRequester.
            pendingFocusItemId = results[index].id.toString()
        } else {
            searchBarFocusRequester.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TeveBackground)
            .padding(horizontal = 40.dp, vertical = 24.dp)
    ) {
        // --- TOP BROWSER BAR (Back Arrow + Search Field) ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Focus state here only drives the button's colors and border.
            var isBackFocused by remember { mutableStateOf(false) }

            // Back button
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (isBackFocused) TevePurplePrimary else Color(0xFF1E202E))
                    .border(
                        1.dp,
                        if (isBackFocused) Color.White else Color.White.copy(alpha = 0.15f),
                        CircleShape
                    )
                    .onFocusChanged { isBackFocused = it.isFocused }
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                // The back button has no key handler of its own. clickable supplies D-pad center
                // and Enter activation.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Volver",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }

            // Tracks focus on the pill container. isFieldFocused below tracks the inner field,
            // which holds focus while editing.
            var isSearchBarFocused by remember { mutableStateOf(false) }
            var isFieldFocused by remember { mutableStateOf(false) }
            // Combining both keeps the pill looking active while the user types inside it.
            val highlighted = isSearchBarFocused || isFieldFocused

            // Search input pill: focusing it does not open the keyboard until it is clicked
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(if (highlighted) 0xFF222234 else 0xFF141420))
                    .border(
                        if (highlighted) 2.dp else 1.dp,
                        if (highlighted) TevePurpleLight else Color.White.copy(alpha = 0.15f),
                        RoundedCornerShape(24.dp)
                    )
                    .focusRequester(searchBarFocusRequester)
                    .onFocusChanged {
                        // Focus coming back to the pill always ends edit mode, which also makes
                        // the inner field unfocusable again.
                        isSearchBarFocused = it.isFocused
                        if (it.isFocused) isEditing = false
                    }
                    .focusable(enabled = !isEditing)
                    .clickable {
                        // isEditing is set before the request because the field's focusProperties
                        // only allow focus while it is true. The keyboard is then shown
                        // explicitly, since taking focus alone is not relied on to open it.
                        isEditing = true
                        searchFieldFocusRequester.requestFocus()
                        keyboardController?.show()
                    }
                    .onPreviewKeyEvent { event ->
                        if (isEditing || event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) {
                            // Only a Down key-down outside edit mode is handled here. Other keys,
                            // key-ups, and any key while editing go on to the field and the normal
                            // dispatch.
                            false
                        } else if (results.isNotEmpty()) {
                            // With results, Down jumps straight to the first card, skipping the
                            // chips row that geometric focus search would reach first, and the
                            // event is consumed.
                            resultsFocusRequester.requestFocus()
                            true
                        } else {
                            // With no results, default focus movement still runs (false is
                            // returned). If the catalog is still loading, focus will also jump to
                            // the grid once results appear.
                            if (isSyncing || allItems.isEmpty()) pendingResultsFocus = true
                            false
                        }
                    }
                    .onKeyEvent { event ->
                        if (!isEditing && event.type == KeyEventType.KeyUp &&
                            (event.key == Key.DirectionCenter || event.key == Key.Enter)
                        ) {
                            // Acts on key-up and consumes the event, entering edit mode the same
                            // way as a click does.
                            isEditing = true
                            searchFieldFocusRequester.requestFocus()
                            keyboardController?.show()
                            true
                        } else {
                            false
                        }
                    }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Icon, field and optional clear button share one row, and the field takes the
                // remaining width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Buscar",
                        modifier = Modifier.size(20.dp),
                        tint = if (highlighted) Color.White else Color.Gray
                    )
                    Spacer(modifier = Modifier.width(12.dp))

                    // Each edit updates local state and reports to the caller, which restarts the
                    // search.
                    BasicTextField(
                        value = query,
                        onValueChange = {
                            query = it
                            onQueryChanged(it)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusProperties { canFocus = isEditing }
                            .focusRequester(searchFieldFocusRequester)
                            .onFocusChanged {
                                // Any loss of field focus ends edit mode, for example after a
                                // touch or another handler moves focus elsewhere. This keeps
                                // isEditing from staying true with no focused field.
                                isFieldFocused = it.isFocused
                                if (!it.isFocused) isEditing = false
                            }
                            // Seen before the field's own cursor keys, which would take Down.
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Only Down and Back are taken over. Left, Right and all other
                                // keys keep their normal text-field behavior.
                                when (event.key) {
                                    Key.DirectionDown -> {
                                        // Down always leaves the field and is always consumed, so
                                        // the cursor never gets a chance to move.
                                        keyboardController?.hide()
                                        isEditing = false
                                        // With results, focus goes to the first card. Without
                                        // them, focus returns to the pill after recomposition, and
                                        // if loading is in progress the grid takes focus later.
                                        if (results.isNotEmpty()) {
                                            resultsFocusRequester.requestFocus()
                                        } else {
                                            if (isSyncing || allItems.isEmpty()) pendingResultsFocus = true
                                            pendingPillFocus = true
                                        }
                                        true
                                    }
                                    Key.Back -> {
                                        // Back is consumed here, so it returns to the pill instead
                                        // of reaching BackHandler and leaving the screen.
                                        keyboardController?.hide()
                                        isEditing = false
                                        searchBarFocusRequester.requestFocus()
                                        true
                                    }
                                    else -> false
                                }
                            },
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        keyboardOptions = KeyboardOptions(
                            imeAction = androidx.compose.ui.text.input.ImeAction.Search
                        ),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                keyboardController?.hide()
                                isEditing = false
                                searchBarFocusRequester.requestFocus()
                            }
                        ),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder only shows for an empty query, and its wording
                                // changes when edit mode begins.
                                if (query.isEmpty()) {
                                    Text(
                                        if (isEditing) "Escribe para buscar..." else "Buscar películas y series",
                                        color = if (highlighted) Color.LightGray else Color.Gray,
                                        fontSize = 16.sp
                                    )
                                }
                                // The inner text field must be called from decorationBox, or
                                // neither text nor cursor is drawn.
                                innerTextField()
                            }
                        }
                    )

                    // The clear button exists only when there is text. Its remembered focus state
                    // belongs to this branch and resets each time the button reappears.
                    if (query.isNotEmpty()) {
                        var isClearFocused by remember { mutableStateOf(false) }
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(if (isClearFocused) Color.White.copy(alpha = 0.2f) else Color.Transparent)
                                .onFocusChanged { isClearFocused = it.isFocused }
                                .clickable {
                                    // An empty query makes results empty at once through the blank
                                    // check, so the screen goes back to the initial prompt without
                                    // waiting for the search.
                                    query = ""
                                    onQueryChanged("")
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "Limpiar",
                                modifier = Modifier.size(18.dp),
                                tint = Color.LightGray
                            )
                        }
                    }
                }
            }

            // Voice Mic indicator action
            var isVoiceFocused by remember { mutableStateOf(false) }
            // The voice button starts the platform speech recognizer, and the recognized text
            // comes back through voiceLauncher.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (isVoiceFocused) Color(0xFF00E5FF) else Color(0xFF1E202E))
                    .border(
                        1.dp,
                        if (isVoiceFocused) Color.White else Color(0xFF00E5FF).copy(alpha = 0.4f),
                        CircleShape
                    )
                    .onFocusChanged { isVoiceFocused = it.isFocused }
                    .clickable {
                        // Free-form language model, with a prompt shown by the recognizer while it
                        // listens.
                        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            putExtra(RecognizerIntent.EXTRA_PROMPT, "Habla para buscar en este catálogo...")
                        }
                        // Devices with no speech recognizer throw ActivityNotFoundException. A
                        // short toast then says voice search is not available.
                        try {
                            // The result is delivered to the launcher callback above, not returned
                            // here.
                            voiceLauncher.launch(intent)
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(context, "Búsqueda por voz no disponible en este dispositivo", Toast.LENGTH_SHORT).show()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The mic is drawn as an emoji rather than an icon.
                Text("🎤", fontSize = 20.sp)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // --- FILTER CHIPS ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Filtros:",
                color = Color.Gray,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )

            // The chip order follows the declaration order of SearchFilter.
            SearchFilter.values().forEach { option ->
                val isSelected = filter == option
                val isVipOption = option.isVipOnly
                // Keyed by option, so each chip keeps its own focus flag.
                var isChipFocused by remember(option) { mutableStateOf(false) }
                // The focused chip grows to 110% over 150 ms. The label is used for animation
                // tooling.
                val chipScale by animateFloatAsState(
                    targetValue = if (isChipFocused) 1.1f else 1.0f,
                    animationSpec = tween(durationMillis = 150, easing = FastOutSlowInEasing),
                    label = "chipScale_${option.name}"
                )

                // scale is applied first, so the clip, background and border grow with the chip.
                Box(
                    modifier = Modifier
                        .scale(chipScale)
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            when {
                                // Focus styling takes precedence over selection, so a selected
                                // chip under focus still shows white with a cyan border.
                                isChipFocused -> Color.White
                                isSelected -> TevePurplePrimary.copy(alpha = 0.65f)
                                else -> Color(0xFF181824)
                            }
                        )
                        .border(
                            width = if (isChipFocused) 3.dp else 1.dp,
                            color = when {
                                isChipFocused -> Color(0xFF00E5FF)
                                isSelected -> TevePurpleLight
                                // A gold border marks PRO-only options only when they are neither
                                // focused nor selected.
                                isVipOption -> Color(0xFFFFD700).copy(alpha = 0.35f)
                                else -> Color.White.copy(alpha = 0.08f)
                            },
                            shape = RoundedCornerShape(18.dp)
                        )
                        .focusProperties {
                            // With results, Down from any chip goes to the first card. Without
                            // results, default geometric focus search applies.
                            if (results.isNotEmpty()) down = resultsFocusRequester
                        }
                        .onFocusChanged { isChipFocused = it.isFocused }
                        .clickable {
                            // The click sound is played by hand for both the click and key paths.
                            view.playSoundEffect(SoundEffectConstants.CLICK)
                            // A locked option opens the PRO dialog and leaves the current filter
                            // and the caller's saved value unchanged.
                            if (option.isVipOnly && !profile.canAccessVipFeatures) {
                                showVipDialog = true
                            } else {
                                // Changing filter restarts the local search, or refilters provided
                                // results.
                                filter = option
                                onFilterChanged(option.name)
                            }
                        }
                        .onKeyEvent { event ->
                            if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                                if (event.type == KeyEventType.KeyUp) {
                                    view.playSoundEffect(SoundEffectConstants.CLICK)
                                    if (option.isVipOnly && !profile.canAccessVipFeatures) {
                                        showVipDialog = true
                                    } else {
                                        filter = option
                                        onFilterChanged(option.name)
                                    }
                                }
                                // Returning true for both event types keeps the press from
                                // bubbling to parent handlers.
                                true
                            } else {
                                false
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (isVipOption) {
                            Text(
                                "⭐ ",
                                color = if (isChipFocused) Color.Black else Color(0xFFFFD700),
                                fontSize = 11.sp,
                                fontWeight = if (isChipFocused) FontWeight.ExtraBold else FontWeight.Normal
                            )
                        }
                        Text(
                            text = option.label,
                            color = when {
                                isChipFocused -> Color.Black
                                isSelected -> Color.White
                                else -> Color.LightGray
                            },
                            fontSize = 13.sp,
                            fontWeight = when {
                                isChipFocused -> FontWeight.ExtraBold
                                isSelected -> FontWeight.Bold
                                else -> FontWeight.Normal
                            }
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // --- RESULTS ---
        when {
            // The branches are checked in order, so a blank query shows the prompt even while
            // syncing. The empty-results view appears only for a non-blank query.
            query.isBlank() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🔍", fontSize = 54.sp)
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            "Busca en tu catálogo de TeVeFLIPE",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The subtitle only changes text with the PRO status. Filters are still
                        // gated by the chips.
                        Text(
                            if (profile.canAccessVipFeatures) {
                                "⭐ Búsqueda PRO activa: Busca títulos, actores, géneros o años en todos tus canales."
                            } else {
                                "Búsqueda comunitaria: Encuentra cualquier película o serie en tus canales activos."
                            },
                            color = Color.Gray,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // Empty results for a non-blank query mean either still loading or a true miss.
            results.isEmpty() -> {
                // No results count as loading while a sync runs or while the catalog is empty. The
                // no-results message appears only when the sync is done and items exist.
                val isLoading = isSyncing || allItems.isEmpty()
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    if (isLoading) {
                        // The infinite transition exists only while this branch is composed, so
                        // the animation stops once results or the no-results view replace it.
                        val spinnerTransition = rememberInfiniteTransition(label = "searchSpinner")
                        val spinnerAngle by spinnerTransition.animateFloat(
                            initialValue = 0f,
                            targetValue = 360f,
                            animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = LinearEasing)),
                            label = "spinnerAngle"
                        )
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Canvas(modifier = Modifier.size(52.dp)) {
                                // A 270 degree arc whose start angle runs from 0 to 360 each
                                // second gives one full spin per second.
                                drawArc(
                                    color = Color(0xFF00E5FF),
                                    startAngle = spinnerAngle,
                                    sweepAngle = 270f,
                                    useCenter = false,
                                    style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round)
                                )
                            }
                            Spacer(modifier = Modifier.height(20.dp))
                            Text(
                                "Sincronizando catálogo con Telegram...",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                "Buscando títulos mientras se cargan los canales...",
                                color = Color.Gray,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        Column(
                            modifier = Modifier.padding(32.dp, 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(RoundedCornerShape(32.dp))
                                    .background(Color(0xFF1E222B)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.Search, null, modifier = Modifier.size(32.dp), tint = Color(0xFF00E5FF))
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                "No se encontraron resultados en tus canales activos",
                                color = Color.White,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Echoes the raw query text, before normalization.
                            Text(
                                "Búsqueda: \"$query\"",
                                color = Color.Gray,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFF151922))
                                    .border(1.dp, Color(0xFF283042), RoundedCornerShape(8.dp))
                                    .padding(16.dp, 10.dp)
                            ) {
                                Text(
                                    "💡 Revisa si tienes más canales disponibles para activar en Ajustes ➔ Canales de Telegram",
                                    color = Color(0xFF00E5FF).copy(alpha = 0.9f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
            else -> {
                // Results list
                Text(
                    "${results.size} resultado(s) encontrado(s)",
                    color = TeveTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                // Adaptive cells fit as many columns of at least 150dp as the width allows,
                // counting the 16dp gaps. A 1000dp width gives (1000+16)/(150+16), which rounds
                // down to 6 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 150.dp),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // No key is given, so grid items are keyed by position, and remembered state
                    // follows the index rather than the item.
                    itemsIndexed(results) { index, item ->
                        val itemFocusRequester = remember { FocusRequester() }
                        // Every composed card runs this effect. Only the card whose id equals
                        // pendingFocusItemId takes focus and clears it, so later restores can set
                        // it again.
                        LaunchedEffect(focusRestoreKey, pendingFocusItemId) {
                            if (pendingFocusItemId != null && pendingFocusItemId == item.id.toString()) {
                                itemFocusRequester.requestFocus()
                                pendingFocusItemId = null
                            }
                        }
                        // The first card carries two requesters. Down presses aim at the shared
                        // one, and focus restore uses the card's own one.
                        SearchResultCard(
                            item = item,
                            modifier = (if (index == 0) Modifier.focusRequester(resultsFocusRequester) else Modifier)
                                .focusRequester(itemFocusRequester),
                            onClick = { onItemClick(item) }
                        )
                    }
                }
            }
        }
    }

    // Shown only when a locked chip is chosen. Both dismissing and the button just hide it.
    if (showVipDialog) {
        Dialog(onDismissRequest = { showVipDialog = false }) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF1E202E))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("⭐", fontSize = 36.sp)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    "Este filtro requiere una cuenta PRO",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(TevePurplePrimary)
                        .clickable { showVipDialog = false }
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                ) {
                    Text("Entendido", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws one poster card that grows and highlights while focused. The image comes from the poster
 * URL, then the backdrop URL, then the cached thumbnail file, with a type emoji when none exist. A
 * badge, title, year and rating are laid over and under the image.
 */
@Composable
fun SearchResultCard(
    item: MediaItem,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Focus only drives styling. Clicks go straight to onClick.
    var isFocused by remember { mutableStateOf(false) }

    // A fixed scale with no animation, so the card jumps to 105% when focused.
    val scale = if (isFocused) 1.05f else 1.0f
    val borderWidth = if (isFocused) 2.dp else 1.dp
    val borderColor = if (isFocused) TevePurplePrimary else Color.White.copy(alpha = 0.08f)
    val bottomPadding = 8.dp

    // The caller's modifier comes first, so its focus requesters precede the focusable node that
    // clickable adds and can move focus to this card.
    Column(
        modifier = modifier
            .width(150.dp)
            .scale(scale)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isFocused) Color(0xFF242438) else Color(0xFF14141E))
            .border(borderWidth, borderColor, RoundedCornerShape(10.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .clickable { onClick() }
            .padding(bottom = bottomPadding)
    ) {
        // Poster art
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(Color(0xFF0F0F16))
        ) {
            // Read inside the poster box for the client lookup and the image request.
            val context = LocalContext.current

            // Ruta local de la miniatura en caché
            var resolvedLocalPath by remember(item.thumbnailFileId) {
                // The path is read once while composing, so a cached file can appear on the first
                // frame. It is keyed by thumbnailFileId, so a recycled card shows a new item's
                // path.
                mutableStateOf(
                    TelegramClientManager.getInstance(context).getLocalFilePath(item.thumbnailFileId)
                )
            }

            // The lookup runs again after composition. The state is written only when the path
            // changed, which avoids an extra recomposition when it has not.
            LaunchedEffect(item.thumbnailFileId) {
                val p = TelegramClientManager.getInstance(context).getLocalFilePath(item.thumbnailFileId)
                if (resolvedLocalPath != p) {
                    resolvedLocalPath = p
                }
            }

            val activeFilePathForUI = resolvedLocalPath
            // With no remote URL and no cached file, a TV or film emoji stands in for the poster.
            if (item.posterUrl.isEmpty() && item.backdropUrl.isEmpty() && activeFilePathForUI.isNullOrEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (item.isSeries) "📺" else "🎬", fontSize = 36.sp)
                }
            } else {
                // Prioridad: URL remota (póster o fondo); si no hay, el archivo local
                val imageSource = if (item.posterUrl.isNotEmpty()) item.posterUrl else item.backdropUrl
                // The cached file is the main source only when both URLs are empty. For example,
                // empty poster and backdrop URLs with a cached path load the File, while any
                // remote URL wins over it.
                val finalAsyncSource = if (imageSource.isEmpty() && !activeFilePathForUI.isNullOrEmpty()) {
                    java.io.File(activeFilePathForUI)
                } else {
                    imageSource
                }

                // Coil accepts either the URL string or the File as request data.
                val builder = ImageRequest.Builder(context)
                    .data(finalAsyncSource)

                // Placeholder desde la caché de disco local mientras carga la imagen
                if (!activeFilePathForUI.isNullOrEmpty()) {
                    // The cached file serves as placeholder while loading and as error image if
                    // the remote load fails. createFromPath returns null for an unreadable file,
                    // and then neither is set.
                    try {
                        val drawable = android.graphics.drawable.Drawable.createFromPath(activeFilePathForUI)
                        if (drawable != null) {
                            builder.placeholder(drawable)
                            builder.error(drawable)
                        }
                    } catch (_: Exception) {}
                }

                // Crop fills the fixed 210dp poster area, and crossfade eases the switch from
                // placeholder to loaded image.
                AsyncImage(
                    model = builder.crossfade(true).build(),
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Badge (MOVIE / SERIES)
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (item.isSeries) Color(0xFF00E5FF).copy(alpha = 0.85f) else Color(0xFF7C4DFF).copy(alpha = 0.85f))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                // The badge sits on top of the image because it is declared after it in the same
                // Box.
                Text(
                    if (item.isSeries) "SERIE" else "PELÍCULA",
                    color = Color.Black,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }

        // Bottom Meta info section
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(
                text = item.title,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()
            ) {
                // An empty release year shows "HD" in its place.
                Text(
                    text = item.releaseYear.ifEmpty { "HD" },
                    color = Color.Gray,
                    fontSize = 11.sp
                )
                // A rating of zero or less hides the rating row entirely.
                if (item.rating > 0.0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("⭐", fontSize = 10.sp)
                        Spacer(modifier = Modifier.width(2.dp))
                        // String.format uses the default locale with one decimal, so 7.25 shows as
                        // 7.3, or 7,3 under a Spanish locale.
                        Text(
                            String.format("%.1f", item.rating),
                            color = Color(0xFFFFD700),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Substring match of the normalized query against normalized fields, chosen by filter. ALL checks
 * title or overview. ACTOR and DIRECTOR check their field, then title or overview. GENRE checks
 * genres or overview, but never the title. YEAR checks only the release year. A null cast or genre
 * list counts as no match.
 */
fun filterCatalog(
    items: List<MediaItem>,
    query: String,
    filter: SearchFilter
): List<MediaItem> {
    // The blank check runs before normalizing. The empty check after it catches input that
    // normalizes to nothing, such as a lone combining accent.
    if (query.isBlank()) return emptyList()
    val q = normalizeForSearch(query)
    if (q.isEmpty()) return emptyList()

    // Any exception while filtering is logged and turns into an empty list, so the search
    // coroutine ends with no results instead of failing.
    return try {
        items.filter { item ->
            val title = normalizeForSearch(item.title)
            val overview = normalizeForSearch(item.overview)

            when (filter) {
                // Accents and case are ignored on both sides: query "Accion" matches the title
                // "Acción", since both become "accion".
                SearchFilter.ALL -> title.contains(q) || overview.contains(q)
                SearchFilter.ACTOR -> {
                    // The == true test turns a null cast list into false, so the title and
                    // overview checks still apply.
                    item.cast?.any { normalizeForSearch(it).contains(q) } == true ||
                        title.contains(q) || overview.contains(q)
                }
                SearchFilter.DIRECTOR -> {
                    // A null director normalizes to the empty string and fails the first test,
                    // leaving the title and overview checks.
                    val dir = normalizeForSearch(item.director)
                    (dir.isNotEmpty() && dir.contains(q)) || title.contains(q) || overview.contains(q)
                }
                SearchFilter.GENRE -> {
                    // A null genre list counts as false, so only the overview can match it.
                    item.genres?.any { normalizeForSearch(it).contains(q) } == true ||
                        overview.contains(q)
                }
                SearchFilter.YEAR -> {
                    val year = normalizeForSearch(item.releaseYear)
                    // A substring test on the year text, so query "19" matches both 1995 and 2019.
                    year.isNotEmpty() && year.contains(q)
                }
            }
        }
    } catch (e: Exception) {
        // Logs under the tag "SearchFilter" along with the exception.
        android.util.Log.e("SearchFilter", "Error filtrando catálogo: ${e.message}", e)
        emptyList()
    }
}

/**
 * Returns lowercase text without accents, trimmed, for substring matching. NFD splits each
 * accented letter into its base letter plus a combining mark, and the regex removes the marks.
 * Locale.ROOT keeps case mapping independent of the device locale. Null or blank input gives "",
 * and "  Canción " gives "cancion".
 */
fun normalizeForSearch(s: String?): String {
    if (s.isNullOrBlank()) return ""
    return try {
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .lowercase(java.util.Locale.ROOT)
            .trim()
    } catch (_: Exception) {
        // The fallback only lowercases and trims, keeping accents, so "Canción" becomes "canción"
        // here.
        s.lowercase(java.util.Locale.ROOT).trim()
    }
}
