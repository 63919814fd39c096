package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.UserDto

private class UserClickAction(
    private val onUserClick: (UserDto) -> Unit,
    private val user: ModDetailUser,
) : () -> Unit {
    override fun invoke() {
        // Only the id and display name are passed on to the callback.
        onUserClick(UserDto(id = user.id, displayName = user.displayName))
    }
}
