package com.wellalix.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

// Waits for the first down of every gesture, including already consumed ones.
private suspend fun PointerInputScope.awaitFirstDownGestures() {
    awaitEachGesture {
        // Nothing is consumed, so other handlers still see these events; each loop ends when all
        // pointers lift.
        awaitFirstDown(requireUnconsumed = false)
    }
}
