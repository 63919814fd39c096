/*
 * Tap action that asks the settings view model to open the support chat and passes
 * onContactSupport through.
 */
package com.wellalix.app.ui.settings

internal class OpenSupportChatAction(
    private val settingsViewModel: SettingsViewModel,
    private val onContactSupport: (Long, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        settingsViewModel.openSupportChat(onContactSupport)
    }
}
