/*
 * Holds a view model and a numeric id, and applies one fixed change to that model when invoked.
 * The changes are navigation resets, loading flags, episode and cache state, and toasts. Invoking
 * it on any thread other than the one the model's state and toasts expect is up to the caller.
 */
package com.melritix.flipegramtv

import android.widget.Toast
import com.melritix.flipegramtv.data.storage.StorageUtils

/**
 * Runs one view-model update chosen by classId. Ids 0 to 7 and 9 to 12 return Unit, and any other
 * id returns the active storage's free bytes.
 */
class LogoutAction(private val model: MainViewModel, private val classId: Int) {
    /**
     * Because when is an expression, each branch's last value is the result. Id 8 has no branch,
     * so it falls to else and returns free bytes.
     */
    operator fun invoke(): Any? = when (classId) {
        0 -> {
            model.replaceNavStack(listOf(NavEntry(AppScreen.QR_LOGIN)))
            Unit
        }
        // This ends the catalog loading state. It moves to catalog home only if a login screen is
        // showing, so on any other screen the stack stays as it is.
        1 -> {
            model._isLoadingCatalog.value = false
            val current = model._currentScreen.value
            if (current == AppScreen.QR_LOGIN || current == AppScreen.PHONE_LOGIN || current == AppScreen.PASSWORD_2FA) {
                model.replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
            }
            Unit
        }
        2 -> {
            model._isLoadingCatalog.value = true
            model._loadingMessage.value = "Verificando suscripción y sincronizando canales..."
            Unit
        }
        3 -> {
            model._isLoadingGrid.value = true
            Unit
        }
        4 -> {
            model._isLoadingGrid.value = false
            Unit
        }
        5 -> {
            // This recomputes the visibility flags from the currently selected channel ids.
            model.updateVisibilityFlags(model._selectedChannelIds.value)
            Unit
        }
        6 -> {
            // The episode state is reset together: loading is set on, the count goes back to 0 and
            // the list is cleared, so episodes from a previous series never show during a new
            // load.
            model._isLoadingEpisodes.value = true
            model._loadingEpisodesCount.value = 0
            model._activeSeriesEpisodes.value = emptyList()
            Unit
        }
        7 -> {
            // The cache size is read synchronously from the client manager on the invoking thread.
            model._cacheSizeBytes.value = model.clientManager.getCacheSizeBytes()
            Unit
        }
        9 -> {
            model._categories.value = emptyList()
            model._isLoadingCatalog.value = false
            Unit
        }
        10 -> {
            Toast.makeText(model.app, "Reproduciendo versión 1080p optimizada para este dispositivo", Toast.LENGTH_SHORT).show()
            Unit
        }
        11 -> {
            Toast.makeText(
                model.app,
                "Este archivo multiparte aún no está completo en el canal (faltan partes consecutivas).",
                Toast.LENGTH_LONG
            ).show()
            Unit
        }
        12 -> {
            Toast.makeText(
                model.app,
                "Este archivo multiparte no es compatible o está incompleto para reproducción directa.",
                Toast.LENGTH_LONG
            ).show()
            Unit
        }
        else -> {
            // The free-bytes value is returned through Any?, so the caller must cast it.
            StorageUtils.getActiveStorageFreeBytes(model.app)
        }
    }
}
