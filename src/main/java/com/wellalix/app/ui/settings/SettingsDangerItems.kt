/*
 * Composable that adds two rows to the enclosing column: account deletion, then logout. Deletion
 * hands the click straight to the caller's callback. Logout only sets the shared dialog flag to
 * true, so the caller must watch that state to show a confirmation.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun ColumnScope.SettingsDangerItems(
    onDeleteAccount: () -> Unit,
    showLogoutDialog: MutableState<Boolean>,
) {
    SettingsItem(
        icon = Icons.Default.DeleteForever,
        title = "Удалить аккаунт",
        sub = "Безвозвратно",
        accent = Color(0xFFFF6B6B),
        onClick = onDeleteAccount,
    )
    // remember keeps one lambda instance across recompositions, so the row receives the same
    // onClick each time.
    SettingsItem(
        icon = Icons.AutoMirrored.Filled.ExitToApp,
        title = "Выйти",
        sub = "Закрыть сессию на этом устройстве",
        accent = Color(0xFF8E8E93),
        onClick = remember { { showLogoutDialog.value = true } },
    )
}
