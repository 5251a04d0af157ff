/*
 * Sets focus-movement targets on the FocusProperties it receives, with classId choosing which
 * directions point to which requester. Ids 0 and 4 give the same layout, while ids 2 and 3 also
 * block some directions with FocusRequester.Cancel.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class XuperTvHomeScreenKtExternalSyntheticLambda172(
    val firstRequester: FocusRequester,
    val secondRequester: FocusRequester?,
    val classId: Int
) : Function1<Any?, Any?> {

    override fun invoke(propertiesArg: Any?): Any? {
        val properties = propertiesArg as FocusProperties
        when (classId) {
            0 -> {
                properties.down = firstRequester
                // Ids 0 to 4 need a non-null secondRequester, or !! throws.
                properties.left = secondRequester!!
            }
            1 -> {
                properties.up = firstRequester
                properties.down = secondRequester!!
            }
            2 -> {
                val cancel = FocusRequester.Cancel
                // Cancel stops a focus move in that direction, so with this id focus can leave
                // only to the right or down.
                properties.left = cancel
                properties.right = firstRequester
                properties.up = cancel
                properties.down = secondRequester!!
            }
            3 -> {
                properties.left = firstRequester
                val cancel = FocusRequester.Cancel
                properties.right = cancel
                properties.up = cancel
                properties.down = secondRequester!!
            }
            4 -> {
                properties.down = firstRequester
                properties.left = secondRequester!!
            }
            else -> {
                properties.left = firstRequester
                // Only this last branch accepts a null second requester, and it then leaves down
                // at its default.
                if (secondRequester != null) {
                    properties.down = secondRequester
                }
            }
        }
        return Unit
    }
}
