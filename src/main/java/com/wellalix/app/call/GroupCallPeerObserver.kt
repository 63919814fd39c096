/*
 * Acts as the WebRTC observer for one remote user in a group call, fixed to a call id and that
 * user's id. It relays local ICE candidates to that user through the chat repository and hands any
 * incoming video track to the controller.
 */
package com.wellalix.app.call

import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

internal class GroupCallPeerObserver(
    private val controller: GroupCallController,
    private val callId: Long,
    private val userId: Long,
) : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate?) {
        if (candidate == null) return
        // The callback cannot suspend, so each non-null candidate is sent in its own coroutine on
        // the controller's scope as type "ice", carrying its sdp, mid and line index.
        controller.scope.launch {
            controller.chatRepo.sendGroupCallSignal(
                callId = callId,
                targetUserId = userId,
                type = "ice",
                candidate = candidate.sdp,
                sdpMid = candidate.sdpMid,
                sdpMLineIndex = candidate.sdpMLineIndex,
            )
        }
    }

    override fun onAddStream(stream: MediaStream?) {
        // Only the first video track of a stream is attached; streams without video are skipped.
        if (stream?.videoTracks?.firstOrNull() != null) {
            controller.attachRemoteVideo(userId, stream.videoTracks.first())
        }
    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        val track = receiver?.track()
        // Tracks that are not video, such as audio, are ignored.
        if (track is VideoTrack) {
            controller.attachRemoteVideo(userId, track)
        }
    }

    // Callbacks the mesh peers don't act on.
    override fun onDataChannel(dc: DataChannel?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onRenegotiationNeeded() {}
}
