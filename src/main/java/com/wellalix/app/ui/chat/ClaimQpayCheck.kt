/*
 * Redeems the payment check embedded in a chat message and reports a success flag plus user-facing
 * text through onResult. A missing or blank code stops before any network call. On activation, the
 * message is marked claimed (server sync, else message edit, else local list only), the balance is
 * refreshed, and the received amount is shown. On failure, error text suggesting prior activation
 * triggers only the server sync before reporting success.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.QpayStatusSyncRequest
import com.wellalix.app.ui.qpay.QpayWalletClient

internal suspend fun ChatViewModel.claimQpayCheck(
    messageId: Long,
    body: String,
    onResult: (Boolean, String) -> Unit
) {
    // A null parse result and a null qrc both become empty, so both take the blank branch.
    val qrc = QpayMessageParser.parse(body)?.qrc.orEmpty()
    if (qrc.isBlank()) {
        onResult(false, "В чеке нет кода активации")
        return
    }

    val activated = QpayWalletClient.activateCheck(api, qrc)

    // Marks the message as claimed on the server; falls back to editing it, then to a local-only update.
    suspend fun syncClaimedMessage() {
        val claimedBody = QpayMessageParser.withStatus(body, "claimed")
        val serverStatus = runCatching {
            api.syncQpayMessageStatus(
                chatId,
                messageId,
                QpayStatusSyncRequest("claimed", qrc)
            )
        }
        serverStatus.getOrNull()?.let {
            upsertMessage(decryptIfNeeded(it))
            return
        }
        chatRepo.editMessage(chatId, messageId, claimedBody).onSuccess {
            upsertMessage(decryptIfNeeded(it))
            return
        }
        // Last resort: only the in-memory list changes, matching the message by id.
        _messages.value = _messages.value.map { msg ->
            if (msg.id == messageId) msg.copy(body = claimedBody) else msg
        }
    }

    activated.onSuccess { activation ->
        syncClaimedMessage()
        // A refresh failure is swallowed so it cannot turn a completed activation into an error.
        runCatching { QpayWalletClient.refreshBalance(api, appContext) }
        // Rubles win when positive: 12345.0 under a comma-grouping locale gives "12,345 ₽", then
        // "12 345 ₽"; otherwise 1.5 USDT gives "1.5000 USDT".
        val amountText = if (activation.amountRub > 0.0) {
            "%,.0f ₽".format(activation.amountRub).replace(',', ' ')
        } else {
            "%.4f USDT".format(activation.amountUsdt)
        }
        onResult(true, "Получено $amountText")
    }.onFailure { e ->
        val msg = e.message.orEmpty()
        // Errors like these mean the check has already been activated.
        val alreadyActivated = msg.contains("недоступ", ignoreCase = true) ||
            msg.contains("already", ignoreCase = true) ||
            msg.contains("activated", ignoreCase = true)
        // No edit or local fallback here; if the sync fails, the original activation error is
        // reported.
        if (alreadyActivated) {
            runCatching {
                api.syncQpayMessageStatus(
                    chatId,
                    messageId,
                    QpayStatusSyncRequest("claimed", qrc)
                )
            }.onSuccess {
                upsertMessage(decryptIfNeeded(it))
                onResult(true, "Чек уже получен")
            }.onFailure {
                onResult(false, e.message ?: "Не удалось получить чек")
            }
        } else {
            onResult(false, e.message ?: "Не удалось получить чек")
        }
    }
}
