/*
 * Click handler that turns one online-user entry into a UserDto and passes it to onUserClick.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.ModOnlineUserDto
import com.wellalix.app.data.model.UserDto

internal class ModeratorOnlineUserClick(
    private val onUserClick: (UserDto) -> Unit,
    private val user: ModOnlineUserDto,
) : Function0<Unit> {
    override fun invoke() {
        val onlineUserId = user.id
        // A blank displayName is replaced by "Пользователь", so the UserDto never gets a blank
        // name. The id, username, avatarUrl and lastSeen are passed through as they are.
        val onlineUserName = user.displayName.ifBlank { "Пользователь" }
        val onlineUserUsername = user.username
        val onlineUserAvatar = user.avatarUrl
        val onlineUserLastSeen = user.lastSeen
        onUserClick(
            UserDto(
                id = onlineUserId,
                username = onlineUserUsername,
                displayName = onlineUserName,
                avatarUrl = onlineUserAvatar,
                lastSeen = onlineUserLastSeen,
            ),
        )
    }
}
