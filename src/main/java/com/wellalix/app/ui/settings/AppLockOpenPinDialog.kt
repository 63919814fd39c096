/*
 * Only shows the PIN dialog and leaves the PIN fields and the error as they are.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockOpenPinDialog(private val showPinDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPinDialog.value = true
    }
}
