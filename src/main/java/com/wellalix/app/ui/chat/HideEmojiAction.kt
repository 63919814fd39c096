/*
 * Returns a callback that sets showEmoji to false on each call.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

private fun HideEmojiAction(showEmoji: MutableState<Boolean>): () -> Unit = {
    showEmoji.value = false
}
