/*
 * Asks the view model to pin with a null message id, passing the current for-everyone flag.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private fun PinMessageAction(
    viewModel: ChatViewModel,
    pinnedForEveryone: State<Boolean>
) {
    viewModel.pinMessage(messageId = null, forEveryone = pinnedForEveryone.value)
}
