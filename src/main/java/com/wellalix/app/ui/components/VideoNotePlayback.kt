package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf

import java.util.concurrent.atomic.AtomicLong

/**
 * Only one inline video note preview (or playback) at a time.
 * A new request replaces the previous one.
 */
object VideoNotePlayback {
    /**
     * -1 marks no active note in both fields.
     */
    private val activeId = AtomicLong(-1L)
    private val _state: MutableLongState = mutableLongStateOf(-1L)
    val activeIdState: State<Long>
        get() = _state

    fun request(messageId: Long) {
        activeId.set(messageId)
        _state.longValue = messageId
    }

    fun clearIf(messageId: Long) {
        // Clears only while this message is still active, so a late clear cannot cancel a newer
        // request.
        if (activeId.compareAndSet(messageId, -1L)) {
            _state.longValue = -1L
        }
    }

    fun clearAll() {
        activeId.set(-1L)
        _state.longValue = -1L
    }
}
