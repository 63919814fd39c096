/*
 * Holds one group call member's identity plus microphone and video flags.
 */
package com.wellalix.app.call

data class GroupCallParticipant(
    val userId: Long,
    val name: String,
    val micMuted: Boolean = false,
    val hasVideo: Boolean = false
)
