/*
 * Confirm callback for a night-time picker that passes the picked time on as minutes since
 * midnight.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState

@OptIn(ExperimentalMaterial3Api::class)
internal class NightTimeConfirmAction(
    private val onConfirm: (Int) -> Unit,
    private val state: TimePickerState,
) : () -> Unit {
    override fun invoke() {
        // Picked time as minutes since midnight
        onConfirm(state.hour * 60 + state.minute)
    }
}
