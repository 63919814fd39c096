/*
 * Wraps requesting a scroll to a fixed reply target as a callback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ScrollToReplyTarget(
    private val replyId: Long,
    private val notifyScrollTarget: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        // Writes replyId whatever messageId is passed.
        notifyScrollTarget.value = replyId
    }
}
