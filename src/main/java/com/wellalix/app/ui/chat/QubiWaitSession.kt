package com.wellalix.app.ui.chat

import java.util.concurrent.ConcurrentHashMap

/**
 * Хранит активную сессию ожидания ответа по чатам: [touch] начинает или обновляет её,
 * [clear] сбрасывает, записи старше [TTL_MS] считаются устаревшими.
 */
object QubiWaitSession {

    data class Entry(
        val chatId: Long,
        val kind: String,
        val startedAtMs: Long,
        val anchorMsgId: Long,
    )

    private val byChat = ConcurrentHashMap<Long, Entry>()

    /** Макс. время без ответа бота в этом «ожидании» (мс). */
    private const val TTL_MS = 180_000L

    fun touch(chatId: Long, kind: String, anchorMsgId: Long) {
        if (chatId <= 0L || kind.isBlank()) return
        val now = System.currentTimeMillis()
        val prev = byChat[chatId]
        // The same anchor within TTL keeps the original start time, so the timer is not reset.
        // Only the kind may change.
        if (prev != null && prev.anchorMsgId == anchorMsgId && (now - prev.startedAtMs) < TTL_MS) {
            if (prev.kind != kind) {
                byChat[chatId] = prev.copy(kind = kind)
            }
        } else {
            // A new anchor, an expired entry or no entry restarts the session at now.
            byChat[chatId] = Entry(chatId, kind, now, anchorMsgId)
        }
    }

    fun get(chatId: Long): Entry? {
        if (chatId <= 0L) return null
        val e = byChat[chatId] ?: return null
        val now = System.currentTimeMillis()
        if ((now - e.startedAtMs) > TTL_MS) {
            // Two-argument remove drops only this exact entry, so a concurrent touch that replaced
            // it survives.
            byChat.remove(chatId, e)
            return null
        }
        return e
    }

    fun clear(chatId: Long) {
        if (chatId > 0L) byChat.remove(chatId)
    }

    /** Якорь старта таймера; иначе «сейчас» (сессии ещё нет или [kind] пустой и отличается). */
    fun startedAtMs(chatId: Long, kind: String): Long {
        val e = get(chatId) ?: return System.currentTimeMillis()
        // A blank kind that differs from the stored one gets a fresh start time.
        if (e.kind != kind && kind.isBlank()) {
            return System.currentTimeMillis()
        }
        return e.startedAtMs
    }
}
