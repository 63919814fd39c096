/*
 * Cancel handler for the invite-rotation dialog; it only sets the dialog state to false.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class RotateInviteDismiss(
    private val showRotateInviteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRotateInviteConfirm.value = false
    }
}
