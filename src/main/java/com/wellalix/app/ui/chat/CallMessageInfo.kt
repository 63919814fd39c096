package com.wellalix.app.ui.chat

import org.json.JSONObject

/**
 * A call-log message's body ({"callId","callType","outcome","durationSec"}, optional "callerId"
 * and "calleeId") as the call bubble needs it: who to call back and whether with video.
 */
internal data class CallMessageInfo(
    val isVideo: Boolean,
    val callerId: Long,
    val calleeId: Long,
) {
    /** The other side of the call; 0 when the body names neither (the screen then uses the chat's peer). */
    fun peerId(currentUserId: Long): Long = if (callerId == currentUserId) calleeId else callerId

    companion object {
        fun parse(body: String): CallMessageInfo? {
            val o = runCatching { JSONObject(body) }.getOrNull() ?: return null
            return CallMessageInfo(
                isVideo = o.optString("callType") == "video",
                callerId = o.optLong("callerId", 0L),
                calleeId = o.optLong("calleeId", 0L),
            )
        }
    }
}
