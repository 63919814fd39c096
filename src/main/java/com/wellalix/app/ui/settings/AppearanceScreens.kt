/*
 * Settings screens for chat appearance, the accent colour and the default chat wallpaper. Each
 * screen collects SettingsViewModel.chatAppearance as state and writes every change straight back
 * through a view-model setter, so the controls always show the stored value, not local edits. The
 * one piece of local state is the main screen's nightPick flag, which opens a time dialog for one
 * end of the night schedule. The accent and wallpaper screens share the Swatch composable and the
 * AccentPresets list.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.ui.theme.AccentPresets

/** Round colour swatch; a ring marks the selected one. */
@Composable
private fun Swatch(color: Color, selected: Boolean, tag: String, onClick: () -> Unit) {
    // Unselected swatches get an empty Modifier, so selected and unselected ones keep the same 44
    // dp size.
    val ring = if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.onBackground, CircleShape) else Modifier
    // The test tag comes last in the chain, so tests find each swatch by names such as "accent0"
    // or "wallpaper2".
    Column(
        Modifier.size(44.dp).then(ring).clip(CircleShape).background(color).clickable(onClick = onClick).testTag(tag),
    ) {}
}

/**
 * Chat appearance: text size, bubble corner radius and style, chat-list lines, swipe action and
 * the app UI scale, each saved through its SettingsViewModel setter; links to the accent colour
 * and default wallpaper screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatAppearanceScreen(
    onBack: () -> Unit,
    onOpenAccentColor: () -> Unit,
    onOpenWallpaper: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val a by viewModel.chatAppearance.collectAsState()
    // Which end of the night hours is being picked: true the start, false the end.
    var nightPick by remember { mutableStateOf<Boolean?>(null) }
    // A null nightPick means no dialog; true edits the start time and false edits the end time.
    nightPick?.let { start ->
        val initial = if (start) a.nightStartMinutes else a.nightEndMinutes
        // Stored times are minutes from midnight, split into hour and minute. For example, 1350
        // becomes 22:30.
        val state = rememberTimePickerState(initial / 60, initial % 60, is24Hour = true)
        // Only the chosen end is replaced, and the other is passed back unchanged. Clearing
        // nightPick then closes the dialog.
        val onConfirm = { minutes: Int ->
            if (start) viewModel.setNightScheduleHours(minutes, a.nightEndMinutes) else viewModel.setNightScheduleHours(a.nightStartMinutes, minutes)
            nightPick = null
        }
        AlertDialog(
            onDismissRequest = { nightPick = null },
            confirmButton = { TextButton(onClick = NightTimeConfirmAction(onConfirm, state)) { Text("Готово") } },
            dismissButton = { TextButton(onClick = { nightPick = null }) { Text("Отмена") } },
            title = { Text(if (start) "Начало" else "Конец") },
            text = { TimeInput(state) },
        )
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Оформление чатов") }, navigationIcon = { BackIconButton(onBack).Content() }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionHeader("Размер текста")
            // The range 0 to 3 with two steps gives four stops: 0, 1, 2 and 3. toInt truncates any
            // in-between value.
            Slider(
                value = a.textSizeLevel.toFloat(), valueRange = 0f..3f, steps = 2,
                onValueChange = { viewModel.setChatTextSizeLevel(it.toInt()) },
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            SettingsSectionHeader("Масштаб интерфейса")
            // This slider has no steps, so any float from 0.85 to 1.4 is saved while it is
            // dragged.
            Slider(
                value = a.uiScale, valueRange = 0.85f..1.4f,
                onValueChange = { viewModel.setAppUiScale(it) },
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // The header shows the stored radius, so it updates as the slider below is dragged.
            SettingsSectionHeader("Скругление пузырей: ${a.bubbleRadiusDp} dp")
            // The slider is continuous and toInt truncates, so dragging to 12.7 saves 12.
            Slider(
                value = a.bubbleRadiusDp.toFloat(), valueRange = 4f..28f,
                onValueChange = { viewModel.setChatBubbleRadiusDp(it.toInt()) },
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            SettingsSectionHeader("Стиль пузырей")
            // The radio button and the whole row both call the same setter, so tapping either
            // picks the style.
            ChatAppearancePrefs.BUBBLE_STYLES.forEach { style ->
                ListItem(
                    headlineContent = { Text(style) },
                    trailingContent = { RadioButton(selected = a.bubbleStyle == style, onClick = { viewModel.setChatBubbleStyle(style) }) },
                    modifier = Modifier.clickable { viewModel.setChatBubbleStyle(style) },
                )
            }
            SettingsSectionHeader("Список чатов")
            // The switch is on only when exactly 3 is stored, and it writes back either 3 or 2.
            SettingsToggleItem(
                title = "Три строки в списке", subtitle = "Иначе две",
                checked = a.chatListLines == 3, onChange = { viewModel.setChatListLines(if (it) 3 else 2) },
            )
            SettingsSectionHeader("Ночной режим по расписанию")
            // The subtitle shows the range as zero-padded hours and minutes. For example, start
            // 1350 and end 420 appear as 22:30 – 07:00.
            SettingsToggleItem(
                title = "По расписанию",
                subtitle = "%02d:%02d – %02d:%02d".format(
                    a.nightStartMinutes / 60, a.nightStartMinutes % 60, a.nightEndMinutes / 60, a.nightEndMinutes % 60,
                ),
                checked = a.nightScheduleEnabled, onChange = { viewModel.setNightScheduleEnabled(it) },
            )
            // Tapping sets nightPick, and the dialog at the top of this function opens on the next
            // composition.
            ListItem(
                headlineContent = { Text("Начало") },
                trailingContent = { Text("%02d:%02d".format(a.nightStartMinutes / 60, a.nightStartMinutes % 60)) },
                modifier = Modifier.clickable { nightPick = true },
            )
            ListItem(
                headlineContent = { Text("Конец") },
                trailingContent = { Text("%02d:%02d".format(a.nightEndMinutes / 60, a.nightEndMinutes % 60)) },
                modifier = Modifier.clickable { nightPick = false },
            )
            ListItem(headlineContent = { Text("Цвет акцента") }, modifier = Modifier.clickable(onClick = onOpenAccentColor))
            ListItem(headlineContent = { Text("Обои чатов") }, modifier = Modifier.clickable(onClick = onOpenWallpaper))
        }
    }
}

/** Accent colour picker over [AccentPresets]; the chosen colour is saved as ARGB (0 = the theme's own). */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AccentColorScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val a by viewModel.chatAppearance.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = { Text("Цвет акцента") }, navigationIcon = { BackIconButton(onBack).Content() }) },
    ) { padding ->
        FlowRow(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A preset is ringed only when its ARGB equals the stored value exactly.
            AccentPresets.forEachIndexed { i, c ->
                Swatch(c, a.accentColorArgb == c.toArgb(), "accent$i") { viewModel.setAccentColor(c.toArgb()) }
            }
        }
    }
}

