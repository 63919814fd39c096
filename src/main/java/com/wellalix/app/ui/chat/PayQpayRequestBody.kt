/*
 * Pays a chat payment request by parsing its body, creating a wallet check for the requested
 * amount and posting that check as a new card. Parse failures, an empty amount or a failed check
 * creation report false through onResult and stop early. On success, the request message is
 * rewritten locally with status paid. A balance refresh is then attempted and its failure ignored,
 * before onResult receives true.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.ui.qpay.QpayWalletClient

internal suspend fun ChatViewModel.payQpayRequestBody(
    requestBody: String,
    onResult: (Boolean, String) -> Unit,
    requestMessageId: Long,
) {
    val request = QpayMessageParser.parse(requestBody)
    if (request == null) {
        onResult(false, "Некорректный запрос")
        return
    }
    if (request.amount <= 0.0 && request.amountUsdt <= 0.0) {
        onResult(false, "Сумма запроса пустая")
        return
    }
    // Цена в USDT — создаём чек напрямую в USDT
    val (amount, currency) = if (request.amountUsdt > 0.0) {
        request.amountUsdt to "USDT"
    } else {
        request.amount to request.currency
    }
    val note = request.note
    val result = QpayWalletClient.createCheck(api, amount, currency, note)
        .getOrElse { error ->
            onResult(false, error.message ?: "Не удалось оплатить")
            return
        }
    // Сумма и валюта для сообщения с чеком: при RUB берём сумму в рублях из ответа
    val bodyAmount = when {
        // The second branch also covers USDT-priced requests whose listed currency is RUB. For
        // example, amountUsdt 5 with a ruble amount of 450 in the response shows 450 RUB on the
        // card.
        currency.equals("RUB", ignoreCase = true) && result.amountRub > 0 -> result.amountRub
        result.amountRub > 0 && request.currency.equals("RUB", ignoreCase = true) -> result.amountRub
        result.amount > 0 -> result.amount
        else -> amount
    }
    val bodyCurrency = when {
        result.amountRub > 0 && request.currency.equals("RUB", ignoreCase = true) -> "RUB"
        else -> currency
    }
    val checkBody = QpayMessageParser.buildCheckBody(
        amount = bodyAmount,
        currency = bodyCurrency,
        note = note.ifBlank { "Оплата запроса" },
        code = result.code,
        status = "active",
        amountUsdt = result.amountUsdt
    )
    sendQpayCard(checkBody)
    val paid = QpayMessageParser.withStatus(requestBody, "paid")
    // Only the in-memory list changes: the message with the matching id gets the paid body, and
    // all others are kept as they were.
    _messages.value = _messages.value.map {
        if (it.id == requestMessageId) it.copy(body = paid) else it
    }
    runCatching {
        QpayWalletClient.refreshBalance(api, appContext)
    }
    onResult(true, "Чек на оплату отправлен")
}
