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

    /**
     * Drops every hold at once, whatever the count.
     */
    fun reset() {
        holdCount = 0
        setBlocked(false)
    }
}
