/*
 * Runs one of thirty behaviours through a single one-argument callable, chosen by classId, and
 * every branch works against the one MutableState held in settingsOpen. Some branches write the
 * argument into the state: a String, a LayoutCoordinates, a List, or the text chosen from a
 * substitution value. Others read the state as a function and call it with the argument, copy its
 * Boolean into a FocusProperties' canFocus, or pass a focus state and the held state to `m`. The
 * argument and the state's value are both unchecked casts, so a mismatch between classId and
 * argument type only fails, with a cast exception, when invoked. Most branches return Unit, but
 * branch 1 returns a Float and branch 4 returns a newly built object.
 */
package com.melritix.flipegramtv

import androidx.compose.foundation.text.`TextFieldPressGestureFilterKt$tapPressTextFieldModifier$lambda$0$1$0$$inlined$onDispose$1`
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

import okio.`FileSystem$$ExternalSyntheticOutline2`

/**
 * classId is a val, so the branch an instance runs is fixed when it is built, and settingsOpen is
 * the only state any branch touches.
 */
class MainActivityLambda100(
    val settingsOpen: MutableState<Any?>,
    val classId: Int
) : (Any?) -> Any? {
    /**
     * The parameter name fits only the focus branches; other branches receive a Float, Offset,
     * String, List, LayoutCoordinates, DisposableEffectScope or FocusProperties here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(focusState: Any?): Any? {
        return when (classId) {
                0 ->
                    {
                        // Branches 9, 10, 13 to 23, 27, 28 and else make this same call, so these
                        // ids all behave alike.
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                // The state must hold a function taking a Float, and its result is read as any
                // Number and converted, so an Int result of 3 comes back as 3.0f; this branch
                // returns that Float, not Unit.
                1 ->
                    {
                        ((settingsOpen.value as (Float) -> Any?).invoke(focusState as Float) as Number).toFloat()
                    }
                2 ->
                    {
                        // The state gets the substitution when isShowingSubstitution is true and
                        // the original otherwise, so it always tracks the text currently
                        // displayed.
                        val value = focusState as TextAnnotatedStringNode.TextSubstitutionValue
                        settingsOpen.value =
                            if (value.isShowingSubstitution) {
                                value.substitution
                            } else {
                                value.original
                            }
                        Unit
                    }
                3 ->
                    {
                        // The cast to List<*> checks no element types, so any list is stored as
                        // is, while a null argument fails the cast.
                        val list = focusState as List<*>
                        settingsOpen?.value = list
                        Unit
                    }
                4 ->
                    {
                        // The argument is only type-checked and not used otherwise; the branch
                        // returns a new object built from the state and 0 instead of Unit.
                        focusState as DisposableEffectScope
                        `TextFieldPressGestureFilterKt$tapPressTextFieldModifier$lambda$0$1$0$$inlined$onDispose$1`(
                            settingsOpen, 0)
                    }
                5 ->
                    {
                        (settingsOpen.value as (Offset) -> Any?).invoke(focusState as Offset)
                        Unit
                    }
                6 ->
                    {
                        // Branches 6, 7 and 8 are identical and keep only the latest coordinates;
                        // the non-null cast means a null argument throws rather than clearing the
                        // state.
                        settingsOpen.value = focusState as LayoutCoordinates
                        Unit
                    }
                7 ->
                    {
                        settingsOpen.value = focusState as LayoutCoordinates
                        Unit
                    }
                8 ->
                    {
                        settingsOpen.value = focusState as LayoutCoordinates
                        Unit
                    }
                9 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                10 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                11 ->
                    {
                        // Branches 11, 12 and 26 replace the state with the argument string; a
                        // null argument throws instead of being stored.
                        settingsOpen.value = focusState as String
                        Unit
                    }
                12 ->
                    {
                        settingsOpen.value = focusState as String
                        Unit
                    }
                13 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                14 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                15 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                16 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                17 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                18 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                19 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                20 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                21 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                22 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                23 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                24 ->
                    {
                        (focusState as FocusProperties).canFocus = settingsOpen.value as Boolean
                        Unit
                    }
                25 ->
                    {
                        // Reads the poster dialog's delegated Boolean state
                        (focusState as FocusProperties).canFocus = settingsOpen.value as Boolean
                        Unit
                    }
                26 ->
                    {
                        settingsOpen.value = focusState as String
                        Unit
                    }
                27 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                28 ->
                    {
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
                else ->
                    {
                        // Every classId not matched above, including negative ones and values over
                        // 28, lands here.
                        `FileSystem$$ExternalSyntheticOutline2`.m(focusState as FocusStateImpl, settingsOpen)
                        Unit
                    }
            }
    }
}
