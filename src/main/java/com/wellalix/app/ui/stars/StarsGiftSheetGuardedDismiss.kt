/*
 * Forwards a dismiss request only while busyState is false, so requests made during a busy period
 * are dropped rather than queued.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

private class StarsGiftSheetGuardedDismiss(
    private val onDismiss: () -> Unit,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!busyState.value) {
            onDismiss()
        }
    }
}
