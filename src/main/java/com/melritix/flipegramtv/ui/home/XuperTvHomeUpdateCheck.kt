/*
 * Asks AppUpdateManager whether a newer release exists and publishes it into shared state. One
 * variant runs in the background without feedback, and the other reports progress and the result
 * by toast.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.melritix.flipegramtv.data.updater.AppUpdateManager
import com.melritix.flipegramtv.data.updater.UpdateInfo

internal suspend fun checkForUpdatesSilently(context: Context, availableUpdate: MutableState<UpdateInfo?>) {
    // Any exception is swallowed, which leaves availableUpdate unchanged.
    try {
        val info = AppUpdateManager.checkForUpdate(context)
        if (info != null && info.hasUpdate) {
            availableUpdate.value = info
        }
    } catch (_: Exception) {}
}

internal suspend fun checkForUpdatesWithToast(context: Context, availableUpdate: MutableState<UpdateInfo?>) {
    Toast.makeText(context, "🔍 Comprobando actualizaciones...", Toast.LENGTH_SHORT).show()
    // Unlike the silent variant, exceptions here reach the caller, and a null result gets the same
    // toast as no update.
    val info = AppUpdateManager.checkForUpdate(context)
    if (info != null && info.hasUpdate) {
        availableUpdate.value = info
    } else {
        Toast.makeText(context, "✅ Tienes la última versión instalada.", Toast.LENGTH_LONG).show()
    }
}
