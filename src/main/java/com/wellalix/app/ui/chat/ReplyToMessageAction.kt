/*
 * Wraps switching the chat input into reply mode for one message as a no-argument callback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.MessageDto

internal class ReplyToMessageAction(
    private val msg: MessageDto,
    private val editingMessageId: MutableState<Long?>,
    private val selectedForAction: MutableState<MessageDto?>,
    private val replyingTo: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        // Clears editing and selection before setting the reply target, so reply mode is the only
        // one active.
        editingMessageId.value = null
        selectedForAction.value = null
        replyingTo.value = msg
    }
}
