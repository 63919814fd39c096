/*
 * Validates and saves a new PIN in a fixed order: length, then match with the confirmation, then
 * the view model's own check. The first failing step sets pinError and stops, so "123" fails on
 * length even when the confirmation is also "123".
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockSetPinAction(
    private val viewModel: SettingsViewModel,
    private val pinInput: MutableState<String>,
    private val pinError: MutableState<String>,
    private val pinConfirm: MutableState<String>,
    private val showPinDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        when {
            pinInput.value.length < 4 -> pinError.value = "PIN должен быть минимум 4 цифры"
            pinInput.value != pinConfirm.value -> pinError.value = "PIN не совпадает"
            // setAppLockPin runs only after both local checks pass, and a false result counts as a
            // rejected format.
            !viewModel.setAppLockPin(pinInput.value) -> pinError.value = "Неверный формат PIN"
            else -> {
                // On success, closes the dialog and clears every field and the error.
                showPinDialog.value = false
                pinInput.value = ""
                pinConfirm.value = ""
                pinError.value = ""
            }
        }
    }
}
