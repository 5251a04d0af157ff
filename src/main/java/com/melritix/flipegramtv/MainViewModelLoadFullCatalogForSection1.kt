/*
 * Loads a section's full catalog on the IO dispatcher. A cancellation is only logged to
 * diagnostics, and the function then returns normally. Any other exception is logged and reported
 * to the model on Main with the request id. The second function delegates directly to the DAO's
 * non-4K lookup.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.ui.home.DpadStressDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFullCatalogForSection(
    model: MainViewModel,
    normalizedSection: String,
    currentRequestId: Long,
    sectionType: String
) {
    try {
        withContext(Dispatchers.IO) {
            model.loadCatalogWithActiveFilter(normalizedSection)
        }
    } catch (e: CancellationException) {
        // This catch must stay before the generic one. CancellationException extends Exception, so
        // in the other order a cancel would be reported through the error path.
        DpadStressDiagnostics.log(0, "VM_LOAD_CANCELLED", "reqId=${currentRequestId} section=$sectionType")
    } catch (e: Exception) {
        Log.e("TEVEFLIPE_GRID", "Error en loadFullCatalogForSection($sectionType): ${e.message}")
        // The error callback runs on Main and gets both the request id and the normalized section
        // of the failed load.
        withContext(Dispatchers.Main) {
            model.loadFullCatalogForSectionError(currentRequestId, normalizedSection)
        }
    }
}

suspend fun loadNon4kAlternative(
    model: MainViewModel,
    chatId: Long,
    title: String,
    year: String
) = model.channelMediaCacheDao.getNon4kAlternative(chatId, title, year)
