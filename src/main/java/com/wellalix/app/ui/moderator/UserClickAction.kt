package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.UserDto

// Only the id is known here, so a placeholder label is used.
internal fun userClickAction(onUserClick: (UserDto) -> Unit): (Long) -> Unit =
    { id -> onUserClick(UserDto(id = id, username = "user $id", displayName = "user $id")) }

internal class UserClickAction(
    private val onUserClick: (UserDto) -> Unit,
    private val user: ModDetailUser,
) : () -> Unit {
    override fun invoke() {
        // Only the id and display name are passed on to the callback.
        onUserClick(UserDto(id = user.id, displayName = user.displayName))
    }
}
