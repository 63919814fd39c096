package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Column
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
    val prefsState = viewModel.notificationPrefs.collectAsState()
    val p = prefsState.value
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Уведомления") }, navigationIcon = NotificationBackButtonContent(onBack))
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionHeader("Сообщения")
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
            SettingsToggleItem(title = "Звук звонков", checked = p.soundCalls,
                onChange = { viewModel.setNotificationSoundCalls(it) })
            SettingsToggleItem(title = "Вибрация сообщений", checked = p.vibrationMessages, enabled = p.enabled,
                onChange = { viewModel.setNotificationVibrationMessages(it) })
            SettingsToggleItem(title = "Вибрация звонков", checked = p.vibrationCalls,
                onChange = { viewModel.setNotificationVibrationCalls(it) })
            ListItem(
                headlineContent = { Text("Звук сообщения") },
                supportingContent = NotificationSoundSummary(prefsState),
                trailingContent = NotificationSoundCheckIcon(prefsState),
            )
        }
    }
}
