/*
 * Sets the Boolean state it holds to true whenever it is called as a no-argument callback.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

// Opens the clear confirmation dialog.
private class ShowClearConfirmAction(private val state: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
