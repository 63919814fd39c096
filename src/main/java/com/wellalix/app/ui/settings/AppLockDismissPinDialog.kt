/*
 * Closes the PIN dialog and clears the entered PIN, its confirmation and any error, so the next
 * opening starts with empty fields.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockDismissPinDialog(
    private val showPinDialog: MutableState<Boolean>,
    private val pinInput: MutableState<String>,
    private val pinConfirm: MutableState<String>,
    private val pinError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        showPinDialog.value = false
        pinInput.value = ""
        pinConfirm.value = ""
        pinError.value = ""
    }
}
