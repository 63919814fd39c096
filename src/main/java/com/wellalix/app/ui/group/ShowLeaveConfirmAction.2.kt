package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ShowLeaveConfirmAction(
    private val showLeaveConfirmState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Only shows the confirmation; nothing is left by this action itself.
        showLeaveConfirmState.value = true
    }
}
