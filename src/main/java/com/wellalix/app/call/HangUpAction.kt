/*
 * Ends a call locally without notifying the peer or emitting an ended event, after playing end
 * feedback.
 */
package com.wellalix.app.call

internal class HangUpAction(
    private val waiting: Boolean,
    private val manager: CallManager,
    private val id: Long?
) {
    suspend fun run() {
        if (waiting) manager.playEndFeedback(false) else manager.playEndFeedback(false)
        // Only positive record ids stop the ring service and end the call in the repository; null
        // or zero skips both.
        id?.takeIf { it > 0 }?.let { recordId ->
            IncomingCallRingService.stop(manager.context, recordId)
            manager.chatRepo.endCall(recordId)
        }
        manager.hangUpLocal(notifyPeer = false, emitEnded = false)
    }
}
