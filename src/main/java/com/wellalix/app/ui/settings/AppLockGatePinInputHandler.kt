/*
 * Filters each change on the lock gate to at most eight digits and clears the error. Once the
 * entry reaches four digits, every further change hashes it and compares it with pinHash.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockGatePinInputHandler(
    private val pinHash: String,
    private val onUnlock: () -> Unit,
    private val pinEntry: MutableState<String>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        pinEntry.value = input.filter { it.isDigit() }.take(8)
        // Clearing the error on every keystroke hides the last wrong-PIN message as soon as the
        // user types again.
        error.value = ""
        // Unlocks as soon as the typed digits match the stored PIN hash
        if (pinEntry.value.length >= 4) {
            if (SettingsViewModel.sha256Hex(pinEntry.value) == pinHash) onUnlock() else if (pinEntry.value.length >= 4) { }
        }
    }
}
