/*
 * Builds one poll option as JSON: the text from sendPollEscape under t, plus an empty v list.
 */
package com.wellalix.app.ui.chat

internal object PollOptionFormatter : (String) -> CharSequence {
    override fun invoke(it: String) =
        """{"t":"${ChatViewModel.sendPollEscape(it)}","v":[]}"""
}
