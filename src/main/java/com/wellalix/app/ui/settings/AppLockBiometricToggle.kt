/*
 * Passes each biometric switch value straight to the view model and keeps no state of its own.
 */
package com.wellalix.app.ui.settings

internal class AppLockBiometricToggle(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAppLockBiometric(enabled)
    }
}
