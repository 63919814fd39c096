package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.UserDto

// Only the id is known here, so a placeholder label is used.
internal fun userClickAction(onUserClick: (UserDto) -> Unit): (Long) -> Unit =
    { id -> onUserClick(UserDto(id = id, username = "user $id")) }
