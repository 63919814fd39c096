/*
 * Cancels a QPay check carried in a chat message: the body is parsed for its code and status, the
 * wallet client cancels it, then the message is marked cancelled. Server status sync is tried
 * first; if it throws, the message text is edited, and if that fails only the local message list
 * is patched. Success is reported once the wallet cancel succeeds, whichever marking path ran.
 */
package com.wellalix.app.ui.chat

import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.QpayStatusSyncRequest
import com.wellalix.app.ui.qpay.QpayWalletClient
import kotlinx.coroutines.launch

/** Отмена чека QPay из сообщения чата. */
fun ChatViewModel.cancelQpayCheck(
    body: String,
    onResult: (ok: Boolean, message: String) -> Unit,
    messageId: Long,
) {
    viewModelScope.launch {
        val parsed = QpayMessageParser.parse(body)
        val qrc = parsed?.qrc.orEmpty()
        if (qrc.isBlank()) {
            onResult(false, "В чеке нет кода")
            return@launch
        }
        // Checks in any closed state stop here, before any wallet call is made.
        if (parsed?.status == "claimed" || parsed?.status == "paid" || parsed?.status == "cancelled") {
            onResult(false, "Чек уже закрыт")
            return@launch
        }
        val cancel = QpayWalletClient.cancelCheck(api, qrc)
        cancel.exceptionOrNull()?.let {
            onResult(false, it.message ?: "Не удалось отменить чек")
            return@launch
        }
        val newBody = QpayMessageParser.withStatus(body, "cancelled")
        // runCatching turns any sync exception into null, which sends control to the edit
        // fallback.
        val synced = runCatching {
            api.syncQpayMessageStatus(
                chatId,
                messageId,
                QpayStatusSyncRequest(
                    status = "cancelled",
                    code = qrc,
                ),
            )
        }.getOrNull()
        if (synced != null) {
            upsertMessage(decryptIfNeeded(synced))
        } else {
            // Статус не синхронизировался — правим текст сообщения напрямую.
            val result = chatRepo.editMessage(chatId, messageId, newBody)
            if (result.isSuccess) {
                upsertMessage(decryptIfNeeded(result.getOrThrow()))
            }
            if (result.isFailure) {
                _messages.value = _messages.value.map {
                    if (it.id == messageId) it.copy(body = newBody) else it
                }
            }
        }
        // A failed balance refresh is ignored and does not change the reported result.
        runCatching { QpayWalletClient.refreshBalance(api, appContext) }
        onResult(true, "Чек отменён · деньги на балансе")
    }
}
