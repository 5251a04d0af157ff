package com.melritix.flipegramtv

import android.app.Application
import android.graphics.Bitmap
import android.util.Log

import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.stream.LocalMediaStreamServer
import com.melritix.flipegramtv.data.stream.LocalStreamingServer
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartBackgroundValidator
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

import com.melritix.flipegramtv.isLowRamDevice

class TeveFlipeApp : Application(), ImageLoaderFactory {
    
    companion object {
        lateinit var instance: TeveFlipeApp
    }

    lateinit var clientManager: TelegramClientManager
    
    lateinit var telegramService: RealTelegramService
    var streamingServer8080: LocalStreamingServer? = null
    var streamingServerV2: LocalStreamingServerV2? = null

    override fun newImageLoader(): ImageLoader {
        // Evaluated once when the loader is built, so the cache sizes are fixed for the loader's
        // lifetime.
        val isLowRam = isLowRamDevice(this)
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizeBytes(if (isLowRam) 16 * 1024 * 1024 else 48 * 1024 * 1024) // 16MB o 48MB
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(cacheDir, "image_cache"))
                    .maxSizeBytes(if (isLowRam) 180L * 1024 * 1024 else 350L * 1024 * 1024) // 180MB o 350MB
                    .build()
            }
            .bitmapConfig(Bitmap.Config.RGB_565) // Consumir la mitad de RAM por píxel
            .allowRgb565(true)
            .allowHardware(!isLowRam) // Hardware bitmaps requieren RAM/GPU, se desactivan en low-RAM
            .respectCacheHeaders(false)
            .crossfade(!isLowRam) // Crossfade consume memoria y frames, se omite en low-RAM
            .build()
    }
    
    /**
     * Libera dinámicamente caches ante la presión de memoria del sistema operativo Android (TrimMemory).
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // En TrimMemory, Android avisa cuando corremos el riesgo de que el proceso sea terminado por falta de memoria.
        Log.i("TeveFlipeApp", "onTrimMemory invocado: level=${level}")
        
        // Each `>=` test is implied by the first, so this fires for any level at or above
        // TRIM_MEMORY_RUNNING_MODERATE, the lowest of the four constants.
        if (level >= TRIM_MEMORY_RUNNING_MODERATE || level >= TRIM_MEMORY_BACKGROUND || level >= TRIM_MEMORY_RUNNING_LOW || level >= TRIM_MEMORY_MODERATE) {
            // Limpiar caché de imagenes
            try {
                val imageLoader = Coil.imageLoader(this)
                imageLoader.memoryCache?.clear()
            } catch (e: Exception) {}
            
            // Disparar la purga de caches en MainViewModel
            try {
                MainViewModel.instance?.onTrimMemoryTriggered()
            } catch (e: Exception) {}
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        // Set first so that code running later in onCreate, or anywhere after it, can read
        // `instance`. Reading it before this point throws.
        instance = this

        // Limpieza de claves rechazadas cacheadas
        try {
            // Rejected keys do not carry over between process starts.
            MultipartBackgroundValidator.clearRejectedKeys(this)
        } catch (e: Exception) {}

        // Global Uncaught Exception Handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before the replacement so it can still be called
        // afterwards. Without that call the process would not terminate after the crash is logged.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("TeveFlipeApp", "FATAL CRASH in thread ${thread.name}", throwable)
            try {
                val crashFile = File(filesDir, "last_crash.txt")
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                throwable.printStackTrace(pw)
                pw.flush()
                val stackTrace = sw.toString()
                
                // Overwrites the file, so only the most recent crash is kept.
                crashFile.writeText("Crash at: ${Date()}\nThread: ${thread.name}\nException: ${throwable.javaClass.name}: ${throwable.message}\nStacktrace:\n$stackTrace")
            } catch (e: Exception) {
                // Ignore IO errors during a crash
            }
            // Call default handler so the app terminates cleanly
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // mkdirs returns false, and does not throw, when a folder already exists. These folders
        // are created before any server starts.
        try {
            File(cacheDir, "tdlib_media/temp").mkdirs()
            File(cacheDir, "tdlib_media/videos").mkdirs()
            File(cacheDir, "tdlib_media/documents").mkdirs()
            File(cacheDir, "stream_v2_cache").mkdirs()
            File(cacheDir, "stream_v2_multipart_cache").mkdirs()
            File(filesDir, "tdlib/temp").mkdirs()
        } catch (e: Exception) {
            Log.e("TeveFlipeApp", "Error inicializando carpetas raíz: ${e.message}")
        }

        // Inicializar manager de clientes
        clientManager = TelegramClientManager.getInstance(this)
        // Obtener el servicio real directamente del objeto Singleton
        telegramService = RealTelegramService.getInstance(this)
        
        // Inicializar y arrancar el servidor de streaming local (Puerto 8080).
        // El timeout de socket se amplía a 300 segundos para tolerar pausas del reproductor.
        try {
            // The timeout is in milliseconds, so 300000 is the 300 s in the log. If start throws,
            // the field stays null and the `?.` calls below do nothing.
            streamingServer8080 = LocalStreamingServer(LocalStreamingServer.DEFAULT_PORT, clientManager).also { it.start(300000, false) }
            Log.d("TeveFlipe", "LocalStreamingServer iniciado en http://127.0.0.1:8080 con timeout de socket de 300s (tolerante a pausas)")
        } catch (e: Exception) {
            Log.e("TeveFlipe", "LocalStreamingServer en 8080 no pudo iniciar o ya activo: ${e.message}")
        }

        // Servidor de medios local (Puerto 8899)
        try {
            // No reference to this server is kept, so abortStreaming and purgeStreamingFragments
            // cannot reach it.
            LocalMediaStreamServer(8899, telegramService).also { it.start(300000, false) }
            Log.d("TeveFlipe", "LocalMediaStreamServer iniciado en http://127.0.0.1:8899")
        } catch (e: Exception) {
            Log.e("TeveFlipe", "LocalMediaStreamServer en 8899 ya activo: ${e.message}")
        }

        // Inicializar y arrancar el nuevo servidor de proxy streaming avanzado (Puerto 8081)
        try {
            streamingServerV2 = LocalStreamingServerV2(this, clientManager).also { it.start(300000, false) }
            Log.d("TeveFlipe", "LocalStreamingServerV2 iniciado en http://127.0.0.1:8081 con timeout de socket de 300s (tolerante a pausas)")
        } catch (e: Exception) {
            Log.e("TeveFlipe", "LocalStreamingServerV2 en 8081 ya activo o error: ${e.message}")
        }

        // Inicializar manager de posters manuales
        ManualPosterManager.init(this)

        // Inicializar manager de metadatos manuales
        ManualMetadataManager.init(this)

        // Proveedor de cliente de Telegram para el warmup del streaming
        StreamWarmup.clientProvider = { clientManager.client }
    }

    /**
     * Aborta los streams activos; con id 0 cierra todas las sesiones del servidor V2.
     * Se ignora mientras haya una reproducción externa activa.
     */
    fun abortStreaming(fileId: Int?) {
        // Either flag alone is enough to skip the abort, so neither server is touched.
        if (LocalStreamingServerV2.isExternalPlaybackActive || MainActivity.isExternalPlayerActive) {
            Log.i("TeveFlipeApp", "abortStreaming ignorado: reproducción externa (VLC) activa")
            return
        }
        // The 8080 server receives fileId unchanged, including null and 0.
        streamingServer8080?.abortActiveStreams(fileId)
        // Both null and 0 close every V2 session.
        if (fileId != null && fileId != 0) {
            streamingServerV2?.closeSession(fileId)
        } else {
            streamingServerV2?.closeAllSessions()
        }
    }

    /**
     * Purga fragmentos huérfanos del servidor 8080, salvo con reproducción externa activa.
     */
    fun purgeStreamingFragments(fileId: Int?) {
        // The same external-playback guard as in abortStreaming.
        if (LocalStreamingServerV2.isExternalPlaybackActive || MainActivity.isExternalPlayerActive) {
            Log.i("TeveFlipeApp", "purgeStreamingFragments ignorado: reproducción externa (VLC) activa")
            return
        }
        streamingServer8080?.purgeOrphanFragments(fileId)
    }
}
