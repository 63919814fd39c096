package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

private class JumpToReplyAction(
    private val onJumpToReply: (Long) -> Unit,
    private val message: MessageDto,
) : () -> Unit {
    /**
     * Passes message.replyToId, read when invoked, to the jump callback.
     */
    override fun invoke() { message.replyToId?.let(onJumpToReply) }
}
