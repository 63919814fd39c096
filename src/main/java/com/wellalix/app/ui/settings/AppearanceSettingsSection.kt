/*
 * Draws the appearance group of settings rows into a column, and each of the six taps forwards
 * directly to a callback supplied by the caller. Only the theme row depends on state. Its subtitle
 * is the label of the current themeMode, so the row refreshes when that state changes. The other
 * subtitles are fixed text.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.wellalix.app.data.local.ThemeMode

/**
 * themeMode is held as a State and read only inside invoke, so each recomposition shows the mode
 * current at that moment rather than a value captured at construction.
 */
internal class AppearanceSettingsSection(
    private val onTheme: () -> Unit,
    private val onChatAppearance: () -> Unit,
    private val onAccent: () -> Unit,
    private val onWallpaper: () -> Unit,
    private val onNotifications: () -> Unit,
    private val onDataStorage: () -> Unit,
    private val themeMode: State<ThemeMode>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        SettingsItem(
            Icons.Default.DarkMode,
            "Оформление",
            themeMode.value.label,
            Color(0xFF9B59B6),
            onTheme,
        )
        SettingsItem(
            Icons.Default.Chat,
            "Внешний вид чата",
            "Размер текста, пузыри, превью",
            Color(0xFF3B9CFF),
            onChatAppearance,
        )
        // This subtitle names blue as the default accent. It is fixed text and is not read from
        // the current accent, so it stays the same after another accent is picked.
        SettingsItem(
            Icons.Default.Palette,
            "Цвет акцента",
            "Синий по умолчанию · как в PWA",
            Color(0xFFFF8A00),
            onAccent,
        )
        SettingsItem(
            Icons.Default.Wallpaper,
            "Обои",
            "Цвет или своё фото",
            Color(0xFF00C853),
            onWallpaper,
        )
        SettingsItem(
            Icons.Default.Notifications,
            "Уведомления",
            "Личные, группы, превью",
            Color(0xFFFF6B6B),
            onNotifications,
        )
        SettingsItem(
            Icons.Default.Storage,
            "Данные и память",
            "Хранилище и кэш",
            Color(0xFF1ABC9C),
            onDataStorage,
        )
    }
}
