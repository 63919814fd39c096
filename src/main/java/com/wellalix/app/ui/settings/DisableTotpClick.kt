/*
 * A click action that sends the current disableCodeState text to viewModel.disableTotp, with a
 * DisableTotpResultHandler built over the same states.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

class DisableTotpClick(
    private val viewModel: SettingsViewModel,
    private val disableCodeState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val twoFaEnabledState: MutableState<Boolean>,
    private val codeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The code is read when the click happens, so the value sent is whatever the field holds
        // at that moment.
        viewModel.disableTotp(disableCodeState.value, DisableTotpResultHandler(messageState, twoFaEnabledState, disableCodeState, codeState))
    }
}
