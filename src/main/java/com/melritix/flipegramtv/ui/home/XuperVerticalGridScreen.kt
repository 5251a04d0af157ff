package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import kotlinx.coroutines.launch

/** Letters of the A–Z scroller, '#' last for digits and symbols. */
internal val ALPHABET_LETTERS: List<Char> = ('A'..'Z').toList() + '#'

/**
 * A–Z scroller of a section grid: "Todas" (no letter) followed by one cell per letter. Up goes to
 * [upFocusRequester], down to [downFocusRequester]; back runs [onBack].
 */
@Composable
fun AlphabetScrollerRow(
    letters: List<Char>,
    letterIndex: Map<Char, Int>,
    selectedLetter: Char?,
    onLetterSelected: (Char?) -> Unit,
    allFocusRequester: FocusRequester,
    selectedLetterFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    leftFocusRequester: FocusRequester,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val focusManager = LocalFocusManager.current
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        item(key = "all_letters") {
            AllLettersScrollerItem(
                selectedLetter, allFocusRequester, upFocusRequester, downFocusRequester, leftFocusRequester,
                onLetterSelected, {}, focusManager
            )
        }
        items(letters.size, key = { "letter_${letters[it]}" }) { index ->
            AlphabetScrollerItemContent(
                index, letters, letterIndex, selectedLetter, selectedLetterFocusRequester, upFocusRequester,
                downFocusRequester, { onLetterSelected(it) }, onBack, focusManager
            )
        }
    }
}

/**
 * Grid of one section (a sidebar tab or a category's "see all"): in-section search, filter chips
 * (the section's default chip plus one per channel), the A–Z scroller and the poster grid. The
 * chip, letter and search text are applied here (filterSectionItems) and reported through
 * [onFilterChanged] so the view model keeps them per section; [initialFilter] restores them.
 * Focus returns to the card the user left when a detail screen closes.
 */
