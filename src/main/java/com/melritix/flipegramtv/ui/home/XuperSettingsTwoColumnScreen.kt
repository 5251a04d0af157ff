package com.melritix.flipegramtv.ui.home

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.stream.v2.StreamingConfig
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TeveCyanAccent
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary
import com.melritix.flipegramtv.ui.theme.TeveSurface
import com.melritix.flipegramtv.isLowRamDevice

/** Sections of the settings menu; index 3 (channels) opens the channel selector directly. */
private val SETTINGS_SECTIONS = listOf(
    "👤" to "Mi Cuenta",
    "🎬" to "Reproducción",
    "📚" to "Catálogo",
    "📡" to "Canales",
    "🛡️" to "Sistema",
    "🎨" to "Interfaz"
)

/** Values of "pref_external_player" (the ids the player launch reads) with their labels. */
private val EXTERNAL_PLAYERS = listOf(
    "always_ask" to "Preguntar siempre",
    "vlc" to "🟠 VLC",
    "just_player" to "🟣 Just Player",
    "nova" to "🔵 Nova Player",
    "mx_player" to "⚪ MX Player"
)

/** Values of "pref_drawer_mode" with their labels. */
private val DRAWER_MODES = listOf("auto" to "Automático", "expanded" to "Siempre abierto", "collapsed" to "Solo iconos")

/**
 * Button of the settings screen: a title, an optional subtitle and a value on the right. The
 * selected one is tinted; the focused one is white.
 */
