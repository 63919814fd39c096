/*
 * A click action that sends the current codeState text to viewModel.enableTotp; an
 * EnableTotpResultHandler updates the message and twoFaEnabledState when the result arrives.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

class EnableTotpClick(
    private val viewModel: SettingsViewModel,
    private val codeState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val twoFaEnabledState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.enableTotp(codeState.value, EnableTotpResultHandler(messageState, twoFaEnabledState))
    }
}
