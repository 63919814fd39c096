package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto

/**
 * Builds the chat export string from [title], [messages], [members] and the
 * current user id by delegating to [buildChatExportText].
 */
internal fun buildExportText(
    title: String,
    messages: State<List<MessageDto>>,
    members: State<List<UserDto>>,
    currentUserId: State<Long>,
): String {
    // Each State is read once at call time, so the export is a snapshot that won't track later
    // changes.
    return buildChatExportText(
        title,
        messages.value,
        members.value,
        currentUserId.value,
    )
}
