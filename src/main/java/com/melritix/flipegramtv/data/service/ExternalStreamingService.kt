/*
 * Keeps the app in the foreground with an ongoing, low-priority notification while video plays in
 * an external player. Callers use start with a title, which travels as an intent extra to
 * onStartCommand; that method builds the notification and promotes the service with
 * startForeground. stop asks the system to end the service. onCreate creates the notification
 * channel before the first onStartCommand posts a notification on it, and nothing binds to the
 * service.
 */
package com.melritix.flipegramtv.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.R

/**
 * Servicio en primer plano (Foreground Service) que se activa durante la reproducción
 * hacia reproductores externos.
 * Mantiene activo el servidor de streaming mientras la aplicación está en segundo plano.
 */
class ExternalStreamingService : Service() {

    companion object {
        private const val TAG = "ExternalStreamingSvc"
        /**
         * One fixed ID for every start, so calling start again replaces the existing notification
         * instead of adding another.
         */
        private const val NOTIFICATION_ID = 8081
        private const val CHANNEL_ID = "teveflipe_external_streaming_channel"
        private const val EXTRA_TITLE = "extra_video_title"

        /**
         * Inicia el servicio de transmisión externa.
         * @param context Contexto de la aplicación.
         * @param title Título del contenido que se está reproduciendo externamente.
         */
        fun start(context: Context, title: String = "Vídeo") {
            // If starting fails, the error is only logged; the caller gets no result or exception.
            try {
                val intent = Intent(context, ExternalStreamingService::class.java).apply {
                    putExtra(EXTRA_TITLE, title)
                }
                // On API 26 and above, a service started this way must call startForeground soon
                // after. onStartCommand does this on every delivery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                Log.i(TAG, "Solicitado arranque de ExternalStreamingService para: $title")
            } catch (e: Exception) {
                Log.e(TAG, "Error iniciando ExternalStreamingService: ${e.message}", e)
            }
        }

        /**
         * Detiene el servicio de transmisión externa.
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context, ExternalStreamingService::class.java)
                // The intent names only the class, which is enough to identify the running
                // service; no extras are needed to stop it.
                context.stopService(intent)
                Log.i(TAG, "Solicitada detención de ExternalStreamingService")
            } catch (e: Exception) {
                Log.e(TAG, "Error deteniendo ExternalStreamingService: ${e.message}", e)
            }
        }
    }

    /**
     * Returning null means the service cannot be bound and is controlled only through start and
     * stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "ExternalStreamingService: Creado.")
        // The channel has to exist before a notification is posted on it on API 26 and above.
        // onCreate runs before the first onStartCommand, so this order holds.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Falls back to a generic title when the intent is null or has no extra.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Reproducción externa"
        Log.i(TAG, "ExternalStreamingService: Iniciando en modo Foreground para '$title'")
        
        val notification = buildNotification(title)
        
        startForeground(NOTIFICATION_ID, notification)
        
        // If the process is killed, the system does not recreate the service; a new call to start
        // is needed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "ExternalStreamingService: Destruido.")
    }

    private fun buildNotification(title: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            // Tapping the notification brings an existing MainActivity to the front instead of
            // stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and above. FLAG_UPDATE_CURRENT
        // reuses the pending intent with request code 0 and refreshes its extras.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TeVeFLIPE")
            .setContentText("Transmitiendo a reproductor externo: $title")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder priority is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Reproductor Externo",
                importance
            ).apply {
                description = "Mantiene activo el servidor de streaming de TeVeFLIPE durante la reproducción externa"
                setShowBadge(false)
            }
            // If the cast yields null, the channel is silently not created.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }
    }
}
