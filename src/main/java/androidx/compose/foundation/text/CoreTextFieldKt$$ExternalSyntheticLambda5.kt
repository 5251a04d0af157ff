/*
 * One callback bound to a single text field state, with the id choosing which event it handles. Id
 * 0 stores the decoration box coordinates on the current layout result. Id 1 records touch mode,
 * and id 2 handles value changes. Id 3 and any other id run the keyboard action for an IME action;
 * id 3 returns Unit, while the others return what the runner returns.
 */
package androidx.compose.foundation.text

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue

// Several lambdas merged into one class; $r8$classId selects the body that invoke runs.
class `CoreTextFieldKt$$ExternalSyntheticLambda5`(legacyTextFieldState: LegacyTextFieldState, classId: Int) : Function1<Any?, Any?> {

    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: LegacyTextFieldState = legacyTextFieldState

    override fun invoke(obj: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val layoutCoordinates = obj as LayoutCoordinates
                // Coordinates that arrive before any layout result exists are dropped.
                val layoutResult = this.`f$0`.layoutResult
                if (layoutResult != null) {
                    layoutResult.decorationBoxCoordinates = layoutCoordinates
                }
                return Unit
            }
            1 -> {
                this.`f$0`.isInTouchMode = obj as Boolean
                return Unit
            }
            2 -> {
                val parcelableSnapshotMutableState = this.`f$0`.`justAutofilled$delegate`
                val textFieldValue = obj as TextFieldValue
                val legacyTextFieldState = this.`f$0`
                // Only a real text change hides the handles and affects autofill. The first edit
                // after autofill just clears the just-autofilled flag and keeps the highlight, and
                // a later edit turns the highlight off.
                if (textFieldValue.annotatedString.text != legacyTextFieldState.untransformedText?.text) {
                    legacyTextFieldState.handleState = HandleState.None
                    if (parcelableSnapshotMutableState.value as Boolean) {
                        parcelableSnapshotMutableState.value = false
                    } else {
                        legacyTextFieldState.autofillHighlightOn = false
                    }
                }
                // Both preview highlights are cleared on every value change, including changes to
                // the selection only.
                val emptyRange = TextRange.Zero
                legacyTextFieldState.setSelectionPreviewHighlightRange_5zc_tL8(emptyRange)
                legacyTextFieldState.setDeletionPreviewHighlightRange_5zc_tL8(emptyRange)
                this.`f$0`.onValueChangeOriginal.invoke(textFieldValue)
                // After the change is passed on, the owning recompose scope is invalidated so
                // composition reads the new state; with no owner, this step is skipped.
                val recomposeScope = this.`f$0`.recomposeScope
                val owner = recomposeScope.owner
                if (owner != null) {
                    owner.invalidate(recomposeScope, null)
                }
                return Unit
            }
            3 -> {
                this.`f$0`.keyboardActionRunner.runAction_KlQnJC8((obj as ImeAction).value)
                return Unit
            }
            else -> {
                return this.`f$0`.keyboardActionRunner.runAction_KlQnJC8((obj as ImeAction).value)
            }
        }
    }
}
