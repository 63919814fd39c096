/*
 * Mirrors the reply field's focus into shared state, which StoryViewerTapHandler and
 * StoryReplyCompleteHandler also reset to false.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class StoryReplyFocusListener(
    private val replyFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        replyFocused.value = state.isFocused
    }
}
