package com.wellalix.app.ui.chat

import org.json.JSONObject

/**
 * Reads the body of a call-log message ({"callType", "outcome", "durationSec", optional
 * "callerId"}) into the one-line preview that chat lists and exports show.
 */
object CallMessageParser {
    fun preview(body: String, currentUserId: Long): String {
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return "Звонок"
        val kind = if (o.optString("callType") == "video") "Видеозвонок" else "Звонок"
        val outgoing = o.optLong("callerId", 0L).let { it > 0 && it == currentUserId }
        val secs = o.optLong("durationSec", 0L)
        return when (o.optString("outcome")) {
            "missed", "declined", "busy", "cancelled" -> (if (outgoing) "Исходящий" else "Пропущенный") + " · " + kind.lowercase()
            else -> if (secs > 0) "$kind · %d:%02d".format(secs / 60, secs % 60) else kind
        }
    }
}
