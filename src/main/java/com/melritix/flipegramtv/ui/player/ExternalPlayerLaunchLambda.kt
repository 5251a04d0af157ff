/*
 * Launches an external-player intent that the caller has already built. If that launch throws, it
 * retries with an intent aimed at the VLC package, built from the stored uri, title and resume
 * position. If that launch also throws, it clears the external-playback flags on MainActivity and
 * LocalStreamingServerV2 and shows a long toast instead.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2

class ExternalPlayerLaunchLambda(
    val context: Context,
    val intent: Intent,
    val packageName: String,
    val uri: Uri,
    val title: String,
    val positionMs: Long
) : () -> Unit {

    override fun invoke() {
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("TeveFlipe", "Error abriendo reproductor externo con paquete " + packageName + ": " + e.message, e)
            // Fall back to VLC with the same stream and resume position
            try {
                val vlcIntent = Intent(Intent.ACTION_VIEW)
                vlcIntent.setDataAndType(uri, "video/*")
                vlcIntent.setPackage("org.videolan.vlc")
                vlcIntent.putExtra("title", title)
                vlcIntent.putExtra("displayName", title)
                // A positive position asks VLC to resume there, for example at 90000 ms. Zero or a
                // negative value sets from_start so playback begins at the start.
                if (positionMs > 0L) {
                    vlcIntent.putExtra("position", positionMs)
                    vlcIntent.putExtra("from_start", false)
                } else {
                    vlcIntent.putExtra("from_start", true)
                }
                // NEW_TASK lets the launch work from a non-activity context. The read-URI grant
                // lets VLC open a content URI passed as the data.
                vlcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                vlcIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(vlcIntent)
            } catch (e2: Exception) {
                MainActivity.isExternalPlayerActive = false
                LocalStreamingServerV2.isExternalPlaybackActive = false
                Toast.makeText(context, "Instala VLC o Just Player en tu TV para reproducir este formato.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
