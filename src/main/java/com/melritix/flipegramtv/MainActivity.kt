package com.melritix.flipegramtv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock

import androidx.activity.ComponentActivity
import androidx.activity.ComponentActivityExternalSyntheticLambda0
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog

import coil.Coil

import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.service.ExternalStreamingService
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.flipegramtv.ui.auth.Password2FAScreen
import com.melritix.flipegramtv.ui.auth.TelegramPhoneLoginScreen
import com.melritix.flipegramtv.ui.auth.TelegramQrLoginScreen
import com.melritix.flipegramtv.ui.channels.ChannelSelectorScreen
import com.melritix.flipegramtv.ui.components.LogoutConfirmationDialog
import com.melritix.flipegramtv.ui.intro.IntroSplashScreen

class MainActivity : ComponentActivity() {

    internal val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SeasonalThemeManager.init(this)
        // The root as MainActivityLambda4 records it: TeveFlipeTheme(false) { appContent }.
        setContent { MainActivityLambda4(this, 0).invoke(currentComposer, 0) }
    }

    /** The screen switch, called with the composer of the theme's content (MainActivityLambda4). */
    fun appContent(composer: Composer, changed: Int) = composeWith(composer, changed) { AppContent() }

    /** An activity action (ComponentActivityExternalSyntheticLambda0) as a click handler. */
    private fun action(id: Int): () -> Unit = { ComponentActivityExternalSyntheticLambda0(this, id).invoke() }

    @Composable
    private fun AppContent() {
        val screen by viewModel.currentScreen.collectAsState()
        val authState by viewModel.telegramService.authState.collectAsState()
        val showLogoutDialog = remember { mutableStateOf(false) }
        when (screen) {
            AppScreen.SPLASH_LOADING -> {
                val catalogLoaded by viewModel.isInitialCatalogLoaded.collectAsState()
                // Only a signed-in user with chosen channels has a catalogue to wait for.
                val isCatalogReady = catalogLoaded || viewModel.screenAfterIntro() != AppScreen.CATALOG_HOME
                val authHolder = remember(authState) { mutableStateOf(authState) }
                IntroSplashScreen(
                    isCatalogReady = isCatalogReady,
                    isAudioEnabled = getSharedPreferences("teveflipe_prefs", MODE_PRIVATE).getBoolean("pref_intro_sound", true),
                    isTvMode = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION,
                    title = "TeveFlipe",
                    onFinish = { MainActivityLambda6(this, authHolder, 0).invoke() }
                )
            }
            AppScreen.QR_LOGIN -> TelegramQrLoginScreen(
                qrUrl = (authState as? TelegramAuthState.QrCodeReady)?.link ?: "",
                authState = authState,
                onBack = action(27),
                onShowPhoneLogin = action(12),
                onShowPasswordLogin = { viewModel.navigateTo(AppScreen.PASSWORD_2FA) }
            )
            AppScreen.PHONE_LOGIN -> TelegramPhoneLoginScreen(
                authState = authState,
                onPhoneSubmit = MainActivityCallback(this, 22),
                onCodeSubmit = MainActivityCallback(this, 24),
                onPasswordSubmit = MainActivityLambda9(this, 5),
                onCancel = action(20)
            )
            AppScreen.PASSWORD_2FA -> {
                val hint by viewModel.passwordHint.collectAsState()
                Password2FAScreen(hint = hint, authState = authState, onSubmit = MainActivityLambda9(this, 5), onBack = action(17))
            }
            AppScreen.CHANNEL_SELECTOR -> ChannelSelectorRoute()
            else -> {}
        }
        if (showLogoutDialog.value) {
            LogoutConfirmationDialog(
                onDismiss = { MainActivityLambda6(this, showLogoutDialog, 1).invoke() },
                onLogout = { MainActivityLambda6(this, showLogoutDialog, 2).invoke() },
                onLogoutAndLeaveChannels = { MainActivityLambda6(this, showLogoutDialog, 3).invoke() }
            )
        }
    }

    @Composable
    private fun ChannelSelectorRoute() {
        val userChannels by viewModel.telegramService.userChannels.collectAsState()
        val profile by viewModel.userProfile.collectAsState()
        val draft by viewModel.draftChannelIds.collectAsState()
        val selected by viewModel.selectedChannelIds.collectAsState()
        val officialChannels by viewModel.officialChannels.collectAsState()
        val showLimitDialog by viewModel.showChannelLimitDialog.collectAsState()
        ChannelSelectorScreen(
            channels = viewModel.filterChannelsForProfile(userChannels, profile),
            selectedIds = draft ?: selected,
            officialChannels = officialChannels,
            isLoading = userChannels.isEmpty(),
            onToggleChannel = MainActivityLambda9(this, 0),
            onConfirm = action(5),
            hasUnlimitedChannels = profile.hasUnlimitedChannels,
            userRole = profile.rol,
            onCancel = MainActivityLambda8(this, 0),
            onRepairChannel = MainActivityCallback(this, 0),
            onClearSelection = action(3),
            onChangeAccount = MainActivityLambda8(this, 5)
        )
        if (showLimitDialog) {
            Dialog(onDismissRequest = MainActivityLambda8(this, 7)) { MainActivityLambda4(this, 1).invoke(currentComposer, 0) }
        }
    }

    /**
     * onReady of the resume actions (MainActivityCallback 5 and 20): the stream is ready and its
     * session set, so the player opens on it at [startPositionMs].
     */
    fun resumePlayback(startPositionMs: Long) {
        val session = viewModel.activePlaybackSession.value ?: return
        viewModel._activePlaybackSession.value = session.copy(startPositionMs = startPositionMs)
        viewModel.pushNav(NavEntry(AppScreen.PLAYER, session.mediaId))
    }

    /** Continue watching (MainActivityCallback 6): plays the saved item from its saved position. */
    suspend fun resumeWatchProgress(progress: WatchProgressEntity) {
        viewModel.playMediaDirectly(progress.mediaId, progress.lastPositionMs)
    }

    companion object {
        // Process-wide flags read by the shared callbacks. The timestamp uses elapsedRealtime, so
        // wall-clock changes do not affect it.
        var isExternalPlayerActive = false
        var externalLaunchTimestampMs = 0L

        // Order: set the flags, tell the streaming server, start the service, then free caches.
        fun markExternalPlayerLaunched(context: Context, streamUrl: String) {
            isExternalPlayerActive = true
            externalLaunchTimestampMs = SystemClock.elapsedRealtime()

            LocalStreamingServerV2.isExternalPlaybackActive = true

            ExternalStreamingService.start(context, streamUrl)

            // Free image and segment RAM caches before handing off to the external player
            try {
                val imageLoader = Coil.imageLoader(context)
                imageLoader.memoryCache?.clear()

                val streamingServer = TeveFlipeApp.instance.streamingServerV2
                // Only the RAM tier of the segment cache is evicted. A missing server or cache
                // skips this step.
                streamingServer?.segmentCache?.evictRamCacheOnly()

                android.util.Log.i("MainActivity", "markExternalPlayerLaunched: RAM de Coil y L1 de segmentos liberada para reproductor externo.")
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error en limpieza de RAM previa a reproductor externo: ${e.message}")
            }
        }
    }
}
