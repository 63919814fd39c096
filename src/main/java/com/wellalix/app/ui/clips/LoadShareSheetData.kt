/*
 * Fills the share sheet's state: chats from the API, contacts reset to empty.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.UserDto

internal suspend fun loadShareSheetData(
    api: QchatApi,
    chats: MutableState<List<ChatDto>>,
    contacts: MutableState<List<UserDto>>
) {
    // If getChats throws, contacts keep their previous value.
    chats.value = api.getChats()
    contacts.value = emptyList()
}
