package com.wellalix.app.ui.favorites

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Never returns normally; it loops over gestures and consumes none of them.
 */
suspend fun PointerInputScope.awaitTapGestures() {
    awaitEachGesture {
        // ждёт первое касание каждого жеста, в том числе уже поглощённое
        awaitFirstDown(requireUnconsumed = false)
    }
}
