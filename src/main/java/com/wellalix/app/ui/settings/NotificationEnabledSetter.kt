/*
 * Toggle callback that forwards the new notification enabled value to the view model.
 */
package com.wellalix.app.ui.settings

internal class NotificationEnabledSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setNotificationEnabled(enabled)
    }
}
