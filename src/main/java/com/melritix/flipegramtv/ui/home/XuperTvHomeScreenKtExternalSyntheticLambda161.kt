/*
 * Calls XuperSettingsTwoColumnScreen again with the 25 values captured at construction and the
 * Composer it receives. Both incoming arguments arrive as Any? and are cast, so a caller must pass
 * a Composer and an Int. Arguments go through in constructor order, which must follow the screen's
 * parameter order.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.telemetry.UserProfile

class XuperTvHomeScreenKtExternalSyntheticLambda161(
    val profile: UserProfile,
    val longValue: Long,
    val firstFlag: Boolean,
    val firstCallback: (Any?) -> Unit,
    val firstText: String,
    val secondCallback: (Any?) -> Unit,
    val secondText: String,
    val thirdCallback: (Any?) -> Unit,
    val secondFlag: Boolean,
    val fourthCallback: (Any?) -> Unit,
    val items: List<Any?>,
    val firstAction: () -> Unit,
    val fifthCallback: (Any?) -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val sixthCallback: (Any?) -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val seventhAction: () -> Unit,
    val firstRequester: FocusRequester,
    val secondRequester: FocusRequester,
    val selectedIndex: Int?,
    val eighthAction: () -> Unit,
    val thirdFlag: Boolean,
    @Suppress("UNUSED_PARAMETER") flags: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        changedArg as Int
        // The mask sent on is always derived from the constant 1; the caller's changed value is
        // only type-checked on the line above.
        val changedFlags = updateChangedFlags(1)
        XuperSettingsTwoColumnScreen(profile, longValue, firstFlag, firstCallback, firstText, secondCallback,
            secondText, thirdCallback, secondFlag, fourthCallback, items, firstAction, fifthCallback, secondAction,
            thirdAction, sixthCallback, fourthAction, fifthAction, sixthAction, seventhAction, firstRequester,
            secondRequester, selectedIndex, eighthAction, thirdFlag, composer, changedFlags)
        // Returns Unit, since the screen is called only for its effect on the composition.
        return Unit
    }
}
