/*
 * Shows two kinds of privacy level as rows of three chips. The first kind comes from the stored
 * PrivacyPrefs flow. The second comes from the signed-in user's profile fields, with a local map
 * that overrides a row once the user picks a level on this screen. Toggles and navigation links
 * follow. Each change calls its own SettingsViewModel setter, and the profile rows also record the
 * pick locally.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.local.PrivacyPrefs

/**
 * A label's index is its level value, because PrivacyLevelRow compares the level with the index.
 */
private val LevelLabels = listOf("Все", "Контакты", "Никто")

/** A title with the three visibility levels (0 everyone, 1 contacts, 2 nobody) as chips. */
@Composable
private fun PrivacyLevelRow(title: String, level: Int, onLevel: (Int) -> Unit) {
    // Horizontal padding of 16dp lines the row up with the surrounding list items.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(title)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Chip i is selected when level == i, and a tap passes i. A level outside 0..2 selects
            // no chip.
            LevelLabels.forEachIndexed { i, label ->
                FilterChip(
                    selected = level == i,
                    onClick = { onLevel(i) },
                    label = { Text(label) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }
    }
}

/**
 * Privacy settings: the levels kept in [PrivacyPrefs] and the profile's "who sees" levels (read
 * from the signed-in user; shown as picked until the profile catches up), plus links to blocked
 * users, sessions, two-factor and app lock. Every change goes to the profile through the
 * SettingsViewModel setters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacySettingsScreen(
    onBack: () -> Unit,
    onOpenBlocked: () -> Unit,
    onOpenSessions: () -> Unit,
    onOpenTwoFactor: () -> Unit,
    onOpenAppLock: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val p by viewModel.privacyPrefs.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    // Profile-only levels picked on this screen, shown before the refreshed user arrives.
    val picked = remember { mutableStateMapOf<String, Int>() }
    // A local pick wins; otherwise the user's string is converted with PrivacyPrefs.stringToLevel.
    // For example, after tapping "Никто" for bio, picked["bio"] is 2, so that chip stays selected
    // while the user still holds the old value. The map lasts for the screen's whole time in
    // composition.
    fun profileLevel(key: String, fromUser: String?) = picked[key] ?: PrivacyPrefs.stringToLevel(fromUser)

    Scaffold(
        topBar = { TopAppBar(title = { Text("Конфиденциальность") }, navigationIcon = { BackIconButton(onBack).Content() }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionHeader("Кто видит и может")
            // These five rows read from p and keep no local override. Their chip moves only when
            // privacyPrefs emits the new value.
            PrivacyLevelRow("Время захода", p.lastSeenLevel) { viewModel.setPrivacyLastSeenLevel(it) }
            PrivacyLevelRow("Фото профиля", p.profilePhotoLevel) { viewModel.setPrivacyProfilePhotoLevel(it) }
            PrivacyLevelRow("Писать мне", p.messagesLevel) { viewModel.setPrivacyMessagesLevel(it) }
            PrivacyLevelRow("Добавлять в группы", p.addGroupsLevel) { viewModel.setPrivacyAddGroupsLevel(it) }
            PrivacyLevelRow("Звонить мне", p.callsLevel) { viewModel.setPrivacyCallsLevel(it) }

            SettingsSectionHeader("Профиль")
            // The pick is recorded before the setter is called, so the chip changes right away.
            PrivacyLevelRow("О себе", profileLevel("bio", user?.whoSeesBio)) { picked["bio"] = it; viewModel.setWhoSeesBio(it) }
            PrivacyLevelRow("Галерея", profileLevel("gallery", user?.whoSeesGallery)) { picked["gallery"] = it; viewModel.setWhoSeesGallery(it) }
            PrivacyLevelRow("Музыка", profileLevel("music", user?.whoSeesMusic)) { picked["music"] = it; viewModel.setWhoSeesMusic(it) }
            PrivacyLevelRow("Подарки", profileLevel("gifts", user?.whoSeesGifts)) { picked["gifts"] = it; viewModel.setWhoSeesGifts(it) }
            PrivacyLevelRow("Витрина", profileLevel("showcase", user?.whoSeesShowcase)) { picked["showcase"] = it; viewModel.setWhoSeesShowcase(it) }
            // With no user loaded, this switch shows as on.
            SettingsToggleItem(title = "Подарки в профиле", checked = user?.giftsOnProfile ?: true,
                onChange = { viewModel.setGiftsOnProfile(it) })

            SettingsSectionHeader("Контакты и поиск")
            // These four switches read from the stored prefs and write through their setters, with
            // no local copy.
            SettingsToggleItem(title = "Показывать «в сети»", checked = p.showOnline, onChange = { viewModel.setPrivacyOnline(it) })
            SettingsToggleItem(title = "Вход по телефону", checked = p.showPhone, onChange = { viewModel.setPrivacyPhone(it) })
            SettingsToggleItem(title = "Вход по почте", checked = p.showEmail, onChange = { viewModel.setPrivacyEmail(it) })
            SettingsToggleItem(title = "Находить меня в поиске", checked = p.allowSearch, onChange = { viewModel.setPrivacySearch(it) })

            SettingsSectionHeader("Безопасность")
            // Each row calls its navigation callback directly, without going through the view
            // model.
            ListItem(headlineContent = { Text("Заблокированные") }, modifier = Modifier.clickable(onClick = onOpenBlocked))
            ListItem(headlineContent = { Text("Активные сеансы") }, modifier = Modifier.clickable(onClick = onOpenSessions))
            ListItem(headlineContent = { Text("Двухфакторная защита") }, modifier = Modifier.clickable(onClick = onOpenTwoFactor))
            ListItem(headlineContent = { Text("Блокировка приложения") }, modifier = Modifier.clickable(onClick = onOpenAppLock))
        }
    }
}
