/*
 * Dispatches on classId to one of four four-argument callbacks, each casting its captured object
 * from f0. Id 0 updates the view model's active filter for a section and restarts the filtering
 * coroutine on the IO dispatcher. Id 1 forwards a lazy item scope to a composable lambda or skips
 * it. Id 2 resolves a typeface through the paragraph's font family resolver. Any other id binds a
 * query's arguments and builds an SQLite cursor.
 */
package com.melritix.flipegramtv

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQuery
import android.graphics.Typeface
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.platform.AndroidParagraphIntrinsics
import androidx.room.`RoomSQLiteQuery$Companion$copyFrom$1`
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.text.MatcherMatchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

class MainActivityLambda48(
    private val classId: Int,
    private val f0: Any
) : (Any?, Any?, Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (classId) {
            0 -> {
                val activity = f0 as MainActivity
                val sectionId = p1 as String
                val chip = p2 as String?
                val letter = p3 as Char?
                val query = p4 as String
                val vm = activity.viewModel
                // The change flags are computed before the fields below are overwritten, and
                // reversing that order would make every flag false. The query is trimmed for the
                // comparison and the active field, but the untrimmed text goes into the section
                // state and the coroutine.
                val isSearchChanged = vm.activeFilterQuery != query.trim()
                val isChipChanged = vm.activeFilterChip != chip
                val isLetterChanged = vm.activeFilterLetter != letter
                vm.activeFilterChip = chip
                vm.activeFilterLetter = letter
                vm.activeFilterQuery = query.trim()
                vm._sectionFilterStateMap[sectionId] = MainViewModel.SectionFilterState(chip, letter, query)

                // Cancelling the previous job first stops a filter run still working on older
                // input before the new one is launched.
                vm.filterJob?.cancel()
                vm.filterJob = vm.viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    vm.applyFilterCoroutine(isSearchChanged, query, sectionId)
                }
                return Unit
            }
            1 -> {
                val content = f0 as ComposableLambda
                val items = p1 as LazyItemScope
                val composer = p3 as Composer
                var changed = p4 as Int
                // Marks the item scope as changed or unchanged before delegating to the content lambda.
                if ((changed and 6) == 0) {
                    // If neither the 2 nor the 4 bit is set yet, the composer is asked. For
                    // example, changed 0 becomes 4 when items differs from last time and 2
                    // otherwise.
                    changed = changed or if (composer.changed(items)) 4 else 2
                }
                // The mask 0x83 keeps the bits of value 1, 2 and 128. For changed 130 the masked
                // value is 130, so the first argument is false and the composer may skip. For
                // changed 4 it is 0, so content runs.
                if (composer.shouldExecute((changed and 0x83) != 130, changed and 1)) {
                    content.invoke(items, composer, changed and 14)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val paragraphIntrinsics = f0 as AndroidParagraphIntrinsics
                val typeface = p1 as FontFamily?
                val weight = p2 as FontWeight
                val style = p3 as FontStyle
                val synth = p4 as FontSynthesis
                val resolver = paragraphIntrinsics.fontFamilyResolver
                val result = resolver.resolve(typeface, weight, style, synth)
                // Non-immutable results are wrapped with the previously resolved typefaces and
                // stored back on the intrinsics before returning. Immutable results are returned
                // directly.
                if (result !is TypefaceResult.Immutable) {
                    val derivedList = MatcherMatchResult(result, paragraphIntrinsics.resolvedTypefaces)
                    paragraphIntrinsics.resolvedTypefaces = derivedList
                    return derivedList.groupValues_ as Typeface
                }
                return result.value as Typeface
            }
            else -> {
                val query = f0 as SupportSQLiteQuery
                val database = p1 as SQLiteDatabase
                val driver = p2 as SQLiteCursorDriver
                val editTable = p3 as String
                val sqliteQuery = p4 as SQLiteQuery
                // requireNonNull throws NullPointerException on a null SQLiteQuery. The arguments
                // are bound before the cursor is created over that same query.
                query.bindTo(`RoomSQLiteQuery$Companion$copyFrom$1`(java.util.Objects.requireNonNull(sqliteQuery), 1))
                return SQLiteCursor(driver, editTable, sqliteQuery)
            }
        }
    }
}
