/*
 * Builds a UserDto from an id and label, using the label as both username and display name, and
 * passes it on.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.UserDto

internal fun userLabelClickAction(onUserClick: (UserDto) -> Unit): (Long, String) -> Unit =
    { id, label -> onUserClick(UserDto(id = id, username = label, displayName = label)) }
