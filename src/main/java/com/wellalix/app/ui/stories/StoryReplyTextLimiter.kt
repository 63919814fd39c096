/*
 * Accepts each edit of the reply field, truncating it and clearing any earlier error. For example,
 * a 1200-character paste keeps only its first 1000.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class StoryReplyTextLimiter(
    private val replyText: MutableState<String>,
    private val replyError: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Replies are capped at 1000 characters.
        replyText.value = value.take(1000)
        replyError.value = ""
    }
}
