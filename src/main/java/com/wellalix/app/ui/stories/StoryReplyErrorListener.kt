/*
 * Stores a reply failure message in shared state; StoryReplyTextLimiter clears it on the next
 * edit.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class StoryReplyErrorListener(
    private val replyError: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        replyError.value = msg
    }
}
