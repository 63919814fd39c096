package com.wellalix.app.ui.chat

import com.wellalix.app.ui.qpay.QpayWalletClient

/**
 * A new check from the chat: the wallet takes [amount] from the user's balance into a check, whose
 * card then goes out in this chat for the other side to claim.
 */
internal suspend fun ChatViewModel.sendQpayCheck(amount: Double, currency: String, note: String, onResult: (Boolean, String) -> Unit) {
    val check = QpayWalletClient.createCheck(api, amount, currency, note)
        .getOrElse { error ->
            onResult(false, error.message ?: "Не удалось создать чек")
            return
        }
    sendQpayCard(
        QpayMessageParser.buildCheckBody(check.amount, check.currency, note, check.code, amountUsdt = check.amountUsdt),
    )
    runCatching { QpayWalletClient.refreshBalance(api, appContext) }
    onResult(true, "Чек отправлен")
}
