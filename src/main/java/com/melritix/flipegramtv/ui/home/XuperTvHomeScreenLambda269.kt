/*
 * Sets directional focus targets on a FocusProperties for D-pad style navigation, with classId
 * choosing the rule set. Every branch sends left to leftTarget. otherTarget becomes the up target
 * in branches 0, 1 and else, but the right target in branches 2, 3 and 4.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class XuperTvHomeScreenLambda269(
    val leftTarget: FocusRequester,
    val otherTarget: FocusRequester?,
    val downTarget: FocusRequester?,
    val classId: Int
) : (FocusProperties) -> Unit {

    override fun invoke(focusProperties: FocusProperties) {
        // classId selects which of the merged focus rules applies
        when (this.classId) {
            // Right is left unchanged here; a null otherTarget or downTarget throws in this branch
            // and in branches 1, 2, 3 and else.
            0 -> {
                focusProperties.left = leftTarget
                focusProperties.up = otherTarget!!
                focusProperties.down = downTarget!!
                return Unit
            }

            // FocusRequester.Cancel stops focus from moving to the right, and branch else applies
            // the same rule.
            1 -> {
                focusProperties.left = leftTarget
                focusProperties.right = FocusRequester.Cancel
                focusProperties.up = otherTarget!!
                focusProperties.down = downTarget!!
                return Unit
            }

            // Branches 2 and 3 are identical: here up is cancelled instead of right.
            2 -> {
                focusProperties.left = leftTarget
                focusProperties.right = otherTarget!!
                focusProperties.up = FocusRequester.Cancel
                focusProperties.down = downTarget!!
                return Unit
            }

            3 -> {
                focusProperties.left = leftTarget
                focusProperties.right = otherTarget!!
                focusProperties.up = FocusRequester.Cancel
                focusProperties.down = downTarget!!
                return Unit
            }

            4 -> {
                focusProperties.left = leftTarget
                // This is the only branch that allows nulls: a missing target leaves that
                // direction unchanged, and up is never set.
                if (otherTarget != null) {
                    focusProperties.right = otherTarget
                }
                if (downTarget != null) {
                    focusProperties.down = downTarget
                }
                return Unit
            }

            else -> {
                focusProperties.left = leftTarget
                focusProperties.right = FocusRequester.Cancel
                focusProperties.up = otherTarget!!
                focusProperties.down = downTarget!!
                return Unit
            }
        }
    }
}