@Composable
fun XuperSettingsActionButton(
    title: String,
    subtitle: String = "",
    value: String = "",
    isSelected: Boolean = false,
    focusRequester: FocusRequester = remember { FocusRequester() },
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }
    val glow = LocalFocusGlowColor.current
    val scale by animateFloatAsState(if (isFocused) 1.02f else 1f, tween(120), label = "settingsButtonScale")
    Row(
        modifier = modifier
            .focusRequester(focusRequester)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(12.dp))
            .background(
                when {
                    isFocused -> Color.White
                    isSelected -> TevePurplePrimary.copy(alpha = 0.55f)
                    else -> Color.White.copy(alpha = 0.06f)
                }
            )
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) glow else Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .tvSoundFeedback()
            .clickable(remember { MutableInteractionSource() }, null) { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = if (isFocused) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotEmpty()) {
                Text(text = subtitle, color = if (isFocused) Color.DarkGray else Color.LightGray, fontSize = 11.sp)
            }
        }
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(10.dp))
            Text(text = value, color = if (isFocused) Color.Black else TeveCyanAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Ajustes tab: a menu of sections on the left and the chosen section's settings on the right.
 * Preferences are stored in "teveflipe_prefs" by the toggle helpers; the settings the view model
 * or the home screen also hold are reported through their callbacks.
 */
@Composable
fun XuperSettingsTwoColumnScreen(
    profile: UserProfile,
    cacheSizeBytes: Long,
    hideIncompleteSeries: Boolean,
    onHideIncompleteSeriesChanged: (Boolean) -> Unit,
    drawerMode: String,
    onDrawerModeChanged: (String) -> Unit,
    focusGlow: String,
    onOnlyPersonalContentChanged: (Boolean) -> Unit,
    oledBlack: Boolean,
    onFocusGlowChanged: (String) -> Unit,
    channelNames: List<String>,
    onEditChannels: () -> Unit,
    onOledBlackChanged: (Boolean) -> Unit,
    onManualSync: () -> Unit,
    onRefreshTmdb: () -> Unit,
    onSettingIndexSelected: (Int) -> Unit,
    onLogout: () -> Unit,
    onNavigateToSidebar: () -> Unit,
    onCheckUpdates: () -> Unit,
    onOpenPrivacy: () -> Unit,
    sidebarFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    initialSettingIndex: Int?,
    onClearInitialSettingIndex: () -> Unit,
    isHomeActive: Boolean
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE) }
    val leftMenuRequesters = remember { List(SETTINGS_SECTIONS.size) { FocusRequester() } }
    val rightPanelFocusRequester = remember { FocusRequester() }
    val selectedSettingIndex = remember { mutableIntStateOf(initialSettingIndex ?: 0) }
    val focusedSettingIndex = remember { mutableIntStateOf(initialSettingIndex ?: 0) }
    var showRefreshDialog by remember { mutableStateOf(false) }

    LaunchedEffect(isHomeActive, initialSettingIndex) {
        restoreXuperSettingsFocusIfNeeded(
            isHomeActive, initialSettingIndex, leftMenuRequesters, onClearInitialSettingIndex,
            selectedSettingIndex, focusedSettingIndex
        )
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        Column(
            modifier = Modifier
                .width(250.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(16.dp))
                .background(TeveSurface)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = "⚙️ Ajustes", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(8.dp))
            SETTINGS_SECTIONS.forEachIndexed { index, (icon, label) ->
                XuperSettingsActionButton(
                    title = "$icon  $label",
                    isSelected = selectedSettingIndex.intValue == index,
                    focusRequester = leftMenuRequesters[index],
                    // Index 3 acts at once; the others hand focus to the right panel.
                    onClick = FocusRightPanelClick(index, onEditChannels, rightPanelFocusRequester, selectedSettingIndex),
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (index == 0) Modifier.focusRequester(contentFocusRequester) else Modifier)
                        .focusProperties { left = sidebarFocusRequester }
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                focusedSettingIndex.intValue = index
                                if (index != 3) {
                                    selectedSettingIndex.intValue = index
                                    onSettingIndexSelected(index)
                                }
                            }
                        }
                        .onPreviewKeyEvent { event ->
                            val native = event.nativeKeyEvent
                            if (native.action == android.view.KeyEvent.ACTION_DOWN && native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                                onNavigateToSidebar()
                                true
                            } else {
                                XuperChipFocusHandler.handleKeyEvent(index, onEditChannels, rightPanelFocusRequester, selectedSettingIndex)(event)
                            }
                        }
                )
            }
        }
        Spacer(Modifier.width(20.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val leftTarget = leftMenuRequesters[selectedSettingIndex.intValue]
            val backToMenu: (KeyEvent) -> Boolean = onKeyEventMenu(0, leftMenuRequesters, selectedSettingIndex)
            val firstModifier = Modifier
                .focusRequester(rightPanelFocusRequester)
                .focusProperties { left = leftTarget }
                .onPreviewKeyEvent(backToMenu)
            when (selectedSettingIndex.intValue) {
                0 -> {
                    SectionTitle("Mi Cuenta")
                    InfoLine("Rol", profile.rol.replaceFirstChar { it.uppercase() })
                    InfoLine("Estado", if (profile.isExpired) "Acceso vencido" else profile.estado)
                    if (profile.fechaLimite.isNotBlank()) {
                        InfoLine("Válido hasta", profile.fechaLimite + (profile.daysRemaining?.let { " ($it días)" } ?: ""))
                    }
                    InfoLine("Canales", if (profile.hasUnlimitedChannels) "Ilimitados" else "Hasta ${profile.maxAllowedChannels}")
                    XuperSettingsActionButton(
                        title = "🚪 Cerrar sesión",
                        subtitle = "Desvincula tu cuenta de Telegram de este dispositivo",
                        onClick = onLogout,
                        modifier = firstModifier.fillMaxWidth()
                    )
                }
                1 -> {
                    SectionTitle("Reproductor externo")
                    val externalPlayer = remember { mutableStateOf(prefs.getString("pref_external_player", "always_ask") ?: "always_ask") }
                    OptionRow(
                        options = EXTERNAL_PLAYERS,
                        selected = externalPlayer.value,
                        firstModifier = firstModifier,
                        onSelect = { id ->
                            externalPlayer.value = id
                            prefs.edit().putString("pref_external_player", id).apply()
                        }
                    )
                    SectionTitle("Streaming")
                    val v2Enabled = remember { mutableStateOf(StreamingConfig.isV2Enabled(context)) }
                    SwitchRow("Motor de streaming v2", "Caché por segmentos y lectura anticipada", v2Enabled, leftTarget, StreamingToggle(context, v2Enabled, 0))
                    val v2Stats = remember { mutableStateOf(StreamingConfig.isV2StatsEnabled(context)) }
                    SwitchRow("Estadísticas de streaming", "Muestra velocidad y búfer durante la reproducción", v2Stats, leftTarget, StreamingToggle(context, v2Stats, 1))
                }
                2 -> {
                    SectionTitle("Catálogo")
                    // The stored value wins over the one the screen was opened with, which may predate a change here.
                    val hideIncomplete = remember { mutableStateOf(prefs.getBoolean("pref_hide_incomplete_series", hideIncompleteSeries)) }
                    YesNoRow(
                        "Ocultar series incompletas", "Solo muestra series con su primer capítulo", hideIncomplete, firstModifier,
                        keyHandler = { flag -> XuperSettingsPersonalContentKeyHandler(flag, prefs, hideIncomplete, onHideIncompleteSeriesChanged, 1) }
                    ) { flag ->
                        ToggleFlagPreference(flag, onHideIncompleteSeriesChanged, prefs, hideIncomplete, 0).invoke()
                    }
                    val onlyPersonal = remember { mutableStateOf(prefs.getBoolean("pref_only_personal_content", false)) }
                    YesNoRow(
                        "Solo contenido personal", "Oculta los canales oficiales del catálogo", onlyPersonal,
                        Modifier.focusProperties { left = leftTarget },
                        keyHandler = { flag -> XuperSettingsPersonalContentKeyHandler(flag, prefs, onlyPersonal, onOnlyPersonalContentChanged, 0) }
                    ) { flag ->
                        ToggleFlagPreference(flag, onOnlyPersonalContentChanged, prefs, onlyPersonal, 1).invoke()
                    }
                    val rawPersonal = remember { mutableStateOf(prefs.getBoolean("pref_raw_personal_channels", !prefs.getBoolean("pref_enrich_personal_channels", false))) }
                    PrefYesNoRow("Canales personales sin carátulas", "No busca pósters de TMDb para tus vídeos personales", rawPersonal, leftTarget, prefs, 2)
                    XuperSettingsActionButton(
                        title = "🔄 Refrescar carátulas y metadatos",
                        subtitle = "Vuelve a buscar los pósters en TMDb",
                        onClick = { showRefreshDialog = true },
                        modifier = Modifier.fillMaxWidth().focusProperties { left = leftTarget }
                    )
                }
                3 -> {
                    SectionTitle("Canales")
                    channelNames.forEach { name -> InfoLine("•", name) }
                    XuperSettingsActionButton(
                        title = "📡 Editar canales",
                        subtitle = "Elige los canales de Telegram de tu catálogo",
                        onClick = onEditChannels,
                        modifier = firstModifier.fillMaxWidth()
                    )
                }
                4 -> {
                    SectionTitle("Sistema")
                    InfoLine("Caché", "%.1f MB".format(cacheSizeBytes / (1024.0 * 1024.0)))
                    val autoClean = remember { mutableStateOf(prefs.getBoolean("pref_auto_clean_cache_on_exit", true)) }
                    PrefYesNoRow("Limpiar caché al salir", "Borra la caché de vídeo al cerrar la app", autoClean, leftTarget, prefs, 0, firstModifier)
                    val lowRam = remember { mutableStateOf(prefs.getBoolean("pref_low_ram_mode", isLowRamDevice(context))) }
                    PrefYesNoRow("Modo de poca memoria", "Reduce cachés y animaciones", lowRam, leftTarget, prefs, 1)
                    XuperSettingsActionButton(title = "⬇️ Buscar actualizaciones", onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth().focusProperties { left = leftTarget })
                    XuperSettingsActionButton(title = "🔄 Sincronizar ahora", subtitle = "Busca novedades en tus canales", onClick = onManualSync, modifier = Modifier.fillMaxWidth().focusProperties { left = leftTarget })
                    XuperSettingsActionButton(title = "🛡️ Privacidad", onClick = onOpenPrivacy, modifier = Modifier.fillMaxWidth().focusProperties { left = leftTarget })
                }
                else -> {
                    SectionTitle("Interfaz")
                    val navSounds = remember { mutableStateOf(prefs.getBoolean("pref_navigation_sounds", true)) }
                    SwitchRow("Sonidos de navegación", "", navSounds, leftTarget, ToggleSoundPreference(prefs, navSounds, 0), firstModifier)
                    val introSound = remember { mutableStateOf(prefs.getBoolean("pref_intro_sound", true)) }
                    SwitchRow("Sonido de introducción", "", introSound, leftTarget, ToggleSoundPreference(prefs, introSound, 1))
                    val seasonal = remember { mutableStateOf(prefs.getBoolean(SeasonalThemeManager.PREF_KEY_ENABLED, true)) }
                    SwitchRow("Temas de temporada", "Decoraciones en fechas especiales", seasonal, leftTarget, StreamingToggle(context, seasonal, 2))
                    SectionTitle("Brillo de foco")
                    OptionRow(
                        options = FOCUS_GLOW_OPTIONS.map { it.first to it.second },
                        selected = focusGlow,
                        firstModifier = Modifier.focusProperties { left = leftTarget },
                        onSelect = onFocusGlowChanged
                    )
                    val oled = remember(oledBlack) { mutableStateOf(oledBlack) }
                    YesNoRow("Negro OLED", "Fondo negro puro", oled, Modifier.focusProperties { left = leftTarget }) { flag ->
                        oled.value = flag
                        onOledBlackChanged(flag)
                    }
                    SectionTitle("Menú lateral")
                    OptionRow(
                        options = DRAWER_MODES,
                        selected = drawerMode,
                        firstModifier = Modifier.focusProperties { left = leftTarget },
                        onSelect = onDrawerModeChanged
                    )
                }
            }
        }
    }

    if (showRefreshDialog) {
        Dialog(onDismissRequest = { showRefreshDialog = false }) {
            RefreshTmdbConfirmDialog(
                onConfirm = {
                    showRefreshDialog = false
                    onRefreshTmdb()
                },
                onDismiss = { showRefreshDialog = false }
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, color = TeveCyanAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row {
        Text(text = label, color = Color.LightGray, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        Text(text = value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Row of mutually exclusive options; the one equal to [selected] is marked. */
@Composable
private fun OptionRow(
    options: List<Pair<String, String>>,
    selected: String,
    firstModifier: Modifier,
    onSelect: (String) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEachIndexed { index, (id, label) ->
            XuperSettingsActionButton(
                title = (if (id == selected) "● " else "○ ") + label,
                isSelected = id == selected,
                onClick = { onSelect(id) },
                modifier = (if (index == 0) firstModifier else Modifier).weight(1f)
            )
        }
    }
}

/** A setting with "Sí" and "No" options; [onSet] receives the chosen value. */
@Composable
private fun YesNoRow(
    title: String,
    subtitle: String,
    state: MutableState<Boolean>,
    firstModifier: Modifier,
    keyHandler: ((Boolean) -> (Any) -> Boolean)? = null,
    onSet: (Boolean) -> Unit
) {
    Column {
        Text(text = title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotEmpty()) Text(text = subtitle, color = Color.LightGray, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(true to "Sí", false to "No").forEachIndexed { index, (flag, label) ->
                val base = if (index == 0) firstModifier else Modifier
                XuperSettingsActionButton(
                    title = label,
                    isSelected = state.value == flag,
                    onClick = { onSet(flag) },
                    modifier = (if (keyHandler != null) base.onPreviewKeyEvent(keyHandler(flag)) else base).weight(1f)
                )
            }
        }
    }
}

/**
 * A Sí/No setting stored by XuperSettingsToggleKeyHandler: [prefClassId] 0 auto-clean cache on
 * exit, 1 low-RAM mode, 2 raw personal channels.
 */
@Composable
private fun PrefYesNoRow(
    title: String,
    subtitle: String,
    state: MutableState<Boolean>,
    leftTarget: FocusRequester,
    prefs: android.content.SharedPreferences,
    prefClassId: Int,
    firstModifier: Modifier = Modifier
) {
    @Suppress("UNCHECKED_CAST")
    YesNoRow(
        title, subtitle, state, firstModifier.focusProperties { left = leftTarget },
        keyHandler = { flag -> XuperSettingsToggleKeyHandler(flag, prefs, state, prefClassId) }
    ) { flag ->
        XuperTvHomeScreenKtExternalSyntheticLambda139(flag, prefs, state as MutableState<Any?>, prefClassId).invoke()
    }
}

/** An on/off setting switched by [toggle], which flips [state] and stores it. */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    state: MutableState<Boolean>,
    leftTarget: FocusRequester,
    toggle: () -> Unit,
    firstModifier: Modifier = Modifier
) {
    XuperSettingsActionButton(
        title = title,
        subtitle = subtitle,
        value = if (state.value) "Activado" else "Desactivado",
        isSelected = state.value,
        onClick = toggle,
        modifier = firstModifier.fillMaxWidth().focusProperties { left = leftTarget }
    )
}
