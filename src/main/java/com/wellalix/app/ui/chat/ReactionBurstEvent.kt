package com.wellalix.app.ui.chat

/** Событие эффекта всплывающих реакций. */
data class ReactionBurstEvent(
    val id: Long = System.nanoTime(),
    val emoji: String,
    val particleCount: Int = 12,
)
