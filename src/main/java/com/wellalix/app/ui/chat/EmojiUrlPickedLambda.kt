package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wellalix.app.util.CustomEmoji

/** Inserts the custom emoji token for the picked URL into the composer. */
internal class EmojiUrlPickedLambda(
    private val composerInsertText: MutableState<String>,
    private val composerInsertSeq: MutableIntState,
) : (String) -> Unit {
    override fun invoke(url: String) {
        val token = CustomEmoji.urlToToken(url)
        // A URL with no matching token leaves the composer untouched.
        if (token.isNullOrBlank()) return
        composerInsertText.value = token
        // Bumping the sequence marks a new insert even when the same token is picked twice in a
        // row.
        composerInsertSeq.intValue = composerInsertSeq.intValue + 1
    }
}