@Composable
fun XuperVerticalGridScreen(
    title: String,
    items: List<MediaItem>,
    sectionType: String,
    favoriteIds: Set<String>,
    seenIds: Set<String>,
    sidebarFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    firstGridItemRequester: FocusRequester,
    gridState: LazyGridState,
    lastFocusedRowKey: String?,
    lastFocusedIndex: Int?,
    lastFocusedMovieId: String?,
    onItemClick: (MediaItem) -> Unit,
    onItemLongClick: ((MediaItem) -> Unit)?,
    progressById: Map<String, WatchProgressEntity>,
    onBack: () -> Unit,
    onRequestEnrichment: (List<MediaItem>) -> Unit,
    onFocusSidebar: () -> Unit,
    onItemFocused: (MediaItem) -> Unit,
    onMovieFocused: (String) -> Unit,
    onRowKeyFocused: (String?) -> Unit,
    onIndexFocused: (Int) -> Unit,
    initialFilter: Triple<String?, Char?, String>?,
    onFilterChanged: (String?, Char?, String) -> Unit,
    alphabetIndexOf: (String, List<MediaItem>) -> Map<Char, Int>,
    detailClosedEvent: Int,
    lastConsumedFeedScrollEvent: Int,
    onConsumeFeedScrollEvent: (Int) -> Unit,
    lastConsumedCardRestoreEvent: Int,
    onConsumeCardRestoreEvent: (Int) -> Unit,
    isHomeActive: Boolean,
    totalCount: Int? = null,
    isLoading: Boolean = false,
    showSearch: Boolean = true
) {
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val defaultChip = remember(sectionType) { defaultChipFor(sectionType) }
    val selectedChip = remember(sectionType) { mutableStateOf(initialFilter?.first ?: defaultChip) }
    val selectedLetterFilter = remember(sectionType) { mutableStateOf(initialFilter?.second) }
    var searchQuery by remember(sectionType) { mutableStateOf(initialFilter?.third.orEmpty()) }
    val isSearchEditing = remember { mutableStateOf(false) }
    val searchContainerFocusRequester = remember { FocusRequester() }
    val searchFieldFocusRequester = remember { FocusRequester() }
    val selectedChipFocusRequester = remember { FocusRequester() }
    val allLettersFocusRequester = remember { FocusRequester() }
    val selectedLetterFocusRequester = remember { FocusRequester() }
    val pendingFocusItemId = remember { mutableStateOf<String?>(null) }
    val lastGridScrollHandledEvent = remember { mutableIntStateOf(0) }
    val lastGridCardHandledEvent = remember { mutableIntStateOf(0) }
    val gridColumns = 6

    val isSeriesSection = sectionType == "series" || sectionType == "personal_collections"
    // A section's items come narrowed to the chosen channel; the chips keep every channel seen in it.
    val chipChannels = remember(sectionType) { mutableSetOf<String>() }
    val chips = remember(items, defaultChip) {
        val channels = chipChannels.apply { addAll(items.map { it.channelName.trim() }.filter { it.isNotEmpty() }) }.sorted()
        listOf(defaultChip) + if (channels.size > 1) channels.map { (if (isSeriesSection) "📺 " else "🎬 ") + it } else emptyList()
    }
    val letterIndex = remember(items) { alphabetIndexOf(sectionType, items) }
    val searchFilteredList = remember(items, selectedChip.value, selectedLetterFilter.value, searchQuery) {
        filterSectionItems(items, selectedChip.value, defaultChip, selectedLetterFilter.value, searchQuery)
    }
    // A letter jump goes to the first matching card; the letter that leads the scroller down is
    // the selected one, or "Todas".
    val letterTarget = if (selectedLetterFilter.value != null) selectedLetterFocusRequester else allLettersFocusRequester

    // Every change after the first composition is reported once, with the untrimmed search text.
    val isFirstFilter = remember(sectionType) { mutableStateOf(true) }
    LaunchedEffect(selectedChip.value, selectedLetterFilter.value, searchQuery) {
        if (isFirstFilter.value) {
            isFirstFilter.value = false
        } else {
            onFilterChanged(selectedChip.value, selectedLetterFilter.value, searchQuery)
            runCatching { gridState.scrollToItem(0) }
        }
    }
    LaunchedEffect(detailClosedEvent, isHomeActive) {
        XuperVerticalGridEffect.run(
            isHomeActive, detailClosedEvent, lastConsumedFeedScrollEvent, onConsumeFeedScrollEvent, lastFocusedRowKey,
            sectionType, lastFocusedMovieId, searchFilteredList, lastFocusedIndex, gridState, firstGridItemRequester,
            contentFocusRequester, lastGridScrollHandledEvent, pendingFocusItemId
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, end = 24.dp, top = 20.dp)
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                if (native.keyCode == android.view.KeyEvent.KEYCODE_BACK && !isSearchEditing.value) {
                    if (native.action == android.view.KeyEvent.ACTION_UP) onBack()
                    true
                } else false
            }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(12.dp))
            Text(
                text = (totalCount ?: searchFilteredList.size).let { if (it == 1) "1 título" else "$it títulos" },
                color = Color.LightGray,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(10.dp))
        if (showSearch) {
            var containerFocused by remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .focusRequester(searchContainerFocusRequester)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (containerFocused && !isSearchEditing.value) Color.White else Color(0xFF181824))
                    .border(1.dp, if (containerFocused) TeveCyanAccent else Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                    .onFocusChanged { containerFocused = it.hasFocus }
                    .onPreviewKeyEvent(
                        XuperSearchKeyNavigation.createKeyHandler(letterTarget, allLettersFocusRequester, sidebarFocusRequester, isSearchEditing)
                    )
                    .tvSoundFeedback()
                    .clickable(remember { MutableInteractionSource() }, null) {
                        isSearchEditing.value = true
                        scope.launch {
                            withFrameNanos { }
                            runCatching { searchFieldFocusRequester.requestFocus() }
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 9.dp)
            ) {
                if (isSearchEditing.value) {
                    BasicTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        singleLine = true,
                        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                        cursorBrush = SolidColor(TeveCyanAccent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            isSearchEditing.value = false
                            runCatching { searchContainerFocusRequester.requestFocus() }
                        }),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(searchFieldFocusRequester)
                            .onPreviewKeyEvent { event ->
                                val native = event.nativeKeyEvent
                                // Back and down leave the text field; the typed text stays.
                                if ((native.action == android.view.KeyEvent.ACTION_UP && native.keyCode == android.view.KeyEvent.KEYCODE_BACK) ||
                                    (native.action == android.view.KeyEvent.ACTION_DOWN && native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN)
                                ) {
                                    isSearchEditing.value = false
                                    runCatching { searchContainerFocusRequester.requestFocus() }
                                    true
                                } else native.keyCode == android.view.KeyEvent.KEYCODE_BACK
                            }
                    )
                } else {
                    Text(
                        text = if (searchQuery.isNotBlank()) "🔍 $searchQuery" else "🔍 Buscar en $title…",
                        color = if (containerFocused) Color.Black else Color.LightGray,
                        fontSize = 14.sp
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        AlphabetScrollerRow(
            letters = ALPHABET_LETTERS,
            letterIndex = letterIndex,
            selectedLetter = selectedLetterFilter.value,
            onLetterSelected = { letter ->
                selectedLetterFilter.value = letter
                DpadStressDiagnostics.log(0, "LETTER_SELECTED", "section=$sectionType letter=$letter")
            },
            allFocusRequester = allLettersFocusRequester,
            selectedLetterFocusRequester = selectedLetterFocusRequester,
            upFocusRequester = if (showSearch) searchContainerFocusRequester else FocusRequester.Default,
            downFocusRequester = selectedChipFocusRequester,
            leftFocusRequester = sidebarFocusRequester,
            onBack = onBack
        )
        Spacer(Modifier.height(4.dp))
        val chipContent = remember(chips, searchFilteredList) {
            ChipItemContent(
                chips, contentFocusRequester, selectedChipFocusRequester, FocusRequester.Default, searchFilteredList,
                selectedLetterFilter, firstGridItemRequester, sectionType, view, selectedChip, searchContainerFocusRequester,
                selectedLetterFocusRequester, allLettersFocusRequester
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(chips.size, key = { chips[it] }) { index -> chipContent(this, index) }
        }
        Spacer(Modifier.height(6.dp))
        when {
            searchFilteredList.isEmpty() && isLoading -> GridMessage("Cargando contenido…")
            searchFilteredList.isEmpty() -> GridMessage(
                if (searchQuery.isNotBlank() || selectedLetterFilter.value != null) "Sin resultados para este filtro"
                else "No hay contenido en esta sección"
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(gridColumns),
                state = gridState,
                contentPadding = PaddingValues(top = 8.dp, bottom = 48.dp, start = 4.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                itemsIndexed(searchFilteredList, key = { index, item -> "${item.id}_$index" }, contentType = { _, _ -> "poster_card" }) { index, item ->
                    // Keyed on the id, so a different item landing at this index gets its own requester.
                    val cardRequester = remember(item.id) { FocusRequester() }
                    if (pendingFocusItemId.value == item.id) {
                        LaunchedEffect(pendingFocusItemId.value, item.id) {
                            XuperGridRowRestore(
                                isHomeActive, detailClosedEvent, lastConsumedCardRestoreEvent, onConsumeCardRestoreEvent,
                                cardRequester, sectionType, title, item, index, firstGridItemRequester,
                                lastGridCardHandledEvent
                            ).invoke(this)
                            pendingFocusItemId.value = null
                        }
                    }
                    val isTopRow = index < gridColumns
                    val isLeftColumn = index % gridColumns == 0
                    // The shared first-item requester goes on the first visible card.
                    val firstVisible = gridState.firstVisibleItemIndex
                    val entryModifier = if (index == firstVisible || (index == 0 && firstVisible <= 0)) {
                        Modifier.focusRequester(firstGridItemRequester)
                    } else Modifier
                    Box {
                    XuperPosterCard(
                        item = item,
                        modifier = Modifier
                            .focusRequester(cardRequester)
                            .then(entryModifier)
                            .focusProperties(
                                CardFocusProperties(
                                    isLeftColumn, sidebarFocusRequester, isTopRow, searchFilteredList,
                                    selectedChipFocusRequester, selectedChipFocusRequester, selectedChipFocusRequester,
                                    selectedLetterFilter
                                )
                            )
                            .onPreviewKeyEvent(
                                CardFocusHandler(
                                    isLeftColumn, sidebarFocusRequester, isTopRow, searchFilteredList,
                                    selectedChipFocusRequester, selectedChipFocusRequester, selectedChipFocusRequester,
                                    selectedLetterFilter
                                ).let { handler ->
                                    { event ->
                                        val toSidebar = isLeftColumn && event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                                        handler(event).also { handled -> if (handled && toSidebar) onFocusSidebar() }
                                    }
                                }
                            ),
                        watchProgress = progressById[item.id],
                        overlayTypeTag = "GRID:$sectionType|$title",
                        onFocused = {
                            onRowKeyFocused("GRID:$sectionType|$title")
                            XuperCardFocusHandler(
                                index, sectionType, item, onIndexFocused, onItemFocused, onMovieFocused,
                                searchFilteredList
                            ) { range -> onRequestEnrichment(range.filter { it.posterUrl.isEmpty() }) }.invoke()
                        },
                        onClick = { onItemClick(item) },
                        onLongClick = onItemLongClick?.let { { it(item) } }
                    )
                    // Favourites and titles already seen (without a stored position) get a corner mark.
                    val mark = when {
                        favoriteIds.contains(item.id) -> "⭐"
                        seenIds.contains(item.id) && progressById[item.id] == null -> "✓"
                        else -> null
                    }
                    if (mark != null) {
                        Text(text = mark, fontSize = 13.sp, color = Color.White, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
                    }
                    }
                }
            }
        }
    }
}

@Composable
private fun GridMessage(text: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
        Text(text = text, color = Color.LightGray, fontSize = 16.sp)
    }
}
