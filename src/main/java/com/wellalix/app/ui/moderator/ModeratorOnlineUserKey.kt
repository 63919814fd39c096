/*
 * Key function that uses each online user's id as its list key.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.ModOnlineUserDto

internal object ModeratorOnlineUserKey : (ModOnlineUserDto) -> Any {
    override fun invoke(u: ModOnlineUserDto) = u.id
}
