/*
 * Draws the app-level rows for lock, language and sessions into a column; each row forwards its
 * tap straight to its callback and holds no state of its own.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class AppSettingsSection(
    private val onAppLock: () -> Unit,
    private val onLanguage: () -> Unit,
    private val onSessions: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        // Rows are placed in the order these calls run, so reordering the calls reorders the rows
        // on screen.
        SettingsItem(
            Icons.Default.Lock,
            "Блокировка приложения",
            "PIN и автоблокировка",
            Color(0xFF6B7C93),
            onAppLock,
        )
        // No subtitle: the default is used.
        SettingsItem(
            Icons.Default.Language,
            "Язык",
            tint = Color(0xFF34AADF),
            onClick = onLanguage,
        )
        SettingsItem(
            Icons.Default.Devices,
            "Активные сессии",
            "Устройства и выход",
            Color(0xFF4CAF50),
            onSessions,
        )
    }
}
