/*
 * Checks a submitted PIN by hashing the entry with SettingsViewModel.sha256Hex and comparing the
 * result to the stored pinHash; a match calls onUnlock.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockGatePinCheck(
    private val pinHash: String,
    private val onUnlock: () -> Unit,
    private val pinEntry: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (SettingsViewModel.sha256Hex(pinEntry.value) == pinHash) onUnlock() else {
            // On a mismatch, shows the error and empties the entry so the next attempt starts
            // clean.
            error.value = "Неверный PIN"
            pinEntry.value = ""
        }
    }
}
