/*
 * Merges a channel's items into the catalog category whose title equals catTitle, stores the
 * result under the key "chat_<channel id>", publishes the re-sorted category list and ends catalog
 * loading. The current screen is read first, and if it was a login screen the navigation stack is
 * replaced by the catalog home.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo

/**
 * 📚 Fusiona los ítems de un canal en su categoría del catálogo (sin duplicar ids),
 * reordena las categorías y, si se venía de una pantalla de login, abre el catálogo.
 */
class CategoryChannelUpdate(val model: MainViewModel, val channelItems: List<MediaItem>, val channel: TelegramChatInfo, val isSaga: Boolean, val isSeries: Boolean, val catTitle: String) {
    fun run() {
        kotlin.run {
            val current = model._currentScreen.value
            val updatedCats = model._categories.value.toMutableList()
            val catIdx = updatedCats.indexOfFirst { it.title == catTitle }
            val existingItems = if (catIdx >= 0) updatedCats[catIdx].items else emptyList()
            // Channel items go first, so when an id appears twice distinctBy keeps the channel's
            // copy; e.g. channel [A', C] plus existing [A, B] gives [A', C, B].
            val combined = channelItems + existingItems
            val mergedUnique = combined.distinctBy { it.id }
            val finalChronologicalList = model.processCategoryItems(
                channel.id,
                mergedUnique,
                isSaga,
                isSeries,
            )
            val updCat = MediaCategory(catTitle, finalChronologicalList, "chat_${channel.id}")
            // An unknown title appends a new category, and sortCategoriesByOfficialOrder then
            // decides its position.
            if (catIdx >= 0) updatedCats[catIdx] = updCat else updatedCats.add(updCat)
            model._categories.value = model.sortCategoriesByOfficialOrder(updatedCats)
            model._isLoadingCatalog.value = false
            if (current == AppScreen.QR_LOGIN || current == AppScreen.PHONE_LOGIN || current == AppScreen.PASSWORD_2FA) {
                model.replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
            }
        }
    }
}
