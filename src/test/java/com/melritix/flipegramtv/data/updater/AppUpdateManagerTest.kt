package com.melritix.flipegramtv.data.updater

import android.app.Application
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.putJson
import com.melritix.stubs.remote.RemoteStoreServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {

    @Test
    fun anUpdateIsOfferedOnlyWhenTheStoreDescribesANewerVersion() {
        val store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        try {
            FirebaseTelemetryManager.baseUrl = store.url
            val context = RuntimeEnvironment.getApplication()
            assertFalse(runBlocking { AppUpdateManager.checkForUpdate(context) }!!.hasUpdate)

            putJson(
                "${store.url}/app_update.json",
                """{"versionCode": 2, "versionName": "1.1", "changelog": "Mejoras", "apkUrl": "${store.url}/teveflipe-update.apk"}"""
            )
            val info = runBlocking { AppUpdateManager.checkForUpdate(context) }!!
            assertTrue(info.hasUpdate)
            assertEquals("1.1", info.versionName)
            assertEquals("Mejoras", info.changelog)
        } finally {
            store.stop()
        }
    }
}
