/*
 * Wraps a home-screen callback as a no-argument function object. Its invoke reads the current tab
 * and passes it to returnFromSidebarToContent, along with the captured focus requesters, list
 * state, focus-index state, keys, scope and return callback. The classId set at construction
 * decides two things: how the tab is resolved and in which order the three tab states are passed.
 * The two constructors differ only in whether classId is supplied or fixed at 1. Every field is
 * assigned once. The MutableState holders are stored as references, so invoke reads their values
 * at call time, not as they were at construction.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class XuperTvHomeScreenLambda23 : Function0<Unit> {
  // Selects which call site this lambda serves.
  val classId: Int

  /**
   * Read through .value on every branch of invoke, so the tab passed on is whatever this state
   * holds when the callback fires.
   */
  val primaryTab: MutableState<XuperNavTab?>

  /**
   * Only branch 1 reads this value, as the tab to use when primaryTab holds null. The other
   * branches pass the state object through without reading it.
   */
  val fallbackTab: MutableState<XuperNavTab?>

  /**
   * Stored as a plain Boolean, not a State, so it keeps the value it had when this object was
   * built.
   */
  val isSidebarFocused: Boolean

  val onReturn: () -> Unit

  val scope: CoroutineScope

  val firstKey: String

  val secondKey: String

  val sidebarRequester: FocusRequester

  val gridRequester: FocusRequester

  val headerRequester: FocusRequester

  val footerRequester: FocusRequester

  val derivedState: State<Any>

  val listState: LazyListState

  val previousTab: MutableState<XuperNavTab?>

  val contentActive: MutableState<Boolean>

  val focusIndex: MutableIntState

  /**
   * Takes classId as its last argument so the caller picks the branch. In this constructor
   * fallbackTab comes after listState, unlike in the second constructor.
   */
  public constructor(
    primaryTab: MutableState<XuperNavTab?>,
    isSidebarFocused: Boolean,
    onReturn: () -> Unit,
    scope: CoroutineScope,
    firstKey: String,
    secondKey: String,
    sidebarRequester: FocusRequester,
    gridRequester: FocusRequester,
    headerRequester: FocusRequester,
    footerRequester: FocusRequester,
    derivedState: State<Any>,
    listState: LazyListState,
    fallbackTab: MutableState<XuperNavTab?>,
    previousTab: MutableState<XuperNavTab?>,
    contentActive: MutableState<Boolean>,
    focusIndex: MutableIntState,
    classId: Int,
  ) : super() {
    this.classId = classId
    this.primaryTab = primaryTab
    this.isSidebarFocused = isSidebarFocused
    this.onReturn = onReturn
    this.scope = scope
    this.firstKey = firstKey
    this.secondKey = secondKey
    this.sidebarRequester = sidebarRequester
    this.gridRequester = gridRequester
    this.headerRequester = headerRequester
    this.footerRequester = footerRequester
    this.derivedState = derivedState
    this.listState = listState
    this.fallbackTab = fallbackTab
    this.previousTab = previousTab
    this.contentActive = contentActive
    this.focusIndex = focusIndex
  }

  /**
   * Fixes classId at 1, the branch that falls back to fallbackTab when primaryTab is null.
   */
  public constructor(
    primaryTab: MutableState<XuperNavTab?>,
    fallbackTab: MutableState<XuperNavTab?>,
    isSidebarFocused: Boolean,
    onReturn: () -> Unit,
    scope: CoroutineScope,
    firstKey: String,
    secondKey: String,
    sidebarRequester: FocusRequester,
    gridRequester: FocusRequester,
    headerRequester: FocusRequester,
    footerRequester: FocusRequester,
    derivedState: State<Any>,
    listState: LazyListState,
    previousTab: MutableState<XuperNavTab?>,
    contentActive: MutableState<Boolean>,
    focusIndex: MutableIntState,
  ) : super() {
    this.classId = 1
    this.primaryTab = primaryTab
    this.fallbackTab = fallbackTab
    this.isSidebarFocused = isSidebarFocused
    this.onReturn = onReturn
    this.scope = scope
    this.firstKey = firstKey
    this.secondKey = secondKey
    this.sidebarRequester = sidebarRequester
    this.gridRequester = gridRequester
    this.headerRequester = headerRequester
    this.footerRequester = footerRequester
    this.derivedState = derivedState
    this.listState = listState
    this.previousTab = previousTab
    this.contentActive = contentActive
    this.focusIndex = focusIndex
  }

  public override fun invoke() {
    when (classId) {
      0 -> {
        val tab: XuperNavTab? = primaryTab.value
        returnFromSidebarToContent(listState, focusIndex, primaryTab, fallbackTab, previousTab,
            contentActive, derivedState, sidebarRequester, gridRequester, headerRequester,
            footerRequester, tab, firstKey, secondKey, onReturn, scope, isSidebarFocused)
      }
      // Example: if primaryTab holds null and fallbackTab holds a tab, that tab is passed on. If
      // both hold null, null is passed.
      1 -> {
        val tab: XuperNavTab? = primaryTab.value
        val effectiveTab: XuperNavTab? = (tab ?: fallbackTab.value)
        // This branch passes the tab states in a different order from the other branches.
        // fallbackTab fills the slot that primaryTab fills there, previousTab fills the
        // fallbackTab slot, and primaryTab fills the previousTab slot.
        returnFromSidebarToContent(listState, focusIndex, fallbackTab, previousTab, primaryTab,
            contentActive, derivedState, sidebarRequester, gridRequester, headerRequester,
            footerRequester, effectiveTab, firstKey, secondKey, onReturn, scope, isSidebarFocused)
      }
      else -> {
        // Any classId other than 0 or 1 makes exactly the same call as branch 0.
        val tab: XuperNavTab? = primaryTab.value
        returnFromSidebarToContent(listState, focusIndex, primaryTab, fallbackTab, previousTab,
            contentActive, derivedState, sidebarRequester, gridRequester, headerRequester,
            footerRequester, tab, firstKey, secondKey, onReturn, scope, isSidebarFocused)
      }
    }
  }
}
