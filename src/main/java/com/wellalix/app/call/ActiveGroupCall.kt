package com.wellalix.app.call

/** The group call the [GroupCallController] is in. connectedAtMs is set once the offers are out. */
data class ActiveGroupCall(
    val callId: Long,
    val chatId: Long,
    val video: Boolean,
    val isHost: Boolean,
    val participants: List<GroupCallParticipant> = emptyList(),
    val micMuted: Boolean = false,
    val speakerOn: Boolean = false,
    val connectedAtMs: Long? = null,
)
