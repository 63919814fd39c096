/*
 * Forwards both poll vote arguments to the view model unchanged.
 */
package com.wellalix.app.ui.chat

internal class PollVoteLambda(
    private val viewModel: ChatViewModel,
) : Function2<Long, Int, Unit> {
    override fun invoke(p1: Long, p2: Int) {
        viewModel.votePoll(p1, p2)
    }
}
