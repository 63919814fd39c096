package com.wellalix.app.call

/** One-off call events for the app shell (the incoming-call notification). */
sealed class CallEvent {
    data class IncomingCallReceived(val offer: IncomingCallOffer, val peerLabel: String) : CallEvent()
    data class CallEnded(val callId: Long) : CallEvent()
}

/** The ringing call an [CallEvent.IncomingCallReceived] tells of. */
data class IncomingCallOffer(val callId: Long, val fromUid: Long, val video: Boolean)
