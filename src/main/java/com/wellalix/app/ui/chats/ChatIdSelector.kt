/*
 * Maps a chat to its numeric id as a reusable selector function object.
 */
package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.ChatDto

internal object ChatIdSelector : (ChatDto) -> Long {
    override fun invoke(chat: ChatDto): Long = chat.id
}
