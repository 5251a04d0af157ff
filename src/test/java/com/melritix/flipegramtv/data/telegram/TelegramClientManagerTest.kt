package com.melritix.flipegramtv.data.telegram

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Telegram layer against the TDLib stand-in and its sample account (stubs/tdlib-data).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelegramClientManagerTest {

    private lateinit var manager: TelegramClientManager

    @Before
    fun freshManager() {
        // The manager is a process singleton; every test starts one on its own (empty) app dirs.
        TelegramClientManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        manager = TelegramClientManager.getInstance(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        manager.scope.cancel()
        manager.closeClient()
    }

    private fun waitFor(what: String, timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Sin llegar a: $what (estado ${manager.authState.value})")
            Thread.sleep(20)
        }
    }

    private fun signIn() {
        signInByPhone(manager)
        waitFor("usuario") { manager.currentUserId != 0L }
    }

    private fun channel(title: String) = manager.userChannels.value.firstOrNull { it.title == title }

    @Test
    fun phoneSignInWithCodeAndPasswordReachesAuthenticated() {
        waitFor("QR") { manager.authState.value is TelegramAuthState.QrCodeReady }
        manager.sendPhoneNumber("+34 600 111 222")
        waitFor("código") { manager.authState.value is TelegramAuthState.CodeRequested }
        assertEquals("+34600111222", (manager.authState.value as TelegramAuthState.CodeRequested).phoneNumber)

        manager.checkAuthenticationCode("24-680")
        waitFor("contraseña") { manager.authState.value is TelegramAuthState.PasswordRequested }
        assertEquals("lo que se come en el cine", (manager.authState.value as TelegramAuthState.PasswordRequested).hint)

        manager.sendPassword("palomitas")
        waitFor("sesión") { manager.authState.value == TelegramAuthState.Authenticated }
        waitFor("usuario") { manager.currentUserId == 5400012345L }
    }

    @Test
    fun wrongCodeAndWrongPasswordAreReported() {
        waitFor("QR") { manager.authState.value is TelegramAuthState.QrCodeReady }
        manager.sendPhoneNumber("+34 600 111 222")
        waitFor("código") { manager.authState.value is TelegramAuthState.CodeRequested }

        manager.checkAuthenticationCode("11111")
        waitFor("error de código") { (manager.authState.value as? TelegramAuthState.CodeRequested)?.error != null }
        assertEquals("Código incorrecto. Verifica el código recibido en Telegram.",
            (manager.authState.value as TelegramAuthState.CodeRequested).error)

        manager.checkAuthenticationCode("24680")
        waitFor("contraseña") { manager.authState.value is TelegramAuthState.PasswordRequested }
        manager.sendPassword("palomitas-no")
        waitFor("error de contraseña") { (manager.authState.value as? TelegramAuthState.PasswordRequested)?.error != null }
        assertEquals("Contraseña 2FA incorrecta. Inténtalo de nuevo.",
            (manager.authState.value as TelegramAuthState.PasswordRequested).error)
    }

    @Test
    fun aNumberTheAccountDoesNotKnowSentFromTheQrStepShowsItsError() {
        waitFor("QR") { manager.authState.value is TelegramAuthState.QrCodeReady }
        // From the QR step the number is held while the client restarts, then sent.
        manager.sendPhoneNumber("+34 600 999 999")
        waitFor("error") { manager.authState.value is TelegramAuthState.Error }
        assertEquals("Este número no está registrado en Telegram. Regístralo primero en la app oficial de tu móvil.",
            (manager.authState.value as TelegramAuthState.Error).message)
    }

    @Test
    fun resetWhileSignedInSignsOutAndShowsAFreshQrCode() {
        signIn()
        manager.resetAuth()
        waitFor("QR nuevo") { manager.authState.value is TelegramAuthState.QrCodeReady }
        assertEquals(0L, manager.currentUserId)
    }

    @Test
    fun resetWhileTheQrCodeWaitsForTheOtherDeviceShowsItAgain() {
        waitFor("QR") { manager.authState.value is TelegramAuthState.QrCodeReady }
        val link = (manager.authState.value as TelegramAuthState.QrCodeReady).link
        // Back from the phone step before any number was sent.
        manager.resetAuth()
        waitFor("QR otra vez", 2000) { manager.authState.value is TelegramAuthState.QrCodeReady }
        assertEquals(link, manager.qrCodeLink.value)
    }

    @Test
    fun qrSignInIsConfirmedByTheOtherDevice() {
        waitFor("QR") { manager.authState.value is TelegramAuthState.QrCodeReady }
        val link = (manager.authState.value as TelegramAuthState.QrCodeReady).link
        assertTrue(link, link.startsWith("tg://login?token="))
        assertEquals(link, manager.qrCodeLink.value)

        // The account has 2FA, so the scanned code still asks for the password.
        waitFor("contraseña tras el QR", 10_000) { manager.authState.value is TelegramAuthState.PasswordRequested }
        manager.sendPassword("palomitas")
        waitFor("sesión") { manager.authState.value == TelegramAuthState.Authenticated }
    }

    @Test
    fun signedInUserSeesTheirChannelsOfBothLists() {
        signIn()
        waitFor("canales") { manager.userChannels.value.size >= 5 }
        assertEquals("channel", channel("TeveFlipe Películas")?.type)
        assertEquals(5, channel("TeveFlipe Películas")?.videoCount) // 4 videos and a video document
        assertEquals("channel", channel("Cine de Autor")?.type) // archived
        assertEquals("channel", channel("Mis vídeos de Marta")?.type)
        val forum = channel("TeveFlipe Series")!!
        assertEquals("forum", forum.type)
        assertTrue(forum.isForum)
        assertNull(channel("TeveFlipe Kids")) // not joined
        // Chat photos are downloaded and filled in.
        waitFor("foto del canal") { channel("TeveFlipe Películas")?.photoUrl?.let { File(it).isFile } == true }
    }

    @Test
    fun forumTopicsSkipTheGeneralTopic() = runBlocking {
        signIn()
        val result = manager.getForumTopicsWithStatus(-1004457839581L, 100)
        assertTrue(result.errorReason, result.completedCleanly)
        assertEquals(listOf("Los Vecinos (2021)", "Capitán Brisa", "Misterio en el Faro"), result.topics.map { it.name })
        assertEquals(listOf(2, 4, 3), result.topics.map { it.topicId })
        assertEquals(TopicAliveStatus.ALIVE, manager.checkForumTopicStatus(-1004457839581L, 2))
        assertEquals(TopicAliveStatus.EXPLICITLY_DELETED, manager.checkForumTopicStatus(-1004457839581L, 99))
    }

    @Test
    fun joiningAnOfficialChannelByInviteLinkMutesAndArchivesIt() = runBlocking {
        signIn()
        val officialId = -1004383923903L
        manager.setDynamicOfficialChannels(listOf(ManagedChannel(officialId, "TeveFlipe Kids", "https://t.me/+TeveFlipeKids")))
        assertFalse(manager.isUserMemberOfChat(officialId))

        assertTrue(manager.joinChatByInviteLink("t.me/joinchat/TeveFlipeKids"))
        assertTrue(manager.isUserMemberOfChat(officialId))
        waitFor("canal unido en la lista") { channel("TeveFlipe Kids") != null }
        waitFor("silenciado y archivado") { manager.isChatMuted(officialId) && manager.isChatArchived(officialId) }
        assertFalse(manager.joinChatByInviteLink("https://t.me/+NoExiste"))

        assertTrue(manager.leaveChat(officialId))
        assertNull(channel("TeveFlipe Kids"))
        assertFalse(manager.isUserMemberOfChat(officialId))
    }

    @Test
    fun downloadedVideoPartsAreReadBackFromTheFileCache() = runBlocking {
        signIn()
        // "El gran viaje" is message 2 of TeveFlipe Películas (TDLib ids are server ids << 20).
        val fileId = manager.getFreshVideoFileId(-1004010069172L, 2L shl 20)!!
        assertNull(manager.readFilePart(fileId, 0, 64, 2000))

        manager.downloadChunk(fileId, 0L, 0L, 32)
        waitFor("descarga completa") { manager.isFileDownloadCompleted(fileId) }
        val source = RandomAccessFile("stubs/tdlib-data/media/el-gran-viaje.mp4", "r")
        val expected = ByteArray(64).also { source.seek(5000); source.readFully(it); source.close() }
        assertArrayEquals(expected, manager.readFilePart(fileId, 5000, 64, 2000))
        assertEquals(File(manager.getLocalFilePath(fileId)!!).length(), manager.getDownloadedPrefixSize(fileId, 0))

        // A part asked for with offset and limit is all that lands on disk.
        val otherId = manager.getFreshVideoFileId(-1004010069172L, 3L shl 20)!!
        manager.downloadChunk(otherId, 4096L, 2048L, 32)
        waitFor("tramo descargado") { manager.getDownloadedPrefixSize(otherId, 4096L) == 2048L }
        assertEquals(2048, manager.readFilePart(otherId, 4096, 2048, 2000)?.size)
        assertNull(manager.readFilePart(otherId, 0, 16, 2000))
    }
}
