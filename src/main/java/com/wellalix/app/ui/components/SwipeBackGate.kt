package com.wellalix.app.ui.components

import androidx.compose.runtime.mutableStateOf

/**
 * Счётчик удержаний блокировки свайпа «назад»: заблокировано, пока есть хотя бы одно удержание.
 */
object SwipeBackGate {
    private var holdCount = 0
    private val blockedState = mutableStateOf(false)

    private fun setBlocked(value: Boolean) {
        blockedState.value = value
    }

    val blocked: Boolean
        get() = blockedState.value

    fun acquire() {
        holdCount++
        setBlocked(true)
    }

    fun release() {
        // An unmatched release never drives the count negative, so a later acquire still blocks.
        holdCount = (holdCount - 1).coerceAtLeast(0)
        setBlocked(holdCount > 0)
    }

    private val handlers = ArrayDeque<() -> Unit>()

    /**
     * Makes the next completed back swipe run [handler] instead of the screen's own back, so a
     * screen can first close what it has open (an accordion, a panel).
     */
    fun push(handler: () -> Unit) {
        handlers.addLast(handler)
    }

    /** The last pushed handler, taken off the stack; null when none is waiting. */
    internal fun popHandler(): (() -> Unit)? = handlers.removeLastOrNull()

    /**
     * Drops every hold at once, whatever the count.
     */
    fun reset() {
        holdCount = 0
        setBlocked(false)
    }
}
