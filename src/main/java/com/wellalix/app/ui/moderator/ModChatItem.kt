/*
 * Chat list entries: either a day-separator label or one message.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.MessageDto

internal sealed class ModChatItem {
    data class Day(val label: String) : ModChatItem()
    data class Msg(val message: MessageDto) : ModChatItem()
}
