/*
 * A key function that uses a UserDto's id as its key.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.UserDto

private object UserIdKey : (UserDto) -> Any? {
    override fun invoke(user: UserDto): Any? = user.id
}
