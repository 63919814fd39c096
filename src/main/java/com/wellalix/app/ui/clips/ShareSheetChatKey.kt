/*
 * Builds a lazy-list key for a chat by prefixing its id with "chat-".
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ChatDto

internal object ShareSheetChatKey : (ChatDto) -> Any {

    override fun invoke(
        it: ChatDto
    ): Any {
        return "chat-${it.id}"
    }
}
