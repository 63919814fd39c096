/*
 * Lays out notification switches, each read from collected NotificationPrefs and written through
 * its own SettingsViewModel setter. Two expandable lists let the user pick a call ringtone or a
 * message sound, and at most one of them is open at a time. A tapped ringtone is previewed through
 * a MediaPlayer held in remembered state. playCallPreview releases the previous player before
 * starting a new one, and a DisposableEffect handles cleanup when the screen leaves.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wellalix.app.call.CallRingtones
import com.wellalix.app.call.MessageSounds
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * Notification settings: the switches of [com.wellalix.app.data.local.NotificationPrefs], each
 * saved through its SettingsViewModel setter (which also refreshes the notifier's cached copy).
 * Per-type switches are greyed out while notifications are off.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSettingsScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // The State object is kept alongside its value p, because NotificationSoundSummary and
    // NotificationSoundCheckIcon take the State itself.
    val prefsState = viewModel.notificationPrefs.collectAsState()
    val p = prefsState.value
    val context = LocalContext.current
    // The ringtone preview playing, ended when the screen leaves.
    val previewPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Keyed on Unit, so it is set up once per entry into composition. The builder returns the
    // result of NotificationPreviewDisposable, which receives the same player holder.
    DisposableEffect(Unit) { NotificationPreviewDisposable(this, previewPlayer) }
    // Which sound list is open: "call", "message" or none.
    var soundList by remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Уведомления") }, navigationIcon = { NotificationBackButtonContent(onBack)() })
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionHeader("Сообщения")
            // Most of the switches below pass enabled = p.enabled, so turning this off greys them
            // out without changing their stored values.
            SettingsToggleItem(title = "Уведомления", checked = p.enabled, onChange = NotificationEnabledSetter(viewModel))
            SettingsToggleItem(title = "Показывать текст", subtitle = "Текст сообщения в уведомлении",
                checked = p.preview, enabled = p.enabled, onChange = { viewModel.setNotificationPreview(it) })
            SettingsToggleItem(title = "Личные чаты", checked = p.privateEnabled, enabled = p.enabled,
                onChange = { viewModel.setNotificationPrivate(it) })
            SettingsToggleItem(title = "Группы", checked = p.groupsEnabled, enabled = p.enabled,
                onChange = { viewModel.setNotificationGroups(it) })
            SettingsToggleItem(title = "Только упоминания", subtitle = "В группах — только когда вас упомянули",
                checked = p.mentionsOnly, enabled = p.enabled, onChange = { viewModel.setNotificationMentionsOnly(it) })

            SettingsSectionHeader("Звук и вибрация")
            SettingsToggleItem(title = "Звук сообщений", checked = p.soundMessages, enabled = p.enabled,
                onChange = { viewModel.setNotificationSoundMessages(it) })
            SettingsToggleItem(title = "Звук в группах", checked = p.soundGroups, enabled = p.enabled,
                onChange = { viewModel.setNotificationSoundGroups(it) })
            // Has no enabled argument, so the call sound switch stays usable while message
            // notifications are off. The call vibration switch is the same.
            SettingsToggleItem(title = "Звук звонков", checked = p.soundCalls,
                onChange = { viewModel.setNotificationSoundCalls(it) })
            SettingsToggleItem(title = "Вибрация сообщений", checked = p.vibrationMessages, enabled = p.enabled,
                onChange = { viewModel.setNotificationVibrationMessages(it) })
            SettingsToggleItem(title = "Вибрация звонков", checked = p.vibrationCalls,
                onChange = { viewModel.setNotificationVibrationCalls(it) })
            // Tapping the header closes the call list if it is open, or opens it otherwise.
            // Because soundList holds a single value, opening it also closes the message list.
            ListItem(
                headlineContent = { Text("Рингтон звонка") },
                supportingContent = { Text(CallRingtones.titleOf(p.callRingtoneId)) },
                modifier = Modifier.clickable { soundList = if (soundList == "call") null else "call" },
            )
            // A tapped ringtone is saved and played once (CallRingtoneSelectAction).
            if (soundList == "call") CallRingtones.OPTIONS.forEach { opt ->
                ListItem(
                    headlineContent = { Text(opt.title) },
                    supportingContent = { Text(opt.subtitle) },
                    trailingContent = { if (opt.id == p.callRingtoneId) Icon(Icons.Default.Check, contentDescription = null) },
                    modifier = Modifier.padding(start = 16.dp).clickable(onClick = CallRingtoneSelectAction(viewModel, opt, context, previewPlayer)),
                )
            }
            // The summary and check mark read prefsState, so they follow the stored message sound.
            ListItem(
                headlineContent = { Text("Звук сообщения") },
                supportingContent = { NotificationSoundSummary(prefsState)() },
                trailingContent = { NotificationSoundCheckIcon(prefsState)() },
                modifier = Modifier.clickable { soundList = if (soundList == "message") null else "message" },
            )
            // Each TITLES entry is destructured into id and title. A tap only saves the id: unlike
            // the ringtone list, it plays no preview.
            if (soundList == "message") MessageSounds.TITLES.forEach { (id, title) ->
                ListItem(
                    headlineContent = { Text(title) },
                    trailingContent = { if (id == p.messageSoundId) Icon(Icons.Default.Check, contentDescription = null) },
                    modifier = Modifier.padding(start = 16.dp).clickable { viewModel.setMessageSoundId(id) },
                )
            }
        }
    }
}

/** Ends the preview playing, then plays [ringtoneId] once (none when it can't be played). */
internal fun playCallPreview(context: Context, previewPlayer: MutableState<MediaPlayer?>, ringtoneId: String) {
    // runCatching stops an exception from releasing the old player from blocking the new preview.
    runCatching { previewPlayer.value?.release() }
    // The new player, or null, is stored so that the next preview or disposal can release it.
    previewPlayer.value = CallRingtones.playPreview(context, ringtoneId)
}
