/*
 * Applies a remote SDP message by kind: an offer is set as the remote description and answered
 * through chatRepo, while an answer completes a locally started offer.
 */
package com.wellalix.app.call

import com.wellalix.app.data.model.CallSdpDto
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RemoteCallSdpAction(
    private val kind: String,
    private val pc: PeerConnection,
    private val manager: CallManager,
    private val msg: CallSdpDto,
    private val callId: Long
) {
    suspend fun run() {
        when (kind) {
            "offer" -> {
                // An incoming offer is dropped while this side has its own offer outstanding.
                if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
                val desc = SessionDescription(SessionDescription.Type.OFFER, msg.sdp)
                if (!manager.setRemoteDescriptionSuspend(desc)) return
                manager.remoteDescriptionSet = true
                // Queued ICE candidates are flushed only after the remote description is set.
                manager.flushIce()
                val answer = manager.createAnswerSdp() ?: return
                manager.chatRepo.sendCallSdp(callId, "answer", answer)
            }
            "answer" -> {
                // An answer is ignored unless a local offer is waiting.
                if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
                val desc = SessionDescription(SessionDescription.Type.ANSWER, msg.sdp)
                if (!manager.setRemoteDescriptionSuspend(desc)) return
                manager.remoteDescriptionSet = true
                manager.flushIce()
            }
        }
    }
}
