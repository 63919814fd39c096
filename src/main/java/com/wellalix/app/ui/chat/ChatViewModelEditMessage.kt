/*
 * Edits an already sent message's text and reports through onResult. In secret chats the trimmed
 * text is encrypted for the peer before chatRepo.editMessage. The returned dto is then upserted
 * into the list.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.crypto.E2ECrypto

/**
 * Редактирование текста уже отправленного сообщения.
 * Для секретных чатов повторно шифруем под peerPublicKey.
 */
internal suspend fun ChatViewModel.runEditMessage(
    newBody: String,
    messageId: Long,
    onResult: (Boolean, String) -> Unit,
) {
    val plain = newBody.trim()
    var encrypted = false
    val bodyToSend: String =
        if (_isSecret.value) {
            val peerKey = peerPublicKey
            // Without the peer key nothing is sent and the edit fails at once.
            if (peerKey.isNullOrBlank()) {
                onResult(false, "Секретный чат: нет ключа собеседника")
                return
            }
            // The sender's own public key, created if absent, goes into encryptFor with the text.
            val my = E2ECrypto.publicKey(appContext) ?: E2ECrypto.ensureKeyPair(appContext)
            runCatching { E2ECrypto.encryptFor(peerKey, plain, my) }.getOrElse {
                onResult(false, "Не удалось зашифровать")
                return
            }.also { encrypted = true }
        } else {
            plain
        }
    chatRepo.editMessage(chatId, messageId, bodyToSend).fold(
        onSuccess = { dto ->
            val merged =
                if (encrypted) {
                    // The text was encrypted here, so the dto is shown with the known plain text
                    // rather than passed to decryptIfNeeded.
                    dto.copy(body = plain)
                } else {
                    decryptIfNeeded(dto)
                }
            upsertMessage(merged)
            onResult(true, "")
        },
        onFailure = { e ->
            onResult(false, e.message ?: "Не удалось изменить сообщение")
        },
    )
}
