/*
 * Lets only the first album message per chat and media group through within a two-minute window,
 * with notifications and unread counting tracked in separate maps.
 */
package com.wellalix.app.notify

import java.util.concurrent.ConcurrentHashMap

/**
 * 同一会话中携带相同 mediaGroupId 的相册消息，在时间窗口内只处理首条。
 */
object AlbumNotifyDedupe {

    private const val WINDOW_MS = 120_000L

    /** key: chatId:mediaGroupId；除首条外不弹系统通知 */
    private val recentNotify = ConcurrentHashMap<String, Long>()
    /** 同上，相册仅首条增加会话未读 */
    private val recentUnread = ConcurrentHashMap<String, Long>()

    fun shouldNotify(chatId: Long, mediaGroupId: String?): Boolean =
        claim(recentNotify, chatId, mediaGroupId)

    fun shouldCountUnread(chatId: Long, mediaGroupId: String?): Boolean =
        claim(recentUnread, chatId, mediaGroupId)

    private fun claim(
        map: ConcurrentHashMap<String, Long>,
        chatId: Long,
        mediaGroupId: String?,
    ): Boolean {
        val gid = mediaGroupId?.trim().orEmpty()
        // Messages without a group id are always allowed.
        if (gid.isEmpty()) return true
        val key = "$chatId:$gid"
        val now = System.currentTimeMillis()
        // put always stores the new time and returns the previous one, so each repeat also extends
        // the window.
        val prev = map.put(key, now)
        // Stale entries are pruned only once the map holds more than 800 keys.
        if (map.size > 800) {
            val cutoff = now - WINDOW_MS
            map.entries.removeIf { it.value < cutoff }
        }
        // E.g. a claim at t=0 is true; at t=60000 it is false and stores 60000; at t=180000 the
        // gap is 120000, so it is true.
        return prev == null || (now - prev) >= WINDOW_MS
    }
}
