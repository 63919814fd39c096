/*
 * Runs after a story reply succeeds. It empties the draft, clears both the focus flag and real
 * input focus, and then passes the chat id and name to the chat-opening callback.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class StoryReplyCompleteHandler(
    private val focusManager: FocusManager,
    private val onOpenChat: (Long, String) -> Unit,
    private val replyText: MutableState<String>,
    private val replyFocused: MutableState<Boolean>,
) : (Long, String) -> Unit {
    override fun invoke(chatId: Long, name: String) {
        replyText.value = ""
        replyFocused.value = false
        focusManager.clearFocus()
        onOpenChat(chatId, name)
    }
}
