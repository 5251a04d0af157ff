/*
 * A Runnable that carries one of two deferred actions, chosen by the constructor that built it.
 * One reports a failed IntentSender launch back as an activity result. The other applies a
 * typeface and style to a TextView.
 */
package androidx.activity

import android.content.Intent
import android.content.IntentSender
import android.graphics.Typeface
import android.widget.TextView

class ComponentActivity1_2 : Runnable {
    val /* synthetic */ classId: Int
    val /* synthetic */ payload: Any
    val /* synthetic */ target: Any
    val /* synthetic */ requestCode: Int

    /**
     * classId 0: the exception and request code are kept until run() sends them as a result.
     */
    constructor(componentActivity: `ComponentActivity$1`, i: Int, e: IntentSender.SendIntentException) : super() {
        classId = 0
        this.target = componentActivity
        this.requestCode = i
        this.payload = e
    }

    /**
     * classId 1: here requestCode holds the style passed to setTypeface(typeface, style).
     */
    constructor(textView: TextView, typeface: Typeface, i: Int) : super() {
        classId = 1
        this.payload = textView
        this.target = typeface
        this.requestCode = i
    }

    override fun run() {
        when (classId) {
            // Result code 0 is Activity.RESULT_CANCELED. The exception rides in the intent extra,
            // so the receiver of that request code sees why the launch failed.
            0 -> (target as `ComponentActivity$1`).dispatchResult(requestCode, 0, Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", payload as IntentSender.SendIntentException))
            else -> (payload as TextView).setTypeface(target as Typeface, requestCode)
        }
    }
}
