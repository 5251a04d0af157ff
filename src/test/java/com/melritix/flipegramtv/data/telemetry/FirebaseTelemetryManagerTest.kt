package com.melritix.flipegramtv.data.telemetry

import android.app.Application
import android.content.Context
import com.melritix.stubs.remote.RemoteStoreServer
import java.io.File
import java.time.LocalDate
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirebaseTelemetryManagerTest {

    private val data = File("stubs/remote/telemetry-rtdb.json")
    private lateinit var store: RemoteStoreServer

    @Before
    fun startStore() {
        store = RemoteStoreServer(data).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
    }

    @After
    fun stopStore() = store.stop()

    @Test
    fun withoutAStoredProfileTheUserIsADemoCappedAtThreeChannels() {
        val profile = FirebaseTelemetryManager.fetchUserProfile(777L)
        assertEquals("demo", profile.rol)
        assertTrue(profile.isDemo)
        assertEquals(3, profile.maxAllowedChannels)
        assertFalse(profile.canAccessVipFeatures)
    }

    @Test
    fun aVipProfileServedByTheTestIsUnlimitedUntilItsDateHasPassed() {
        store.stop()
        store = object : RemoteStoreServer(data) {
            override fun userProfile(telegramId: String): JSONObject {
                val limit = if (telegramId == "42") LocalDate.now().plusDays(30) else LocalDate.now().minusDays(2)
                return JSONObject().put("rol", "vip").put("fecha_limite", limit.toString())
            }
        }.startServer()
        FirebaseTelemetryManager.baseUrl = store.url

        val vip = FirebaseTelemetryManager.fetchUserProfile(42L)
        assertTrue(vip.isVip && vip.canAccessVipFeatures)
        assertNull(vip.maxAllowedChannels)
        assertTrue(vip.daysRemaining!! in 29..30)
        assertFalse(vip.isExpired)
        assertTrue(FirebaseTelemetryManager.fetchUserProfile(43L).isExpired)
    }

    @Test
    fun officialChannelsComeFromTheStoreAndFromTheBuiltInListWhenItFails() {
        val documentales = -1004138274903L
        val channels = FirebaseTelemetryManager.fetchOfficialChannels()
        assertTrue(channels.any { it.id == documentales })
        // Inactive in the store, so left out.
        assertFalse(channels.any { it.id == -1004118174964L })
        assertTrue(FirebaseTelemetryManager.isOfficialChannel(documentales))
        assertTrue(FirebaseTelemetryManager.hasChannelConfigChanged(FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS, channels))

        store.stop()
        assertEquals(FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS, FirebaseTelemetryManager.fetchOfficialChannels())
        assertFalse(FirebaseTelemetryManager.isOfficialChannel(documentales))
    }

    @Test
    fun anAnnouncementIsFetchedUntilItIsConfirmedAndANewOneShowsAgain() {
        val context = RuntimeEnvironment.getApplication()
        val announcement = FirebaseTelemetryManager.fetchGlobalAnnouncement(context)!!
        assertEquals("bienvenida-2026", announcement.id)

        // What confirming the dialog stores.
        context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_confirmed_announcement_id", announcement.id).apply()
        assertNull(FirebaseTelemetryManager.fetchGlobalAnnouncement(context))

        putJson("${store.url}/global_announcements/id.json", "\"mantenimiento\"")
        assertEquals("mantenimiento", FirebaseTelemetryManager.fetchGlobalAnnouncement(context)?.id)
    }

    @Test
    fun aSignedInSessionIsStoredAndTheAdminIsToldOfTheNewLogin() {
        FirebaseTelemetryManager.syncUserSession(
            RuntimeEnvironment.getApplication(), 42L, "Ana", "ana_tv", setOf("-1004010069172"), listOf("TeveFlipe Películas")
        )
        waitUntil { read("admin_notifications") != "null" }
        val notice = JSONObject(read("admin_notifications")).let { it.getJSONObject(it.keys().next()) }
        assertEquals("demo", notice.getString("rol"))
        val device = JSONObject(read("sessions/42")).let { it.getJSONObject(it.keys().next()) }
        assertEquals("ana_tv", device.getString("username"))
        assertEquals("-1004010069172", device.getJSONArray("canales").getString(0))
    }

    private fun read(path: String): String {
        val request = Request.Builder().url("${store.url}/$path.json").build()
        return FirebaseTelemetryManager.httpClient.newCall(request).execute().use { it.body!!.string() }
    }
}