/**
 * Default chat wallpaper: none (mode 0) or a plain colour (mode 1) from the accent presets.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ChatWallpaperScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val a by viewModel.chatAppearance.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = { Text("Обои чатов") }, navigationIcon = { BackIconButton(onBack).Content() }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Choosing no wallpaper changes only the mode, so the stored colour is kept for later.
            ListItem(
                headlineContent = { Text("Без обоев") },
                trailingContent = { RadioButton(selected = a.wallpaperMode == 0, onClick = { viewModel.setChatWallpaperMode(0) }) },
                modifier = Modifier.clickable { viewModel.setChatWallpaperMode(0) },
            )
            SettingsSectionHeader("Цвет")
            FlowRow(
                Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A swatch is ringed only in colour mode, so no swatch is ringed while no
                // wallpaper is set, even though a colour is still stored.
                AccentPresets.forEachIndexed { i, c ->
                    Swatch(c, a.wallpaperMode == 1 && a.wallpaperColorArgb == c.toArgb(), "wallpaper$i") {
                        // Saves the colour first, then switches to colour mode, so one tap both
                        // picks the colour and turns colour wallpaper on.
                        viewModel.setChatWallpaperColor(c.toArgb())
                        viewModel.setChatWallpaperMode(1)
                    }
                }
            }
        }
    }
}
