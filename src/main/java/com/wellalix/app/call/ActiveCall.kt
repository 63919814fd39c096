package com.wellalix.app.call

/**
 * The 1:1 call the [CallManager] is handling, as the call screen shows it. callId is 0 until the
 * server has given the outgoing call its id.
 */
data class ActiveCall(
    val callId: Long,
    val peerUserId: Long,
    val peerName: String,
    val video: Boolean,
    val outgoing: Boolean,
    val chatId: Long? = null,
    val peerAvatarUrl: String? = null,
    val peerAvatarFrame: String? = null,
    val peerNamePlate: String? = null,
    val peerNameColor: String? = null,
    /** The caller's offer, kept until the callee answers. */
    val remoteSdpOffer: String? = null,
    val connectedAtMs: Long? = null,
    val micMuted: Boolean = false,
    val audioRoute: CallAudioRoute = if (video) CallAudioRoute.SPEAKER else CallAudioRoute.EARPIECE,
    val localVideoEnabled: Boolean = video,
    val remoteVideoActive: Boolean = false,
    val frontCamera: Boolean = true,
    val screenSharing: Boolean = false,
    val torchOn: Boolean = false,
    val blurOn: Boolean = false,
    val videoSwapped: Boolean = false,
    val connectionQuality: String? = null,
)
