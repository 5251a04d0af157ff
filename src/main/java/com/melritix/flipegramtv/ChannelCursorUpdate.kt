package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Actualiza el cursor de progreso de sincronización del canal con `lastId`
 * y marca la sync como naturalmente completada cuando `completed = true`.
 */
internal fun MainViewModel.onChannelCursorUpdate(
    scope: CoroutineScope,
    syncGen: Long,
    channel: TelegramChatInfo,
    syncCompletedNaturally: Ref.BooleanRef,
    lastId: Long,
    completed: Boolean
) {
    if (!scope.isActive) return
    // Ignora cursores de una sincronización que ya fue reemplazada.
    if (syncGen != syncGeneration.get()) return
    // Zero or negative ids are never saved, so a batch without messages cannot reset the stored
    // cursor.
    if (lastId > 0L) {
        saveChannelCursor(channel.id, lastId)
    }
    // Only ever set to true here, never cleared.
    if (completed) {
        syncCompletedNaturally.element = true
    }
}
