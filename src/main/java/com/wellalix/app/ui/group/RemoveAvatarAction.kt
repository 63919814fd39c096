/*
 * Hides the avatar actions and then asks the view model to remove the avatar for chatId.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

private class RemoveAvatarAction(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val showAvatarActions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarActions.value = false
        vm.removeAvatar(chatId)
    }
}
