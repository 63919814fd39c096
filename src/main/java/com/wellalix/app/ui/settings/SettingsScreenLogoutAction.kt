package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.auth.AuthViewModel

internal class SettingsScreenLogoutAction(
    private val viewModel: AuthViewModel,
    private val onLogout: () -> Unit,
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Close the confirmation dialog before logging out and leaving the screen
        showLogoutDialog.value = false
        viewModel.logout()
        // Runs only after viewModel.logout() returns, so the caller's navigation follows the
        // logout.
        onLogout()
    }
}
