/*
 * Handles focus changes for two parts of the home screen, using three shared state slots whose
 * roles depend on the class id.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class XuperTvHomeScreenKtExternalSyntheticLambda61 : (Any?) -> Any? {
    // Selects which focus-change handler runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: MutableState<Any?>
    @JvmField val `f$1`: MutableState<Any?>
    @JvmField val `f$2`: MutableState<Any?>

    constructor(firstState: MutableState<Any?>, secondState: MutableState<Any?>, thirdState: MutableState<Any?>, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = firstState
        this.`f$1` = secondState
        this.`f$2` = thirdState
    }

    override fun invoke(obj: Any?): Any? {
        val focusState = obj as FocusState
        when (this.`$r8$classId`) {
            0 -> {
                // Id 0: f$0 mirrors focus. Gaining focus also passes false for f$1 to
                // XuperTvHomeScreen$lambda$60 and clears f$2.
                if (!focusState.hasFocus) {
                    this.`f$0`.value = false
                } else {
                    this.`f$0`.value = true
                    XuperTvHomeScreenKt.`XuperTvHomeScreen$lambda$60`(this.`f$1`, false)
                    this.`f$2`.value = null
                }
                return Unit
            }
            else -> {
                // Id 1: gaining focus passes true. Losing focus acts only when f$1 holds true,
                // passing false and clearing f$2, so a loss with f$1 false changes nothing. A null
                // f$1 throws at the cast.
                if (focusState.hasFocus) {
                    XuperTvHomeScreenKt.`XuperTvHomeScreen$lambda$60`(this.`f$0`, true)
                } else if (this.`f$1`.value as Boolean) {
                    XuperTvHomeScreenKt.`XuperTvHomeScreen$lambda$60`(this.`f$0`, false)
                    this.`f$2`.value = null
                }
                return Unit
            }
        }
    }
}
