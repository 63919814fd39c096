/*
 * Confirm handler for invite rotation: it hides the dialog, then asks the view model to rotate
 * this chat's invite.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class RotateInviteConfirmed(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val showRotateInviteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRotateInviteConfirm.value = false
        // RotateInviteNoOp ignores the InviteLinkDto it receives.
        vm.rotateInvite(chatId, RotateInviteNoOp)
    }
}
