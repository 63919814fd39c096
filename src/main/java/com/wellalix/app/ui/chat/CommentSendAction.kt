/*
 * Send handler for a comment composer: it trims the shared text state and passes it, with the
 * replied-to comment's id, to onSend, then clears the text, the reply target and the emoji panel.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageCommentDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CommentSendAction(
    private val sending: Boolean,
    private val onSend: (String, Long?) -> Unit,
    private val scope: CoroutineScope,
    private val textDelegate: MutableState<String>,
    private val replyToDelegate: MutableState<MessageCommentDto?>,
    private val showEmojiDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val text = textDelegate.value.trim()
        // Blank text or a send already in progress does nothing.
        if (text.isEmpty() || sending) return
        onSend(text, replyToDelegate.value?.id)
        textDelegate.value = ""
        replyToDelegate.value = null
        showEmojiDelegate.value = false
        scope.launch { }
    }
}
