/*
 * Keys a contact entry as "c-" plus the user id, so id 7 gives "c-7".
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.UserDto

private object ContactKeyFactory : (UserDto) -> String {
    override fun invoke(user: UserDto) = "c-${user.id}"
}
