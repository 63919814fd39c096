/*
 * Handles a tap on the story. It drops reply focus first, then steps to the previous story or
 * calls the next-advance callback depending on which half was tapped.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoryViewerTapHandler(
    private val focusManager: FocusManager,
    private val pointerInputScope: PointerInputScope,
    private val replyFocused: MutableState<Boolean>,
    private val viewModel: StoryViewerViewModel,
    private val advanceNext: State<() -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        replyFocused.value = false
        // Left half of the screen goes back, right half goes forward.
        if (offset.x < pointerInputScope.size.width / 2f) viewModel.prev()
        else advanceNext.value()
    }
}
