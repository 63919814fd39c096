package com.wellalix.app.ui.components

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import java.util.concurrent.atomic.AtomicLong

/**
 * Global voice playback gate: at most one message is active at a time.
 * Also holds the shared playback rate.
 */
object VoicePlayback {
    /**
     * -1 means no active message, so -1 cannot serve as a message id.
     */
    private val activeId = AtomicLong(-1L)
    private val _state = mutableLongStateOf(-1L)
    /** Id of the active message, or -1 when none; observable from Compose. */
    val activeIdState: State<Long> get() = _state

    private val rates = floatArrayOf(1f, 1.5f, 2f)
    private val rateIdx = AtomicLong(0)
    val rate: Float get() = rates[rateIdx.get().toInt().coerceIn(0, rates.lastIndex)]
    fun cycleRate(): Float {
        // Wraps around: index 0, 1, 2, 0 gives 1x, 1.5x, 2x, 1x.
        val next = ((rateIdx.get() + 1) % rates.size)
        rateIdx.set(next)
        return rates[next.toInt()]
    }
    fun resetToOne() { rateIdx.set(0) }

    /**
     * Replaces any active message; the previous holder learns this only through activeIdState.
     */
    fun request(messageId: Long) {
        activeId.set(messageId)
        _state.longValue = messageId
    }
    fun clearIf(messageId: Long) {
        // Clears only if this message still holds the gate, so a newer request survives.
        if (activeId.compareAndSet(messageId, -1L)) {
            _state.longValue = -1L
        }
    }

    fun clearAll() {
        activeId.set(-1L)
        _state.longValue = -1L
    }
}
