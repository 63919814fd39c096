/*
 * Composable that adds the main settings rows to the enclosing column in a fixed order: favorites,
 * support, moderation, about, then guide. Most rows pass the caller's callback straight through as
 * the click handler. Support instead routes the click through the view model. The moderation row
 * is added only when isMod is true.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.wellalix.app.ui.stars.qchatStar

@Composable
internal fun ColumnScope.SettingsMainItems(
    onFavorites: () -> Unit,
    isMod: Boolean,
    onModerator: () -> Unit,
    onAbout: () -> Unit,
    onShowGuide: () -> Unit,
    settingsViewModel: SettingsViewModel,
    onContactSupport: (chatId: Long, chatName: String) -> Unit,
) {
    SettingsItem(
        icon = qchatStar,
        title = "Избранное",
        sub = "Заметки и сохранённые медиа",
        accent = Color(0xFFFF8A00),
        onClick = onFavorites,
    )
    // The click passes onContactSupport, which takes a chat id and a chat name, into the view
    // model's openSupportChat rather than calling it here, so any call to it with those values
    // comes from that method.
    SettingsItem(
        icon = Icons.Default.HeadsetMic,
        title = "Поддержка",
        sub = "@qchat_help",
        accent = Color(0xFFFF8A00),
        onClick = { settingsViewModel.openSupportChat(onContactSupport) },
    )
    // When isMod is false, this row is not composed at all, so the about row comes directly after
    // support.
    if (isMod) {
        SettingsItem(
            icon = Icons.Default.AdminPanelSettings,
            title = "Модерация",
            sub = "Поиск, жалобы, рассылка",
            accent = Color(0xFF6366F1),
            onClick = onModerator,
        )
    }
    SettingsItem(
        icon = Icons.Default.Info,
        title = "О приложении",
        sub = "Версия Android и PWA",
        accent = Color(0xFF3B9CFF),
        onClick = onAbout,
    )
    SettingsItem(
        icon = Icons.Default.Star,
        title = "Показать гид по Qchat",
        sub = "★ · НейроМозг · Kassly · QPay · стиль",
        accent = Color(0xFF2AABEE),
        onClick = onShowGuide,
    )
}
