/*
 * Singleton callback that accepts an InviteLinkDto, ignores it and returns Unit.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.InviteLinkDto

internal object RotateInviteNoOp : (InviteLinkDto) -> Unit {
    override fun invoke(inviteLink: InviteLinkDto) = Unit
}
