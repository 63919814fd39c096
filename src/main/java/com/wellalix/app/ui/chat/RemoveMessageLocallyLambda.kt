/*
 * Forwards a message id to the view model's local message removal.
 */
package com.wellalix.app.ui.chat

internal class RemoveMessageLocallyLambda(
    private val viewModel: ChatViewModel,
) : Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        viewModel.removeMessageLocally(p1)
    }
}
