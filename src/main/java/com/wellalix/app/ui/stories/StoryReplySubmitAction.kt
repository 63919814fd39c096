/*
 * Handles the keyboard action on the reply field by sending the current draft through the view
 * model, with StoryReplyCompleteHandler as the success path and StoryReplyErrorListener as the
 * failure path.
 */
package com.wellalix.app.ui.stories

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

internal class StoryReplySubmitAction(
    private val viewModel: StoryViewerViewModel,
    private val replying: State<Boolean>,
    private val replyText: MutableState<String>,
    private val focusManager: FocusManager,
    private val onOpenChat: (Long, String) -> Unit,
    private val replyFocused: MutableState<Boolean>,
    private val replyError: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // Does nothing while the replying flag is set or the draft is empty or whitespace-only, so
        // repeated key presses cannot start a second send.
        if (replying.value || replyText.value.isBlank()) return
        viewModel.reply(
            message = replyText.value,
            onSuccess = StoryReplyCompleteHandler(focusManager, onOpenChat, replyText, replyFocused),
            onError = StoryReplyErrorListener(replyError),
        )
    }
}
