/*
 * Votes in the message's poll by sending the message id and the chosen option index to the host
 * callback.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

internal class VotePollAction(
    private val onVotePoll: ((Long, Int) -> Unit)?,
    private val message: MessageDto,
) : (Int) -> Unit {
    override fun invoke(optionIndex: Int) {
        onVotePoll?.invoke(message.id, optionIndex)
    }
}
