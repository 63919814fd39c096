/*
 * Parsed QPay card data: kind, amount and currency, with other fields defaulting to empty or zero.
 */
package com.wellalix.app.ui.chat

data class QpayCardInfo(
    val kind: String,
    val amount: Double,
    val currency: String,
    val note: String = "",
    val qrc: String = "",
    val title: String = "",
    val status: String = "",
    /** USDT-эквивалент суммы */
    val amountUsdt: Double = 0.0,
)
