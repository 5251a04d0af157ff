/*
 * Draws the decoration box for three search text fields, and classId picks each field's hint
 * wording, colour, size and weight. When the query state holds an empty string, a hint Text is
 * emitted first. The inner text field lambda is invoked in both branches, so the editable field is
 * always emitted while this body runs. Each hint switches to a prompt to press OK when the field
 * is focused but isEditing is false.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Decoration box of the search text fields: shows a placeholder while the query is empty and
 * then draws the inner text field. [classId] selects which search field this box belongs to.
 */
class SearchScreenKtExternalSyntheticLambda3(
    @JvmField val isFocused: Boolean,
    @JvmField val query: MutableState<Any?>,
    @JvmField val isEditing: MutableState<Any?>,
    @JvmField val classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * obj is the inner text field composable, obj2 the Composer and obj3 the Int change flags;
     * every branch returns Unit and differs from the others only in the hint Text arguments and
     * group keys.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?): Any? {
        when (classId) {
            0 -> {
                val innerTextField = obj as Function2<Composer, Int, Unit>
                var changed = obj3 as Int
                // The flags are only extended when the bits under mask 6 are clear: from changed =
                // 0, a changedInstance result of true gives 4 and false gives 2.
                if ((changed and 6) == 0) {
                    changed = changed or if ((obj2 as Composer).changedInstance(innerTextField)) 4 else 2
                }
                val composer = obj2 as Composer
                // Worked values: changed = 4 gives 4 and 0x13 = 0, so the first argument is true;
                // changed = 18 gives 18 and 0x13 = 18, so it is false and the else branch skips
                // the group.
                if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
                    // query must hold a String, since the cast throws on any other value; only the
                    // empty string shows the hint.
                    if ((query.value as String).length == 0) {
                        // Both branches open a replace group with its own key, and the shared
                        // endReplaceGroup closes whichever one was opened, so the group is
                        // balanced whether or not the hint was emitted.
                        composer.startReplaceGroup(87212525)
                        Text(
                            if (isFocused && !(isEditing.value as Boolean))
                                "Escribe el t\u00edtulo (Pulsa OK para escribir)..."
                            else "Escribe el t\u00edtulo de una pel\u00edcula o serie...",
                            null, Color(0x66FFFFFF), 15.sp, null, null, 0L, null, 0L, 0, false,
                            0, null, null, composer, 3456, 0, 65522
                        )
                    } else {
                        composer.startReplaceGroup(68763557)
                    }
                    composer.endReplaceGroup()
                    // Only the bits under mask 0xe of the flags are forwarded to the inner field.
                    innerTextField.invoke(composer, changed and 0xe)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val innerTextField = obj as Function2<Composer, Int, Unit>
                var changed = obj3 as Int
                if ((changed and 6) == 0) {
                    changed = changed or if ((obj2 as Composer).changedInstance(innerTextField)) 4 else 2
                }
                val composer = obj2 as Composer
                if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
                    // In this field, colour and bold weight follow isFocused alone, while the
                    // wording also depends on isEditing.
                    if ((query.value as String).length == 0) {
                        composer.startReplaceGroup(-334848555)
                        Text(
                            if (isFocused && !(isEditing.value as Boolean))
                                "Buscar (OK para escribir)..."
                            else "Buscar canal por nombre...",
                            null,
                            if (isFocused) Color(0xFF555555) else Color.Gray,
                            13.sp,
                            if (isFocused) FontWeight.Bold else FontWeight.Normal,
                            null, 0L, null, 0L, 0, false, 0, null,
                            null, composer, 3072, 0, 65490
                        )
                    } else {
                        composer.startReplaceGroup(-361378107)
                    }
                    composer.endReplaceGroup()
                    innerTextField.invoke(composer, changed and 0xe)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val innerTextField = obj as Function2<Composer, Int, Unit>
                var changed = obj3 as Int
                if ((changed and 6) == 0) {
                    changed = changed or if ((obj2 as Composer).changedInstance(innerTextField)) 4 else 2
                }
                val composer = obj2 as Composer
                if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
                    // Every classId other than 0 and 1 lands here, with the shortest hint texts
                    // and a DarkGray or Gray colour chosen by focus.
                    if ((query.value as String).length == 0) {
                        composer.startReplaceGroup(-1248200153)
                        Text(
                            if (isFocused && !(isEditing.value as Boolean)) "Buscar (OK)..."
                            else "Buscar...",
                            null, if (isFocused) Color.DarkGray else Color.Gray, 13.sp, null,
                            null, 0L, null, 0L, 0, false, 0, null, null, composer, 3072, 0, 65522
                        )
                    } else {
                        composer.startReplaceGroup(-1400092093)
                    }
                    composer.endReplaceGroup()
                    innerTextField.invoke(composer, changed and 0xe)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
