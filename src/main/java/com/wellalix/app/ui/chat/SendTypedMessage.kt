/*
 * Sends one outgoing message and reconciles the optimistic entry keyed by tempId with the server
 * result. Text is queued in chatRepo before the network call and removed only after success. A
 * network-looking failure leaves the text queued and pending, other text failures mark it failed
 * and launch a retry, and non-text failures drop the entry.
 */
package com.wellalix.app.ui.chat

import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.ApiErrors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal suspend fun ChatViewModel.sendTypedMessage(
    type: String,
    tempId: Long,
    sendBody: Ref.ObjectRef<String>,
    replyToId: Long?,
    encrypted: Ref.BooleanRef,
    mediaUrl: String?,
    scheduledAt: String?,
    plain: String,
) {
    val sendType = type
    val tempMessageId = tempId
    // Only text sends are queued; other types have nothing to resend on failure.
    if (sendType == "text") {
        chatRepo.enqueuePendingText(chatId, tempMessageId, sendBody.element, replyToId, encrypted.element)
    }
    try {
                // clientSendKey reuses tempId, so each attempt for this temp message carries the
                // same key, such as "a-42".
                val sendResult = chatRepo.sendMessage(
                    chatId, sendBody.element, type = sendType,
                    mediaUrl = mediaUrl,
                    replyToId = replyToId,
                    isEncrypted = encrypted.element,
                    scheduledAt = scheduledAt,
                    clientSendKey = "a-$tempMessageId",
                )
                sendResult.onSuccess { sent ->
                    _pendingIds.value = _pendingIds.value - tempMessageId
                    if (sendType == "text") chatRepo.removePending(tempMessageId)
                    // A reply for another chat, with a non-zero chatId, only updates the chat list
                    // and leaves this chat's messages untouched.
                    if (sent.chatId != 0L && sent.chatId != chatId) {
                        publishToChatList(sent)
                        return@onSuccess
                    }
                    val optimistic = _messages.value.find { it.id == tempMessageId }
                    val sentFixed = if (sendType == "text") {
                        var msg = decryptIfNeeded(sent)
                        // If decryption still leaves a lock-prefixed body or the sent body, the
                        // locally typed plain text is shown instead.
                        if (msg.isEncrypted && (msg.body.startsWith("🔒") || msg.body == sendBody.element)) {
                            msg = msg.copy(body = plain)
                        }
                        msg
                    } else sent
                    val preservedRead = preserveOutgoingRead(optimistic, sentFixed)
                    // Server copies that arrive with chatId 0 are stamped with this chat's id.
                    val merged = if (preservedRead.chatId == 0L) preservedRead.copy(chatId = chatId) else preservedRead
                    val rest = _messages.value.filter { it.id != tempMessageId }
                    // If the real id is already listed, for example id 900 received through
                    // another path, that entry is merged in place rather than added twice, then
                    // the list is sorted by createdAt.
                    _messages.value = if (rest.any { it.id == merged.id }) {
                        rest.map { if (it.id == merged.id) preserveOutgoingRead(it, merged) else it }
                    } else {
                        rest + merged
                    }.sortedBy { it.createdAt }
                    collapseOutgoingTwins()
                    publishToChatList(merged)
                }.onFailure { e ->
                    if (sendType == "text") {
                        val err = ApiErrors.message(e, "Не удалось отправить")
                        // Network failures are detected by substrings in the error text, so a
                        // change to ApiErrors wording changes this branch.
                        val isNetworkErr = err.contains("соединен", ignoreCase = true) ||
                            err.contains("не отвечает", ignoreCase = true) ||
                            err.contains("сети", ignoreCase = true) ||
                            err.contains("timeout", ignoreCase = true) ||
                            err.contains("Unable to resolve", ignoreCase = true) ||
                            err.contains("Failed to connect", ignoreCase = true)
                        // The id stays in _pendingIds and the queued text remains, so only the
                        // error banner changes.
                        if (isNetworkErr) {
                            _sendError.value = "Нет сети — отправим при подключении"
                        } else {
                            _pendingIds.value = _pendingIds.value - tempMessageId
                            _failedIds.value = _failedIds.value + tempMessageId
                            viewModelScope.launch { retryFailedSend(tempMessageId) }
                            _sendError.value = err
                        }
                    } else {
                        // Non-text sends are not queued, so on failure the optimistic bubble is
                        // removed.
                        _pendingIds.value = _pendingIds.value - tempMessageId
                        _messages.value = _messages.value.filter { it.id != tempMessageId }
                        _sendError.value = ApiErrors.message(e, "Не удалось отправить")
                    }
                }
    } finally {
            // Runs on success, failure and cancellation, so the in-flight marker is always
            // cleared.
            if (sendType == "text") chatRepo.clearPendingInFlight(tempMessageId)
    }
}
