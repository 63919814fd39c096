/*
 * Function object that hides the logout confirmation dialog by setting the shared state to false.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SettingsScreenDismissDialog(private val showLogoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
