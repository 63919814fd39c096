/*
 * Returns a callback that stores the picked emoji and bumps a counter, so each pick changes state
 * even when repeated.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun EmojiInsertAction(composerInsertText: MutableState<String>, composerInsertSeq: MutableIntState): (String) -> Unit = { emoji ->
    composerInsertText.value = emoji
    composerInsertSeq.intValue = composerInsertSeq.intValue + 1
}
