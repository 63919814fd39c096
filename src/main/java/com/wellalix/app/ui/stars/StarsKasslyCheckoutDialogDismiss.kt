package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

/** Ignores dismiss requests while the checkout is finishing. */
internal class StarsKasslyCheckoutDialogDismiss(
    private val onDismiss: () -> Unit,
    private val finishing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Dismiss requests are dropped, not queued, while finishing is true.
        if (!finishing.value) {
            onDismiss()
        }
    }
}
