/*
 * Turns a value callback into a setting update: the value is written to the Compose state and then
 * saved to SharedPreferences under a key chosen by the class id.
 */
package com.melritix.flipegramtv.ui.home

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class XuperTvHomeScreenKtExternalSyntheticLambda56 : (Any?) -> Any? {
    // 0 stores the focus glow string; any other value stores the OLED black flag.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: SharedPreferences
    @JvmField val `f$1`: MutableState<Any?>

    constructor(sharedPreferences: SharedPreferences, state: MutableState<Any?>, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = sharedPreferences
        this.`f$1` = state
    }

    override fun invoke(obj: Any?): Any? {
        when (this.`$r8$classId`) {
            0 -> {
                val coloredBorder = obj as String
                // The state is set first, so the UI sees the new value at once, while apply()
                // writes the preference asynchronously.
                this.`f$1`.value = coloredBorder
                this.`f$0`.edit().putString("pref_focus_glow", coloredBorder).apply()
                return Unit
            }
            else -> {
                // A null or non-Boolean argument throws here, before either store is changed.
                val booleanValue = obj as Boolean
                this.`f$1`.value = booleanValue
                this.`f$0`.edit().putBoolean("pref_oled_black", booleanValue).apply()
                return Unit
            }
        }
    }
}
