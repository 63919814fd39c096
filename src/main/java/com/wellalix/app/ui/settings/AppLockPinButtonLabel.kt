/*
 * Chooses the PIN button text from the stored hash: an empty or whitespace-only pinHash asks to
 * set a PIN, and any other value asks to change it.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.wellalix.app.data.local.AppLockPrefs

@Composable
internal fun AppLockPinButtonLabel(lock: State<AppLockPrefs>) {
    Text(
        if (lock.value.pinHash.isBlank()) "Установить PIN" else "Изменить PIN"
    )
}
