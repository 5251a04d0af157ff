package com.melritix.flipegramtv

// Removes dead posts of the given chat from both the category grid and the global search results.
internal suspend fun MainViewModel.removeDeadItems(chatId: Long, deadSet: Set<Long>) {
    // 1. Filtrar de las categorías cargadas en memoria
    _categories.value = _categories.value.map { category ->
        category.copy(
            items = category.items.filterNot {
                // Both chat and message id must match; the same messageId in another chat is kept.
                it.chatId == chatId && it.messageId in deadSet
            }
        )
    }

    // 2. Filtrar también de la búsqueda global
    _globalSearchResults.value = _globalSearchResults.value.filterNot {
        it.chatId == chatId && it.messageId in deadSet
    }
}
