/*
 * Cancel handler that only hides the leave confirmation dialog.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class LeaveDismiss(
    private val showLeaveConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showLeaveConfirm.value = false }
}
