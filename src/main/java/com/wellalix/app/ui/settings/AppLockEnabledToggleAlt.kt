/*
 * Same logic as AppLockEnabledToggle: switching off calls the view model at once, and switching on
 * only opens the PIN dialog.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockEnabledToggleAlt(
    private val viewModel: SettingsViewModel,
    private val showPinDialog: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (!enabled) {
            viewModel.setAppLockEnabled(false)
        } else {
            showPinDialog.value = true
        }
    }
}
