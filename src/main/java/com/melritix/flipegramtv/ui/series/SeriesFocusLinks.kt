/*
 * Builds a focus-properties block that sets explicit left, right, up and down targets for one
 * element.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/**
 * Left depends on the selection: a non-null selectedState sends it to firstRequester. Otherwise it
 * goes to moviesRequester when isMovie is true, e.g. null with isMovie true, and to
 * seriesRequester for series.
 */
internal fun SeriesFocusLinks(
    firstRequester: FocusRequester,
    isMovie: Boolean,
    moviesRequester: FocusRequester,
    seriesRequester: FocusRequester,
    rightRequester: FocusRequester,
    upRequester: FocusRequester,
    downRequester: FocusRequester,
    selectedState: MutableState<String?>
): FocusProperties.() -> Unit = {
                                    left = if (selectedState.value != null) firstRequester else if (isMovie) moviesRequester else seriesRequester
                                    right = rightRequester
                                    up = upRequester
                                    down = downRequester
}
