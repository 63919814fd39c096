package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Waits (at most 850 ms) for the opening press to be released, then arms the actions shortly after.
private suspend fun PointerInputScope.armActionsAfterPress(actionsArmed: MutableState<Boolean>) {
    // If the press outlasts 850 ms, the wait is dropped and arming still goes ahead.
    withTimeoutOrNull(850L) {
        awaitPointerEventScope {
            consumePressedPointers()
        }
    }
    // Arming always waits 160 ms after release or timeout.
    delay(160L)
    actionsArmed.value = true
}
