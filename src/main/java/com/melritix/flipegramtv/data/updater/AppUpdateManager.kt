package com.melritix.flipegramtv.data.updater

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.melritix.flipegramtv.BuildConfig
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object AppUpdateManager {

    private const val TAG = "AppUpdateManager"

    /**
     * Reads the update description (/app_update.json of the store). Null when the store has none;
     * network errors propagate, so a manual check can report them.
     */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${FirebaseTelemetryManager.baseUrl}/app_update.json").get().build()
        FirebaseTelemetryManager.httpClient.newCall(request).execute().use { response ->
            val body = if (response.isSuccessful) response.body?.string() else null
            if (body.isNullOrBlank() || body == "null") return@withContext null
            val json = JSONObject(body)
            val versionCode = json.optInt("versionCode", 0)
            UpdateInfo(
                hasUpdate = versionCode > BuildConfig.VERSION_CODE,
                versionCode = versionCode,
                versionName = json.optString("versionName", ""),
                changelog = json.optString("changelog", ""),
                apkUrl = json.optString("apkUrl", "")
            ).also { Log.i(TAG, "Versión remota ${it.versionName} ($versionCode), instalada ${BuildConfig.VERSION_CODE}") }
        }
    }

    /**
     * Downloads the APK of [info] into the cache, reporting 0..1 through [onProgress], then hands it
     * to the system installer. Throws when the download fails.
     */
    suspend fun downloadAndInstall(context: Context, info: UpdateInfo, onProgress: (Float) -> Unit) {
        val apk = withContext(Dispatchers.IO) {
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "teveflipe-${info.versionCode}.apk")
            val request = Request.Builder().url(info.apkUrl).get().build()
            FirebaseTelemetryManager.httpClient.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("Descarga fallida (HTTP ${response.code})")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
            file
        }
        onProgress(1f)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
