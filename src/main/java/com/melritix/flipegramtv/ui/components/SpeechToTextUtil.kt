package com.melritix.flipegramtv.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/** Voice input through the system speech recognizer (RecognizerIntent), in Spanish. */
object SpeechToTextUtil {

    /**
     * Starts the recognizer. Its first recognised phrase goes to [onResult]; a cancelled or empty
     * result, or no recognizer or activity to start it from, goes to [onError]. [onFocusAfterClose]
     * runs after a result once the recognizer has closed.
     */
    fun startVoiceInput(context: Context, onResult: (String) -> Unit, onError: () -> Unit, onFocusAfterClose: () -> Unit) {
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<ComponentActivity>()
            .firstOrNull()
            ?: return onError()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Di el título")
        }
        // A registry entry for this one request; it is dropped once the result has arrived.
        var launcher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register(
            "speech_to_text_" + System.nanoTime(),
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim()
            if (result.resultCode == Activity.RESULT_OK && !spoken.isNullOrEmpty()) onResult(spoken) else onError()
            runCatching { onFocusAfterClose() }
        }
        try {
            launcher.launch(intent)
        } catch (_: android.content.ActivityNotFoundException) {
            launcher.unregister()
            onError()
        }
    }
}
