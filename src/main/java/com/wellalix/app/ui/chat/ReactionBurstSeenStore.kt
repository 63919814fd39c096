/*
 * Remembers the message ids whose reaction burst has already played. They are kept as one
 * comma-separated string in private SharedPreferences and reread on every call.
 */
package com.wellalix.app.ui.chat

import android.content.Context

/**
 * Id сообщений, по которым burst реакции уже проигран; хранится в SharedPreferences
 * (не более [MAX] последних).
 */
object ReactionBurstSeenStore {
    private const val PREFS = "qchat_reaction_burst_seen"
    private const val KEY = "ids"
    private const val MAX = 400

    fun has(context: Context, messageId: Long): Boolean {
        // Non-positive ids count as already seen, so no burst plays for them.
        if (messageId <= 0L) return true
        return messageId in load(context)
    }

    fun mark(context: Context, messageId: Long) {
        if (messageId <= 0L) return
        val set = load(context)
        if (!set.add(messageId)) return
        // The parsed set keeps the stored order with the new id last, so takeLast drops the oldest
        // entries; for example, 401 ids keep the last 400.
        val trimmed = if (set.size > MAX) set.toList().takeLast(MAX).toSet() else set
        save(context, trimmed)
    }

    private fun load(context: Context): MutableSet<Long> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        if (raw.isBlank()) return mutableSetOf()
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }.toMutableSet()
    }

    private fun save(context: Context, ids: Set<Long>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, ids.joinToString(","))
            .apply()
    }
}
