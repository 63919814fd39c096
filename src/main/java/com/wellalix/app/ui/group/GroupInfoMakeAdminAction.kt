/*
 * Wraps a no-argument callback that sets one member's role in the chat to "admin" through the view
 * model. It then clears the shared member-menu state to null.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.UserDto

internal class GroupInfoMakeAdminAction(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val member: UserDto,
    private val memberMenuFor: MutableState<UserDto?>
) : Function0<Unit> {
    override operator fun invoke() {
        vm.setRole(chatId, member.id, "admin")
        memberMenuFor.value = null
    }
}
