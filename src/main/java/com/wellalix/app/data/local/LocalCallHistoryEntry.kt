/*
 * Records one ended call with a peer: its direction, whether it had video, its duration in
 * milliseconds and its end time.
 */
package com.wellalix.app.data.local

data class LocalCallHistoryEntry(
    val peerName: String,
    val peerUserId: Long,
    val video: Boolean,
    val outgoing: Boolean,
    val durationMs: Long,
    val endedAt: Long,
    val peerAvatarUrl: String? = null
)
