/*
 * Keys a group entry as "g-" plus the user id, so id 7 gives "g-7".
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.UserDto

private object GroupKeyFactory : (UserDto) -> String {
    override fun invoke(user: UserDto) = "g-${user.id}"
}
