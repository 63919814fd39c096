/*
 * A no-argument callback that ends replying by setting the shared reply-target state to null.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageCommentDto

private class ClearReply(private val replyTo: MutableState<MessageCommentDto?>) : Function0<Unit> {
    override fun invoke() {
        replyTo.value = null
    }
}
