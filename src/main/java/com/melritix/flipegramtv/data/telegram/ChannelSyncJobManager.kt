package com.melritix.flipegramtv.data.telegram

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChannelSyncJobManager(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    private val channelGenerations = ConcurrentHashMap<Long, AtomicLong>()
    val channelJobs = ConcurrentHashMap<Long, Job>()

    /**
     * Obtiene el trabajo de sincronización actual para un canal, si existe.
     */
    fun getJob(channelId: Long): Job? = channelJobs[channelId]

    /**
     * Verifica si un canal específico tiene una sincronización activa.
     */
    fun isChannelSyncing(channelId: Long): Boolean {
        return channelJobs[channelId]?.isActive == true
    }

    /**
     * Obtiene la generación actual de sincronización para un canal.
     */
    fun getChannelGeneration(channelId: Long): Long {
        return channelGenerations[channelId]?.get() ?: 0L
    }

    /**
     * Cancela granularmente la sincronización de un canal específico.
     * No afecta otros canales en ejecución.
     */
    fun cancelChannel(channelId: Long, reason: String = "Cancelación granular solicitada"): Boolean {
        // The entry is removed even when its job is already inactive; true only when an active job
        // was cancelled.
        val existingJob = channelJobs.remove(channelId)
        if (existingJob != null && existingJob.isActive) {
            existingJob.cancel(CancellationException("Canal $channelId: $reason"))
            Log.i("ChannelSyncJobManager", "Canal $channelId: Sincronización cancelada de forma granular ($reason).")
            return true
        }
        return false
    }

    /**
     * Lanza una nueva tarea de sincronización para un canal, cancelando cualquier
     * tarea previa activa.
     */
    fun launchChannelSync(
        channelId: Long,
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher = defaultDispatcher,
        onStart: (() -> Unit)? = null,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // Bump the generation before cancelling the old job, so its finally sees a newer value and
        // leaves the map alone; e.g. gen 1 finishing after a relaunch sees 2 and skips removal.
        val generation = channelGenerations.computeIfAbsent(channelId) { AtomicLong(0L) }
        val currentGen = generation.incrementAndGet()

        val existingJob = channelJobs[channelId]
        if (existingJob != null && existingJob.isActive) {
            Log.d("ChannelSyncJobManager", "Canal $channelId: Cancelando job anterior activo (gen=${currentGen - 1}) para iniciar gen=$currentGen")
            existingJob.cancel(CancellationException("Reemplazado por nueva sincronización para canal $channelId (gen=$currentGen)"))
        }

        val jobContext = dispatcher + CoroutineName("ChannelSync-$channelId-gen-$currentGen")
        // LAZY start puts the job in channelJobs before its body runs; a block that finished
        // instantly could otherwise look for itself before registration and leave a stale entry.
        val newJob = scope.launch(context = jobContext, start = CoroutineStart.LAZY) {
            try {
                try {
                    // A failure to set the priority is ignored; the sync runs at the thread's
                    // existing priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                } catch (e: Exception) {}

                onStart?.invoke()
                block()
            } finally {
                // Solo la generación vigente se retira a sí misma del registro
                if (generation.get() == currentGen) {
                    // Identity is checked too, so the job never removes an entry it does not own.
                    if (channelJobs[channelId] == coroutineContext[Job]) {
                        channelJobs.remove(channelId)
                        Log.d("ChannelSyncJobManager", "Canal $channelId: Job gen=$currentGen retirado del registro tras finalizar.")
                    }
                }
            }
        }

        channelJobs[channelId] = newJob
        newJob.start()
        return newJob
    }

    /**
     * Registra manualmente un Job preexistente.
     */
    fun registerJob(channelId: Long, job: Job): Job {
        val generation = channelGenerations.computeIfAbsent(channelId) { AtomicLong(0L) }
        val currentGen = generation.incrementAndGet()

        val existingJob = channelJobs[channelId]
        // Registering the same job again never cancels it, but it still bumps the generation, so
        // only the newest completion handler removes the entry.
        if (existingJob != null && existingJob != job && existingJob.isActive) {
            existingJob.cancel(CancellationException("Reemplazado por registro manual de nuevo Job para canal $channelId (gen=$currentGen)"))
        }

        channelJobs[channelId] = job

        // This runs immediately if the job has already completed, dropping the entry at once.
        job.invokeOnCompletion {
            if (generation.get() == currentGen) {
                if (channelJobs[channelId] == job) {
                    channelJobs.remove(channelId)
                }
            }
        }

        return job
    }

    /**
     * Cancela todas las tareas de sincronización activas.
     */
    fun cancelAll(reason: String = "Cancelación global de sincronizaciones"): Int {
        var count = 0
        // Snapshot before clearing, so cancelled jobs find no entry to remove; only jobs still
        // active are counted.
        val jobsToCancel = ArrayList(channelJobs.entries)
        channelJobs.clear()

        for ((channelId, job) in jobsToCancel) {
            if (job.isActive) {
                job.cancel(CancellationException("Canal $channelId: $reason"))
                count++
            }
        }

        Log.i("ChannelSyncJobManager", "cancelAll: Canceladas $count tareas de sincronización ($reason).")
        return count
    }

    /**
     * Obtiene los identificadores de canales que tienen sincronizaciones activas en este momento.
     */
    fun getActiveChannelIds(): Set<Long> {
        return channelJobs.filter { it.value.isActive }.keys.toSet()
    }

    /**
     * Obtiene la cantidad de sincronizaciones de canales activas en este momento.
     */
    fun getActiveJobCount(): Int {
        return channelJobs.values.count { it.isActive }
    }

    /**
     * Cancela todas las tareas y elimina el mapeo de generaciones.
     */
    fun clear() {
        cancelAll("Limpieza y reinicio de gestor")
        // Generations restart from 0, so the next launch for a channel is gen 1 again.
        channelGenerations.clear()
    }

    companion object {
        private const val TAG = "ChannelSyncJobManager"
    }
}
