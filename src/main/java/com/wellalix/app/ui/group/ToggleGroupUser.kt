/*
 * Flips one user in or out of the group selection. It resets `error` to null and then updates the
 * id set and the id-to-user map together.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.UserDto

internal class ToggleGroupUser(
    private val user: UserDto,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Long>>,
    private val selectedUsers: androidx.compose.runtime.MutableState<Map<Long, UserDto>>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val users = selectedUsers
        val ids = selectedIds
        error.value = null
        val cur = ids.value
        if (user.id in cur) {
            ids.value = cur - user.id
            users.value = users.value - user.id
        } else {
            // Example: ids {1} with user 3 gives ids {1, 3} and adds 3 to user 3's entry; adding
            // an id already present would not duplicate it.
            ids.value = cur + user.id
            users.value = users.value + (user.id to user)
        }
    }
}
