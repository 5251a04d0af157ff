/*
 * Each instance is a no-argument callback holding one boolean and one target, and the id picks how
 * they are combined. Id 0 asks the adapter's stylus handwriting trigger to emit, but only when the
 * flag is true. Id 1 prefixes a plus sign to a string state when the flag is false. Any other id,
 * including the one the two-argument constructor picks, calls a boolean function with the negated
 * flag.
 */
package androidx.compose.foundation.text

import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.runtime.MutableState

// Several lambdas merged into one class; $r8$classId selects the body that invoke runs.
class `CoreTextFieldKt$$ExternalSyntheticLambda3` : Function0<Any?> {

    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: Boolean
    @JvmField
    val `f$1`: Any?

    constructor(function: Function1<*, *>, flag: Boolean) {
        // Always selects the else branch, which calls the function with the opposite of the flag.
        `$r8$classId` = 2
        `f$1` = function
        `f$0` = flag
    }

    constructor(classId: Int, target: Any?, flag: Boolean) {
        `$r8$classId` = classId
        `f$0` = flag
        `f$1` = target
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        val flag = `f$0`
        val target = `f$1`
        when (`$r8$classId`) {
            0 -> {
                val adapter = target as AndroidLegacyPlatformTextInputServiceAdapter
                if (flag) {
                    val stylusHandwritingTrigger = adapter.stylusHandwritingTrigger
                    if (stylusHandwritingTrigger != null) {
                        // The emit result is not checked, and when no trigger is set nothing
                        // happens.
                        stylusHandwritingTrigger.tryEmit(Unit)
                    }
                }
                return Unit
            }
            1 -> {
                val mutableState = target as MutableState<String>
                // The contains check means repeat calls add nothing. Example: "5" becomes "+5"
                // once and then stays, and "1+2" is left alone because any plus sign counts.
                if (!flag && !mutableState.value.contains("+")) {
                    mutableState.value = "+" + mutableState.value
                }
                return Unit
            }
            else -> {
                (target as Function1<Boolean, Any?>).invoke(!flag)
                return Unit
            }
        }
    }
}
