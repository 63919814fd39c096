/*
 * Pointer-input handler that sets a shared Boolean state to false on the first down event of every
 * gesture, which closes whatever that state shows.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Hides the emoji panel on the first touch while it is shown.
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun PointerInputScope.emojiPointerInput(showEmojiState: MutableState<Boolean>) {
    // The state is read only once, when the handler starts; if it is false, no gestures are
    // watched in this run.
    if (!showEmojiState.value) {
        return
    }
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        showEmojiState.value = false
    }
}
