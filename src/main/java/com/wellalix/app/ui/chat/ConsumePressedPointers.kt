package com.wellalix.app.ui.chat

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Swallows every pointer event until no pointer is pressed any more.
internal suspend fun AwaitPointerEventScope.consumePressedPointers() {
    do {
        // The Initial pass consumes changes before child handlers see them. The loop always reads
        // at least one event.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { change -> change.consume() }
    } while (event.changes.any { it.pressed })
}
