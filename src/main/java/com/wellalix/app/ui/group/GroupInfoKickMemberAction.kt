/*
 * Wraps a no-argument callback that asks the view model to kick one member from the given chat. It
 * then clears the shared member-menu state to null.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.UserDto

internal class GroupInfoKickMemberAction(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val member: UserDto,
    private val memberMenuFor: MutableState<UserDto?>
) : Function0<Unit> {
    override operator fun invoke() {
        vm.kick(chatId, member.id)
        memberMenuFor.value = null
    }
}
