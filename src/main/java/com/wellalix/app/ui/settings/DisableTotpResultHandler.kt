/*
 * Result callback for viewModel.disableTotp: it always shows the returned message, and only on
 * success turns twoFaEnabledState off and empties both code fields.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

class DisableTotpResultHandler(
    private val messageState: MutableState<String>,
    private val twoFaEnabledState: MutableState<Boolean>,
    private val disableCodeState: MutableState<String>,
    private val codeState: MutableState<String>
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        messageState.value = msg
        // On failure, twoFaEnabledState and both entered codes are left unchanged.
        if (success) { twoFaEnabledState.value = false; disableCodeState.value = ""; codeState.value = "" }
    }
}
