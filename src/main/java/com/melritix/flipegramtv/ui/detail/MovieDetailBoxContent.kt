/*
 * Holds every value the movie detail screen content needs. When BoxWithConstraints composes its
 * content, the object forwards these values, together with the box scope, the Composer and the
 * changed mask, to MovieDetailScreenKt.MovieDetailScreenContent. It adds no logic of its own.
 * State objects, focus requesters, coroutine scopes, the FavoriteDao and the callbacks are passed
 * as the same references the object was built with, so writes made inside the content reach the
 * state the screen created.
 */
package com.melritix.flipegramtv.ui.detail

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope

/** Content of the movie detail screen's BoxWithConstraints. */
class MovieDetailBoxContent(
    private val scrollState: ScrollState,
    private val mediaItem: MediaItem,
    private val context: Context,
    private val firstState: MutableState<*>,
    private val firstFlag: Boolean,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val firstRequester: FocusRequester,
    private val secondRequester: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val observedState: State<*>,
    private val favoriteDao: FavoriteDao,
    private val sixthState: MutableState<*>,
    private val thirdRequester: FocusRequester,
    private val fourthRequester: FocusRequester,
    private val seventhState: MutableState<*>,
    private val counterState: MutableLongState,
    private val eighthState: MutableState<*>,
    private val fifthRequester: FocusRequester,
    private val ninthState: MutableState<*>,
    private val floatValue: Float?,
    private val secondFlag: Boolean,
    private val sixthRequester: FocusRequester,
    private val seventhRequester: FocusRequester,
    private val firstCallback: Function1<*, *>,
    private val secondCallback: Function1<*, *>,
    private val tenthState: MutableState<*>,
    private val eleventhState: MutableState<*>,
    private val twelfthState: MutableState<*>,
    private val thirteenthState: MutableState<*>,
    private val eighthRequester: FocusRequester,
    private val secondCoroutineScope: CoroutineScope,
    private val thirdCallback: Function1<*, *>,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // The three arguments arrive as Any? and are cast in order: box scope, then Composer, then
        // the changed mask as Int; a value of another type at any position fails with
        // ClassCastException.
        val scope = p1 as BoxWithConstraintsScope
        val composer = p2 as Composer
        val changed = p3 as Int
        // Arguments are positional, and many fields share a type (eight FocusRequester and
        // thirteen MutableState<*> values), so a swap is easy to miss; keep this order identical
        // to the callee's parameter list, or the wrong requester or state gets wired in.
        MovieDetailScreenKt.MovieDetailScreenContent(
            scrollState, mediaItem, context, firstState, firstFlag, secondState, thirdState, fourthState,
            fifthState, firstRequester, secondRequester, coroutineScope, observedState, favoriteDao, sixthState,
            thirdRequester, fourthRequester, seventhState, counterState, eighthState, fifthRequester, ninthState,
            floatValue, secondFlag, sixthRequester, seventhRequester, firstCallback, secondCallback, tenthState,
            eleventhState, twelfthState, thirteenthState, eighthRequester, secondCoroutineScope, thirdCallback,
            scope, composer, changed
        )
        return Unit
    }
}
