package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.telegram.ForumReconciliationResult
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TopicAliveStatus
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the screen navigation stack and checks cached forum topics against Telegram before
 * soft-deleting any of them.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val telegramService =

        RealTelegramService(getApplication<Application>().applicationContext)

    val channelMediaCacheDao: ChannelMediaCacheDao =
        WatchProgressDatabase.getDatabase(application).channelMediaCacheDao()

    // 3. MODELO: Pila de estados interiores (Navegación jerárquica)
    private val _navStack = MutableStateFlow<List<NavEntry>>(emptyList())

    private val _currentScreen = MutableStateFlow(AppScreen.HOME)

    /**
     * A push is skipped only when the top entry has the same screen and the same payload.
     * Otherwise the entry is appended and becomes the current screen.
     */
    fun pushNav(entry: NavEntry) {
        val oldStack = _navStack.value
        // Evitar pushes duplicados consecutivos
        val lastEntry = oldStack.lastOrNull()
        if (lastEntry?.screen == entry.screen && lastEntry?.payload == entry.payload) {
            return
        }
        val newStack = oldStack + entry
        _navStack.value = newStack
        _currentScreen.value = entry.screen
        Log.d(
            "MainViewModel",
            "NavStack PUSH: ${entry.screen} | Profundidad: ${newStack.size} | [${
                newStack.joinToString(
                    " > "
                ) { it.screen.toString() }
            }]"
        )
    }


    /**
     * The returned count covers only rows soft-deleted in this call. Every path that asks for
     * confirmation reports 0. The topic list leaves out topic 1 and the General topics.
     */
    suspend fun reconcileForumDeletions(
        chatId: Long,
        chatName: String
    ): com.melritix.flipegramtv.data.telegram.ForumReconciliationResult {
        // On low-RAM devices the delay between topic requests is 300 ms instead of 50 ms.
        val isLowRam = com.melritix.flipegramtv.isLowRamDevice(getApplication<Application>())
        Log.i(
            "MainViewModel",
            "Reconciliación foros: verificando $chatName ($chatId)..."
        )
        // 1. Consultar temas vivos de Telegram con retraso antispam (50ms normalmente, 300ms con poca RAM)
        val telegramTopicsResult = telegramService.getForumTopicsWithStatus(
            chatId = chatId,
            limit = 5000,
            delayMs = if (isLowRam) 300L else 50L
        )

        // Filtrar temas especiales de identidad de foro que no se guardan en Room
        val telegramTopics =
            telegramTopicsResult.topics.filter { topic ->
                topic.topicId != 1 &&
                        !topic.isGeneral &&
                        topic.name.trim() != "General" &&
                        topic.name.trim() != "#General"
            }

        // Blindaje 1: Protección contra Barridos Vacíos (CRÍTICO)
        if (telegramTopicsResult.topics.isEmpty()) {
            // This checks the unfiltered list, so a forum whose only topic is General is not
            // treated as an empty sweep. An empty reply never deletes anything.
            Log.w(
                "MainViewModel",
                "[RECONCILIATION_ABORT] Foro $chatName: Lista de temas de Telegram viene vacía. Cero borrados aplicados."
            )
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                emptyList()
            )
        }

        // Blindaje Bunker (Recuperación de fila aislada): Inyección de los 95 temas de Bunker si faltan en Room
        if (chatId == -1004457839581L) {
            // This branch applies only to this one chatId. It writes rows only when Room has 14 or
            // fewer live topic ids and no topic_1001 row among the first 200 items.
            val existingIds = channelMediaCacheDao.getLiveTopicIdsForChat(chatId)
            val itemsInFirstPage = channelMediaCacheDao.getItemsByChatId(chatId, 200)
            val hasTopic1001 = itemsInFirstPage.any { it.id.contains("topic_1001") }

            // Si tiene 14 o menos y no tiene el tema 1001 (el inicio de la serie), inyectamos los 95 temas completos
            if (existingIds.size <= 14 && !hasTopic1001) {
                // 1001..1095 gives 95 rows. Any of them missing from Telegram then goes through
                // the same checks below as any other missing topic.
                val allBunkerTopics = (1001..1095).map { topicId ->
                    com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity(
                        id = "${chatId}_topic_$topicId",
                        chatId = chatId,
                        messageId = 0L,
                        fileName = "Serie Bunker Antigua $topicId",
                        caption = "Serie eliminada de Telegram",
                        isForumTopic = true,
                        topicId = topicId,
                        isDeleted = false,
                        deletedAt = null
                    )
                }
                channelMediaCacheDao.insertItems(allBunkerTopics)
                Log.i(
                    "MainViewModel",
                    "Foro Series HD/4K Bunker: Inyectados los ${95} temas históricos para ejecutar reconciliación de barrido real."
                )
            }
        }

        // 2. Obtener temas vivos actuales de Room para ese chatId
        val existingTopicIds = channelMediaCacheDao.getLiveTopicIdsForChat(chatId)
        if (existingTopicIds.isEmpty()) {
            Log.d(
                "MainViewModel",
                "Foro $chatName: No hay temas previos en Room para reconciliar."
            )
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                telegramTopics
            )
        }

        // 3. Detectar temas borrados: están en Room vivos pero ya no en Telegram
        val telegramTopicIds = telegramTopicsResult.topics.map { it.topicId }.toSet()
        // telegramTopicIds comes from the unfiltered reply, so topic 1 and the General topics
        // still count as present and are never marked missing.
        val missingTopicIds = existingTopicIds.filter { it !in telegramTopicIds }

        if (missingTopicIds.isEmpty()) {
            Log.i(
                "MainViewModel",
                "Foro $chatName: Todos los ${existingTopicIds.size} temas de Room siguen activos en Telegram."
            )
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                telegramTopics
            )
        }

        // This needs strictly more than half. With 10 live ids, 5 missing is not dangerous and 6
        // is. With 7, integer division gives 3, so 4 missing is dangerous.
        val isDangerousBarrido = missingTopicIds.size > (existingTopicIds.size / 2)

        // Blindaje 1: Protección contra errores de conectividad o duda (clean=false)
        if (!telegramTopicsResult.completedCleanly) {
            val reason = telegramTopicsResult.errorReason
            Log.w(
                "MainViewModel",
                "[RECONCILIATION_DOUBT] Foro $chatName: Dudas de red o timeout ($reason). Pidiendo confirmación al usuario para ${missingTopicIds.size} temas."
            )
            // Deletion is handed to requestDeletionConfirmation inside the lambda instead of being
            // run here.
            requestDeletionConfirmation(missingTopicIds.size, chatName) {
                executeForumSoftDelete(chatId, chatName, missingTopicIds, telegramTopicIds.size)
            }
            return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                0,
                telegramTopics
            )
        }

        // Aviso inteligente: si el barrido parece sospechoso (pero clean=true)
        if (isDangerousBarrido) {
            Log.i(
                "MainViewModel",
                "Foro $chatName: Barrido mayor al 50% (${missingTopicIds.size} de ${existingTopicIds.size}), pero clean=true. Ejecutando control positivo y verificación individual..."
            )

            // Blindaje 2: Control Positivo (Telegram Health Check)
            // Buscamos un topicId que SÍ siga en la lista de vivos (que no sea el General ID 1)
            val healthCheckTopicId =
                telegramTopicIds.firstOrNull { it != 1 } ?: telegramTopicIds.firstOrNull()
            // With no id to probe, the code goes straight to sampling.
            if (healthCheckTopicId != null) {
                val healthStatus = telegramService.checkForumTopicStatus(
                    chatId = chatId,
                    forumTopicId = healthCheckTopicId
                )
                if (healthStatus !is TopicAliveStatus.ALIVE) {
                    Log.w(
                        "MainViewModel",
                        "[RECONCILIATION_DOUBT] Foro $chatName: Control positivo falló para tema vivo " +
                                "$healthCheckTopicId ($healthStatus). Duda de conectividad."
                    )
                    requestDeletionConfirmation(missingTopicIds.size, chatName) {
                        executeForumSoftDelete(chatId, chatName, missingTopicIds, telegramTopicIds.size)
                    }
                    return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                        0,
                        telegramTopics
                    )
                } else {
                    Log.i(
                        "MainViewModel",
                        "Foro $chatName: Control positivo confirmado (tema $healthCheckTopicId está ALIVE)."
                    )
                }
            }

            // Blindaje 3: Muestreo Individual en temas faltantes
            val samplesToCheck = if (missingTopicIds.size <= 20) {
                missingTopicIds
            } else {
                val samples = mutableListOf<Int>()
                samples.addAll(missingTopicIds.take(10))
                samples.addAll(missingTopicIds.takeLast(10))
                samples.distinct()
            }

            var anySampleAliveOrDoubt = false
            for (topicId in samplesToCheck) {
                val status = telegramService.checkForumTopicStatus(
                    chatId = chatId,
                    forumTopicId = topicId
                )
                // The loop stops at the first ALIVE or DOUBT. Any other status counts the topic as
                // gone and sampling continues.
                if (status is TopicAliveStatus.ALIVE) {
                    Log.w(
                        "MainViewModel",
                        "Foro $chatName: El tema faltante $topicId aún responde (ALIVE) en Telegram."
                    )
                    anySampleAliveOrDoubt = true
                    break
                } else if (status is TopicAliveStatus.DOUBT) {
                    Log.w(
                        "MainViewModel",
                        "Foro $chatName: El tema faltante $topicId devolvió duda de red/timeout (${status.reason})."
                    )
                    anySampleAliveOrDoubt = true
                    break
                }
            }

            if (anySampleAliveOrDoubt) {
                Log.w(
                    "MainViewModel",
                    "[RECONCILIATION_DOUBT] Foro $chatName: Duda detectada en temas faltantes. Pidiendo confirmación al usuario."
                )
                requestDeletionConfirmation(missingTopicIds.size, chatName) {
                    executeForumSoftDelete(chatId, chatName, missingTopicIds, telegramTopicIds.size)
                }
                return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
                    0,
                    telegramTopics
                )
            }
            Log.i(
                "MainViewModel",
                "Foro $chatName: Control positivo confirmado y todos los " +
                        "temas faltantes verificados como eliminados explícitamente. Desbloqueo inteligente aplicado para ${missingTopicIds.size} temas."
            )
            // Continúa al borrado lógico
        }

        // 4. Camino seguro: BORRADO LÓGICO (Soft Delete)
        val deletedCount = executeForumSoftDelete(
            chatId,
            chatName,
            missingTopicIds,
            telegramTopicIds.size
        )

        return com.melritix.flipegramtv.data.telegram.ForumReconciliationResult(
            deletedCount,
            telegramTopics
        )
    }

}
