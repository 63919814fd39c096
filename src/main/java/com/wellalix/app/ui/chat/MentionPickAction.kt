/*
 * Passes the user's username to onPick when invoked, and does nothing if the username is null.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.UserDto

private class MentionPickAction(
    private val onPick: (String) -> Unit,
    private val user: UserDto
) : () -> Unit {
    override fun invoke() {
        user.username?.let(onPick)
    }
}
