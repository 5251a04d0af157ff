package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Verifica asíncronamente si cada tópico de serie contiene el capítulo 1x01
 * y persiste el resultado en SharedPreferences.
 */
internal suspend fun MainViewModel.verifySeriesPilots(items: List<MediaItem>) {
    // 🔹 FILTRO: Solo procesamos series reales con un topicId de Foro válido
    val seriesToCheck = items.filter { (it.isSeries || it.isForumTopic) && it.topicId != 0 }
    if (seriesToCheck.isEmpty()) return

    val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
    val currentStatus = _seriesPilotStatus.value.toMutableMap()
    var hasChanges = false

    // Cargamos en el estado los resultados ya guardados en SharedPreferences
    for (item in seriesToCheck) {
        val cacheKey = "pref_has_pilot_${item.topicId}"
        // Values already in memory take precedence; only topics missing from the state are filled
        // from the cache.
        if (prefs.contains(cacheKey) && !currentStatus.containsKey(item.topicId)) {
            currentStatus[item.topicId] = prefs.getBoolean(cacheKey, true)
            hasChanges = true

        }
    }
    if (hasChanges) {
        // Publish once after the cache pass, so cached results show before any network call.
        _seriesPilotStatus.value = currentStatus.toMap()
    }

    for (item in seriesToCheck) {
        val cacheKey = "pref_has_pilot_${item.topicId}"

        // 1. Si ya está en caché, lo ignoramos por completo
        if (prefs.contains(cacheKey)) continue

        try {
            // 2. Descargamos los capítulos del tema
            val episodes = telegramService.getTopicEpisodes(item.chatId, item.topicId, 50)

            // 🚀 ORDENAMOS Y VALIDAMOS SI EXISTE EL S01E01
            val sortedEpisodes = episodes.sortedWith(
                compareBy({ it.season ?: 1 }, { it.episode ?: 1 }, { it.messageId })
            )

            // A missing season or episode counts as 1, so an unnumbered episode is treated as the
            // pilot.
            val hasPilot = sortedEpisodes.any { (it.season ?: 1) == 1 && (it.episode ?: 1) == 1 }

            if (!hasPilot) {
                val firstEp = sortedEpisodes.firstOrNull()
                val actualS = firstEp?.season ?: 1
                val actualE = firstEp?.episode ?: 1
                android.util.Log.d("SeriesFilter", "Serie descartada por incompleta '${item.title}': No contiene el 1x01 (inicia en S${actualS}E${actualE})")
            }

            // 3. Guardamos el resultado en SharedPreferences de forma permanente
            prefs.edit().putBoolean(cacheKey, hasPilot).apply()

            // 4. Actualizamos el StateFlow
            currentStatus[item.topicId] = hasPilot
            // A fresh copy is published after each topic, so collectors see progress and later
            // edits to currentStatus never reach the emitted map.
            _seriesPilotStatus.value = currentStatus.toMap()

        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            android.util.Log.w("SeriesFilter", "Error verificando piloto para '${item.title}': ${e.message}")
            // En caso de error no se guarda nada, así que se vuelve a intentar en la próxima verificación.
        }
    }
}
