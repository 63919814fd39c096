/*
 * Hands the chat to the mute sheet by setting its state, then clears the chat chosen for actions.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChatDto

internal class OpenMuteSheetAction(
    private val chat: ChatDto,
    private val muteSheetChat: MutableState<ChatDto?>,
    private val chatForAction: MutableState<ChatDto?>
) : () -> Unit {

    override fun invoke() {
        muteSheetChat.value = chat
        chatForAction.value = null
    }
}
