package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

/** Closes the pending confirmation first, otherwise dismisses the chooser. */
internal class StarsPayMethodDismiss(
    private val onDismiss: () -> Unit,
    private val pendingConfirm: MutableState<StarsPayMethodKind?>,
) : () -> Unit {
    override fun invoke() {
        // The first dismiss closes only the confirmation step; a second dismisses the chooser.
        if (pendingConfirm.value != null) {
            pendingConfirm.value = null
        } else {
            onDismiss()
        }
    }
}
