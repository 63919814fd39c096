/*
 * Holds a QPay balance snapshot and builds the chip label from it. The label prefers roubles and
 * falls back to USDT.
 */
package com.wellalix.app.ui.qpay

/** Snapshot of the QPay balance */
data class QpayBalance(
    val balanceUsdt: Double = 0.0,
    val balanceRub: Double = 0.0,
    val rateUsdtRub: Double = 0.0,
    val ts: Long = 0L,
    val loaded: Boolean = false,
) {
    fun chipLabel(): String {
        if (!loaded && balanceRub <= 0.0 && balanceUsdt <= 0.0) return "Баланс"
        // Roubles come from balanceRub, or else from conversion. For example, 2.5 USDT at a rate
        // of 90 gives 225.
        val rub = when {
            balanceRub > 0.0 -> balanceRub
            rateUsdtRub > 0.0 -> balanceUsdt * rateUsdtRub
            else -> 0.0
        }
        // When the snapshot is not loaded and has no rouble value, the label shows USDT: 12.3456
        // becomes "12.35 USDT" and 0.5 becomes "0.5000 USDT".
        if (!(rub > 0.0) && !loaded) {
            return if (balanceUsdt > 0.0) "Баланс " + if (balanceUsdt >= 10) String.format("%.2f USDT", balanceUsdt) else String.format("%.4f USDT", balanceUsdt)
            else "Баланс"
        }
        val rubStr = when {
            // String.format uses the default locale, so the grouping separator depends on the
            // device.
            rub >= 1000.0 -> String.format("%,.0f", rub) + " ₽"
            rub >= 100.0 -> String.format("%.0f", rub) + " ₽"
            rub > 0.0 -> String.format("%.2f", rub) + " ₽"
            else -> "0 ₽"
        }
        return "Баланс $rubStr"
    }
}
