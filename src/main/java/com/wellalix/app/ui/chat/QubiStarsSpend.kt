package com.wellalix.app.ui.chat

/** Результат списания qubistars. */
data class QubiStarsSpend(
    val charged: Int,
    val balance: Int?,
    val free: Boolean,
    val body: String,
)
