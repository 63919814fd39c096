package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.ChatDto

/** Подтягивает стили профиля для участников чата. */
internal suspend fun ChatViewModel.applyMemberStyles(chat: ChatDto) {
    // The member list is replaced wholesale by the styled copy of chat.members.
    _members.value = authRepo.mergeProfileStyles(chat.members)
}
