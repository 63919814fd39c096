/*
 * Singleton function that returns a ChatDto's id field as a Long.
 */
package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.ChatDto

internal object FolderEditorChatIdLambda : (ChatDto) -> Long { override fun invoke(chat: ChatDto): Long = chat.id }
