package com.wellalix.app.ui.gifts

import java.util.concurrent.ConcurrentHashMap

/**
 * Кэш «закреплённого» подарка для каждого пользователя: uid → ключ подарка.
 */
object PinnedGiftsCache {
    private val map = ConcurrentHashMap<Long, String>()

    fun get(userId: Long): String? {
        // Non-positive uids are never stored, so they always read as absent.
        if (userId <= 0) return null
        return map[userId]
    }

    fun put(userId: Long, giftKey: String?) {
        if (userId <= 0) return
        // A blank key is treated like null and unpins.
        val value = giftKey?.takeIf { it.isNotBlank() }
        // ConcurrentHashMap не хранит null — пустой ключ снимает закрепление.
        if (value == null) map.remove(userId) else map[userId] = value
    }

    /** Пакетное обновление; ключи — uid строкой, нечисловые пропускаются. */
    fun putAll(pinned: Map<String, String>) {
        for ((uidStr, key) in pinned) {
            // "0" or negative uids parse but put discards them.
            val uid = uidStr.toLongOrNull() ?: continue
            put(uid, key)
        }
    }

    fun clear() = map.clear()
}
