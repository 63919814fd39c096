/*
 * Maps a UserDto to its id, returned as Any.
 */
package com.wellalix.app.ui.settings

import com.wellalix.app.data.model.UserDto

internal object BlockedUserIdSelector : (UserDto) -> Any {
    override fun invoke(user: com.wellalix.app.data.model.UserDto): Any = user.id
}
